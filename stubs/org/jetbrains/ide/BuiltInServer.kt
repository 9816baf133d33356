// Stand-in for the host IDE's built-in HTTP server: Netty on loopback, each request handed to the first
// registered handler that supports it and lets it in, 404 otherwise.
package org.jetbrains.ide

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.io.send
import java.net.InetAddress

class BuiltInServer(private val handlers: List<HttpRequestHandler>) {
  /** Listens on loopback at [port] until the process ends. */
  fun start(port: Int): Channel = ServerBootstrap()
    .group(MultiThreadIoEventLoopGroup(NioIoHandler.newFactory()))
    .channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), Dispatcher())
      }
    })
    .bind(InetAddress.getLoopbackAddress(), port).sync().channel()

  private inner class Dispatcher : SimpleChannelInboundHandler<FullHttpRequest>() {
    override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
      // Only the first handler that supports and admits the request is asked, and a false from its
      // process gives 404 here, whereas the IDE's dispatcher goes on to the next handler.
      val handler = handlers.firstOrNull { it.isSupported(request) && it.isAccessible(request) }
      if (handler == null || !handler.process(QueryStringDecoder(request.uri()), request, context)) {
        DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND).send(context.channel(), request)
      }
    }
  }
}
