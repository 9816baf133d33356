// Stand-in for the host IDE's application: its starters, home folder, modality states and event thread.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.system.exitProcess

interface ApplicationStarter {
  fun getCommandName(): String

  fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult>
}

object PathManager {
  /** The folder the host runs from. */
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")
}

/** The stand-in shows no dialogs, so every state runs at once on the event thread. */
class ModalityState private constructor() {
  companion object {
    @JvmField
    val NON_MODAL = ModalityState()
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

class Application {
  private val eventThread = Executors.newSingleThreadExecutor { Thread(it, "event thread").apply { isDaemon = true } }

  fun invokeLater(runnable: Runnable, state: ModalityState) {
    eventThread.execute(runnable)
  }

  /** Closes the open projects and ends the process; restarting it is the launcher's part, which is not rebuilt. */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    val projectManager = ProjectManager.getInstance()
    projectManager.openProjects.forEach { projectManager.closeProject(it) }
    exitProcess(0)
  }
}
