package com.jetbrains.rdserver.g

class dZ {
  companion object g {
    /** The path prefix of the built-in server's handlers. */
    fun d(): String = "/"
  }
}
