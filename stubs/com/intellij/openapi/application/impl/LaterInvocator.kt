// Stand-in for the host IDE's LaterInvocator: the stand-in shows no modal dialogs, so there are none to leave.
package com.intellij.openapi.application.impl

object LaterInvocator {
  @JvmStatic
  fun forceLeaveAllModals() {
  }
}
