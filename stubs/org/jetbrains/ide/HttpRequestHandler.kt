// Stand-in for the host IDE's handler on its built-in HTTP server.
package org.jetbrains.ide

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

abstract class HttpRequestHandler {
  abstract fun isSupported(request: FullHttpRequest): Boolean

  abstract fun isAccessible(request: HttpRequest): Boolean

  /** Answers [request]; false when it is left unanswered. */
  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}
