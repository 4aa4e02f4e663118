// Stand-in replacement for the outside commons library: written from this project's callers.
package com.experitest.commons.cloud.ws.netty;

import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.message.BasicNameValuePair;

/** Opens websocket channels to the cloud agent; see NettyPipelineUtils for the pipeline. */
public final class NettyChannelUtils {

    private static final EventLoopGroup GROUP = new NioEventLoopGroup(0, new DefaultThreadFactory("cloud-websocket", true));
    private static final int TIMEOUT_SECONDS = 30;

    private NettyChannelUtils() {
    }

    /**
     * A websocket to &lt;agent uri&gt;/&lt;endpoint&gt;?token=&lt;token&gt;&amp;port=&lt;port&gt; (port left out when not positive).
     * See setupChannel for the state of the returned channel.
     */
    public static Channel setupRemoteChannel(URI agentUri, String endpoint, int port, String token)
            throws InterruptedException, ExecutionException, TimeoutException {
        ServiceUri serviceUri = new ServiceUri(agentUri);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", token));
        if (port > 0) {
            params.add(new BasicNameValuePair("port", String.valueOf(port)));
        }
        return setupChannel(serviceUri.isSecure(), NettyPipelineUtils.buildAgentPathUri(serviceUri, endpoint, params), Credentials.getEmptyInstance());
    }

    /**
     * Connects to the ws(s) uri and waits for the websocket handshake. The returned channel is
     * connected, has auto-read off (the caller adds its handlers, then turns it on), passes incoming
     * frames on as ByteBuf and sends written ByteBufs as binary frames.
     */
    public static Channel setupChannel(boolean secure, URI uri, Credentials credentials)
            throws InterruptedException, ExecutionException, TimeoutException {
        CompletableFuture<Void> handshake = new CompletableFuture<>();
        ChannelFuture connect = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        NettyPipelineUtils.addHTTPProxyHandler(ch, secure, uri);
                        if (secure) {
                            NettyPipelineUtils.addTlsHandler(ch, uri);
                        }
                        NettyPipelineUtils.addWebSocketHandler(handshake, ch, uri, null, c -> { }, null, credentials);
                    }
                }).connect(uri.getHost(), uri.getPort());
        Channel channel = connect.channel();
        connect.addListener(f -> {
            if (!f.isSuccess()) {
                handshake.completeExceptionally(f.cause());
            }
        });
        try {
            handshake.thenRun(() -> channel.config().setAutoRead(false)).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            channel.close();
            throw e;
        }
        return channel;
    }
}
