package com.jetbrains.rdserver.g

object BuiltInServerPaths {
  /** The path prefix of the built-in server's handlers. */
  fun prefix(): String = "/"
}
