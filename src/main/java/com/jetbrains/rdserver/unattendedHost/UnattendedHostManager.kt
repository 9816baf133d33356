/*
 * Tracks the direct connection of each project opened in direct mode. One process-wide manager
 * holds the mode flag and a concurrent map from project to bound address. setDirectMode must run
 * before openProjectAndGetDirectAddress, which binds a server socket, opens the project, records
 * it and ties the record's removal and the socket's closing to the project's lifetime.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.platform.util.lifetime
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * The pair holds the socket's bound address and its actual local port, so a request for port 0
 * reports the port that was picked.
 */
data class DirectConnectionDetails(val project: Project, val address: Pair<InetAddress, Int>)

class UnattendedHostManager {
  @Volatile
  private var directMode = false
  private val directConnections = ConcurrentHashMap<Project, DirectConnectionDetails>()

  fun setDirectMode() {
    directMode = true
  }

  fun getDirectConnection(project: Project): DirectConnectionDetails? = directConnections[project]

  companion object {
    private val instance = UnattendedHostManager()

    fun getInstance(): UnattendedHostManager = instance

    /** Opens the project at [projectPath] and binds its direct-connection socket; both end with the project. */
    fun openProjectAndGetDirectAddress(projectPath: String, listenAddr: InetAddress?, port: Int?): DirectConnectionDetails {
      val manager = getInstance()
      check(manager.directMode) { "The host is not in direct mode" }
      // Binding comes first, so a busy port fails before any project opens; port 0 takes a free
      // port, and backlog 0 uses the default queue length.
      val socket = ServerSocket(port ?: 0, 0, listenAddr ?: InetAddress.getLoopbackAddress())
      val project = ProjectManager.getInstance().openProject(Paths.get(projectPath))
      if (project == null) {
        // Nothing owns the socket yet, so it is closed by hand before the throw.
        socket.close()
        throw IllegalArgumentException("Cannot open the project: $projectPath is not a folder")
      }
      val details = DirectConnectionDetails(project, socket.inetAddress to socket.localPort)
      manager.directConnections[project] = details
      project.lifetime.onTerminationIfAlive {
        manager.directConnections.remove(project)
        socket.close()
      }
      return details
    }
  }
}
