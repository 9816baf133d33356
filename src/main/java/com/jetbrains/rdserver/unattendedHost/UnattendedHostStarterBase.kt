/*
 * Shared helpers for the starters that answer an unattended host's command line. They print usage
 * together with an exit-code-1 result, turn a project's recorded direct connection into a tcp
 * link, and print the links. They also read this machine's host name and the user name.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.text.nullize
import org.apache.commons.cli.help.HelpFormatter
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class OptionWithError(val value: String, val error: String? = null)

abstract class UnattendedHostStarterBase : ApplicationStarter {
  protected val logger: Logger = Logger.getInstance(javaClass)

  protected fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
    println(message)
    // The usage line is the command name followed by <project path>; the final true asks for the
    // generated usage syntax.
    HelpFormatter.builder().get().printHelp("${getCommandName()} <project path>", null, options, null, true)
    return CompletableFuture.completedFuture(CliResult(1, message))
  }

  protected fun remoteDevDirectLink(project: Project): String? {
    val (address, port) = UnattendedHostManager.getInstance().getDirectConnection(project)?.address ?: return null
    return URI("tcp", null, address.hostAddress, port, null, null, null).toString()
  }

  protected fun prettyPrintLinks(directLink: String, sshLinkUrl: String, sshGatewayUrl: String, output: List<String>) {
    output.forEach { println(it) }
    println("Direct link: $directLink")
    println("SSH link: $sshLinkUrl")
    println("SSH gateway link: $sshGatewayUrl")
  }

  protected fun getSshHostAddress(): String =
    try {
      // The local host name is resolved here, and a resolution failure becomes an
      // IllegalStateException that keeps the cause.
      InetAddress.getLocalHost().hostName
    }
    catch (e: UnknownHostException) {
      throw IllegalStateException("Cannot find the host name of this machine: ${e.message}", e)
    }

  /**
   * A null, empty or blank user.name raises an error rather than yielding a value.
   */
  protected fun getUserName(): String = System.getProperty("user.name").nullize(true) ?: error("The user name is not set")
}
