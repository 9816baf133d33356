// Stand-in for the host IDE's file helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** Creates the file and its parent folders. */
fun Path.createFile(): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.createFile(this)
}

fun Path.write(data: String): Path = Files.writeString(this, data)
