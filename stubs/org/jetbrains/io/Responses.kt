// Stand-in for the host IDE's response helper on its built-in HTTP server.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpUtil

/** Writes this response to [channel], and closes it unless [request] keeps the connection alive. */
fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
  if (this is FullHttpResponse) HttpUtil.setContentLength(this, content().readableBytes().toLong())
  val keepAlive = request != null && HttpUtil.isKeepAlive(request)
  HttpUtil.setKeepAlive(this, keepAlive)
  val written = channel.writeAndFlush(this)
  if (!keepAlive) written.addListener(ChannelFutureListener.CLOSE)
}
