/*
 * Keeps the ssh link and ssh gateway link last recorded for each project. A shared concurrent map
 * creates one record per project on first request, and the status JSON reads these records.
 */
package com.jetbrains.rdserver.S

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** The ssh links recorded for one project. */
class ProjectSshLinks {
  @Volatile
  var sshLinkUrl: String? = null
    private set
  @Volatile
  var sshGatewayUrl: String? = null
    private set

  fun record(sshLinkUrl: String, sshGatewayUrl: String) {
    this.sshLinkUrl = sshLinkUrl
    this.sshGatewayUrl = sshGatewayUrl
  }

  companion object {
    private val records = ConcurrentHashMap<Project, ProjectSshLinks>()

    /** The link record of [project]. */
    fun forProject(project: Project): ProjectSshLinks = records.computeIfAbsent(project) { ProjectSshLinks() }
  }
}
