// Stand-in for the host IDE's Logger: writes each entry to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

  fun error(t: Throwable) = log("ERROR", t.toString(), t)

  fun error(message: String, t: Throwable) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level $category - $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic
    fun getInstance(type: Class<*>): Logger = Logger(type.name)
  }
}
