// Stand-in for the host IDE's project lifetime: the actions that run when the project closes.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var alive = true

  /** Runs [action] when this lifetime ends; not at all when it has ended already. */
  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit) {
    if (alive) actions += action
  }

  fun terminate() {
    val ending = synchronized(this) {
      if (!alive) return
      alive = false
      actions.reversed()
    }
    ending.forEach { it() }
  }
}

val Project.lifetime: Lifetime
  get() = projectLifetime
