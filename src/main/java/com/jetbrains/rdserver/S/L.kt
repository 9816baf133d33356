package com.jetbrains.rdserver.S

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** The ssh links recorded for one project. */
class L {
  @Volatile
  var sshLinkUrl: String? = null
    private set
  @Volatile
  var sshGatewayUrl: String? = null
    private set

  fun d(sshLinkUrl: String, sshGatewayUrl: String) {
    this.sshLinkUrl = sshLinkUrl
    this.sshGatewayUrl = sshGatewayUrl
  }

  companion object F {
    private val records = ConcurrentHashMap<Project, L>()

    /** The link record of [project]. */
    fun d(project: Project): L = records.computeIfAbsent(project) { L() }
  }
}
