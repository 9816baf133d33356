/*
 * Builds the no-lobby starter's command-line options with Apache Commons CLI: the direct
 * connection's port and listen address, the host, user and ssh port that the ssh links name, and
 * help.
 */
package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

/**
 * Only port, listen and help have short names; the three ssh link options are long-only, as in
 * --sshLinkHost.
 */
fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", "port", true, "The port of the direct connection (a free one when not given)")
  .addOption("l", "listen", true, "The address that the direct connection listens on (loopback when not given)")
  .addOption(Option.builder().longOpt("sshLinkHost").hasArg().desc("The host that the ssh links name").get())
  .addOption(Option.builder().longOpt("sshLinkUser").hasArg().desc("The user that the ssh links name").get())
  .addOption(Option.builder().longOpt("sshLinkBackendPort").hasArg().desc("The ssh port that the ssh links name (22 when not given)").get())
  .addOption("h", "help", false, "Print this help")
