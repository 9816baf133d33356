// Stand-in for the host IDE's start: it serves the status handler on the built-in server and hands the command line
// (the command name first, then the project path and the options) to the starter, as the host does.
package org.jetbrains.ide

import com.jetbrains.rdserver.unattendedHost.UnattendedHostNoLobbyStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStatusHandler
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  BuiltInServer(listOf(UnattendedHostStatusHandler())).start(Integer.getInteger("builtInServer.port", 63350))
  val result = UnattendedHostNoLobbyStarter().processExternalCommandLineAsync(args.toList(), System.getProperty("user.dir")).get()
  println(result)
  if (result.exitCode != 0) exitProcess(result.exitCode)
}
