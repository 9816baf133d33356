// Stand-in for the host IDE's projects and their manager: a project is a folder that is open until it is closed.
package com.intellij.openapi.project

import com.jetbrains.rd.platform.util.Lifetime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String, val basePath: String?, val isDefault: Boolean = false) {
  internal val projectLifetime = Lifetime()
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  /** Opens the folder at [path] as a project; null when it is no folder. */
  fun openProject(path: Path): Project? {
    if (!Files.isDirectory(path)) return null
    val folder = path.toAbsolutePath().normalize()
    return Project((folder.fileName ?: folder).toString(), folder.toString()).also { projects += it }
  }

  /** Closes [project], which ends its lifetime. */
  fun closeProject(project: Project) {
    if (projects.remove(project)) project.projectLifetime.terminate()
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
