// Stand-in replacement for the outside commons library: written from this project's callers.
package com.experitest.commons.cloud.ws.netty;

import com.experitest.commons.globaltrustconf.GlobalTrustConf;
import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a websocket client pipeline: [httpProxy] [tls] http codec, websocket protocol, then
 * "wsEncoder" (a ByteBuf written to the channel goes out as one binary frame; frames go as they are)
 * and "wsHandler" (the data of each incoming frame goes to the consumer as a ByteBuf, or, with no
 * consumer, to the handlers after it).
 */
public final class NettyPipelineUtils {

    private static final Logger log = LoggerFactory.getLogger(NettyPipelineUtils.class);
    private static final int MAX_FRAME_PAYLOAD = 16 * 1024 * 1024;
    private static final ChannelHandler BINARY_FRAME_ENCODER = new BinaryFrameEncoder();

    private NettyPipelineUtils() {
    }

    /** Told when the websocket channel's writability changes. */
    public interface WritabilityChanged {
        void writabilityChanged(Channel ch);
    }

    public static URI buildCloudAgentUri(ServiceUri uri, String endpoint, Map<String, String> params) {
        return buildAgentPathUri(uri, endpoint, params.entrySet().stream()
                .map(e -> new BasicNameValuePair(e.getKey(), e.getValue())).collect(Collectors.toList()));
    }

    /** ws(s)://host:port/prefix/endpoint?params (ws for http, wss for https; params URL-encoded). */
    public static URI buildAgentPathUri(ServiceUri uri, String endpoint, List<BasicNameValuePair> params) {
        String query = params.isEmpty() ? "" : "?" + URLEncodedUtils.format(params, StandardCharsets.UTF_8);
        return URI.create((uri.isSecure() ? "wss" : "ws") + "://" + uri.getHost() + ":" + uri.getPort()
                + uri.getPrefix() + "/" + endpoint.replaceFirst("^/+", "") + query);
    }

    /** Adds an HTTP CONNECT proxy when the system proxy settings (http(s).proxyHost, ...) name one for this uri. */
    public static void addHTTPProxyHandler(Channel ch, boolean secured, URI uri) {
        URI target = URI.create((secured ? "https" : "http") + "://" + uri.getHost() + ":" + uri.getPort());
        for (Proxy proxy : ProxySelector.getDefault().select(target)) {
            if (proxy.type() == Proxy.Type.HTTP) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                ch.pipeline().addFirst("httpProxy", new HttpProxyHandler(new InetSocketAddress(address.getHostString(), address.getPort())));
                return;
            }
        }
    }

    /** Adds a client TLS handler named "tls" that trusts what GlobalTrustConf trusts. */
    public static void addTlsHandler(Channel ch, URI uri) {
        JdkSslContext sslContext = new JdkSslContext(GlobalTrustConf.instance().getSslContext(), true, ClientAuth.NONE);
        ch.pipeline().addLast("tls", sslContext.newHandler(ch.alloc(), uri.getHost(), uri.getPort()));
    }

    /**
     * Completes handshake when the websocket handshake is done (fails it on error or close); closes
     * inbound (if any) once the websocket closes.
     */
    public static void addWebSocketHandler(CompletableFuture<Void> handshake, Channel ch, URI uri, Consumer<ByteBuf> consumer,
                                           WritabilityChanged writabilityChanged, Channel inbound, Credentials credentials) {
        HttpHeaders headers = new DefaultHttpHeaders();
        credentials.applyHttpHeadersTo(headers::add);
        ch.pipeline().addLast("http", new HttpClientCodec())
                .addLast("httpAggregator", new HttpObjectAggregator(8192))
                .addLast("ws", new WebSocketClientProtocolHandler(WebSocketClientHandshakerFactory.newHandshaker(
                        uri, WebSocketVersion.V13, null, false, headers, MAX_FRAME_PAYLOAD)))
                .addLast("wsEncoder", BINARY_FRAME_ENCODER)
                .addLast("wsHandler", new FrameHandler(handshake, consumer, writabilityChanged, inbound));
    }

    public static void closeOnFlush(Channel ch) {
        if (ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @ChannelHandler.Sharable
    private static final class BinaryFrameEncoder extends MessageToMessageEncoder<ByteBuf> {
        @Override
        protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
            // An empty buffer (a flush marker) is passed on as it is.
            out.add(msg.isReadable() ? new BinaryWebSocketFrame(msg.retain()) : msg.retain());
        }
    }

    private static final class FrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
        private final CompletableFuture<Void> handshake;
        private final Consumer<ByteBuf> consumer;
        private final WritabilityChanged writabilityChanged;
        private final Channel inbound;

        FrameHandler(CompletableFuture<Void> handshake, Consumer<ByteBuf> consumer, WritabilityChanged writabilityChanged, Channel inbound) {
            this.handshake = handshake;
            this.consumer = consumer;
            this.writabilityChanged = writabilityChanged;
            this.inbound = inbound;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
            ByteBuf data = frame.content().retain();
            if (consumer != null) {
                consumer.accept(data);
            } else {
                ctx.fireChannelRead(data);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                handshake.complete(null);
            } else if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
                handshake.completeExceptionally(new TimeoutException("Websocket handshake timed out"));
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
            writabilityChanged.writabilityChanged(ctx.channel());
            super.channelWritabilityChanged(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            handshake.completeExceptionally(new ClosedChannelException());
            if (inbound != null) {
                closeOnFlush(inbound);
            }
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.debug("Websocket channel {} failed", ctx.channel(), cause);
            handshake.completeExceptionally(cause);
            ctx.close();
        }
    }
}
