/*
 * Builds the host's status JSON. Each project becomes its name, its base path and the ssh links
 * recorded for it, and Gson serialises the list.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.S.ProjectSshLinks

class UnattendedProjectStatus(
  val name: String,
  val path: String?,
  var dateLastOpened: Long?,
  val sshLinkUrl: String?,
  val sshGatewayUrl: String?,
)

class UnattendedStatus(val projects: List<UnattendedProjectStatus>?) {
  fun toJson(): String = Gson().toJson(this)
}

object UnattendedStatusUtil {
  fun getStatus(projects: Array<Project>): UnattendedStatus = UnattendedStatus(projects.map {
    val links = ProjectSshLinks.forProject(it)
    // dateLastOpened is always null here, and Gson's default leaves null fields out of the JSON.
    UnattendedProjectStatus(it.name, it.basePath, null, links.sshLinkUrl, links.sshGatewayUrl)
  })

  /** The status JSON of the host's open projects, the default one left out. */
  fun getStatusJson(): String =
    getStatus(ProjectManager.getInstance().openProjects.filter { !it.isDefault }.toTypedArray()).toJson()
}
