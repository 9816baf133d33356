// Stand-in for the host IDE's join links: each carries its params URL-encoded behind a placeholder address.
package com.intellij.remoteDev.util

import java.net.URLEncoder

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.invalid/#" + encode(params)

  fun createGatewayUrl(params: Map<String, String>): String = "gateway://connect#" + encode(params)

  private fun encode(params: Map<String, String>): String =
    params.entries.joinToString("&") { URLEncoder.encode(it.key, Charsets.UTF_8) + "=" + URLEncoder.encode(it.value, Charsets.UTF_8) }
}

data class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("type" to "ssh", "idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}
