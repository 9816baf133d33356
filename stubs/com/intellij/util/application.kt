// Stand-in for the host IDE's application instance.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
