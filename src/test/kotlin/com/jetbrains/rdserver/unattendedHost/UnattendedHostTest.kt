/*
 * Tests direct-mode project opening. The bound socket must live exactly as long as its project, a
 * missing folder must be refused, the status JSON must carry the recorded ssh links, and the CLI
 * options must parse.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.JsonParser
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.S.ProjectSshLinks
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.UnrecognizedOptionException
import org.junit.jupiter.api.io.TempDir
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class UnattendedHostTest {
  @TempDir
  lateinit var folder: Path

  private fun openProject(path: String): DirectConnectionDetails {
    // Direct mode must be set first or the manager's check throws; the null arguments mean
    // loopback and a free port.
    UnattendedHostManager.getInstance().setDirectMode()
    return UnattendedHostManager.openProjectAndGetDirectAddress(path, null, null)
  }

  @Test
  fun `opens a project folder and binds its direct address until the project closes`() {
    val details = openProject(folder.toString())
    val (address, port) = details.address
    assertEquals(InetAddress.getLoopbackAddress(), address)
    assertTrue(details.project in ProjectManager.getInstance().openProjects)
    // A connect that succeeds shows the socket is listening.
    Socket(address, port).close()

    ProjectManager.getInstance().closeProject(details.project)
    // Closing the project ends its lifetime, which closes the socket, so the connect is refused.
    assertFailsWith<ConnectException> { Socket(address, port) }
  }

  @Test
  fun `refuses a path that is no folder`() {
    val error = assertFailsWith<IllegalArgumentException> { openProject(folder.resolve("missing").toString()) }
    // The error message must name the path that failed.
    assertTrue(folder.resolve("missing").toString() in error.message!!)
  }

  @Test
  fun `status JSON carries the links recorded for the project`() {
    val project = openProject(folder.toString()).project
    try {
      ProjectSshLinks.forProject(project).record("https://ssh.link", "gateway://ssh.link")
      val projects = JsonParser.parseString(UnattendedStatusUtil.getStatusJson()).asJsonObject["projects"].asJsonArray
      // The JSON lists every open non-default project, so this test's project is picked out by its
      // path.
      val status = projects.single { it.asJsonObject["path"].asString == project.basePath }.asJsonObject
      // The project name is the folder's last path element.
      assertEquals(folder.fileName.toString(), status["name"].asString)
      assertEquals("https://ssh.link", status["sshLinkUrl"].asString)
      assertEquals("gateway://ssh.link", status["sshGatewayUrl"].asString)
    }
    finally {
      // Closing in finally keeps this project's socket and map entry out of the other tests.
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `CLI options parse a full command line and refuse an unknown one`() {
    val options = buildNoLobbyStarterCliOptions()
    // Options may follow the positional arguments; those arguments stay in argList.
    val line = DefaultParser().parse(options, arrayOf("host", "/project", "-p", "5990", "-l", "0.0.0.0", "--sshLinkHost", "box",
                                                      "--sshLinkUser", "dev", "--sshLinkBackendPort", "2222"))
    assertEquals(listOf("host", "/project"), line.argList)
    assertEquals(listOf("5990", "0.0.0.0", "box", "dev", "2222"),
                 listOf("p", "l", "sshLinkHost", "sshLinkUser", "sshLinkBackendPort").map { line.getOptionValue(it) })
    // An unknown long option throws instead of landing in argList.
    assertFailsWith<UnrecognizedOptionException> { DefaultParser().parse(options, arrayOf("host", "/project", "--unknown")) }
  }
}
