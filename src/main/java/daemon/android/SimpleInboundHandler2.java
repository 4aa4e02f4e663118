/*
 * Bridges one accepted client TCP connection to a cloud agent over a websocket, and, when a serial
 * number is set, first asks the agent to switch the stream to that device. On connect,
 * channelActive runs init on its own thread. init dials the agent through the shared NIO loop
 * group and waits up to 20 seconds for the handshake, plus the device-port setup that
 * WebsocketMessageConsumer drives. Client bytes then go out as binary websocket frames in
 * channelRead, and agent replies come back through the consumer. Both directions share trafficLock
 * and toggle auto-read on the opposite channel, so a slow side pauses its peer.
 */
package daemon.android;

import com.experitest.commons.cloud.ws.netty.NettyPipelineUtils;
import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;
import com.google.common.annotations.VisibleForTesting;

import forwarder.Forwarder;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleInboundHandler2 extends ChannelInboundHandlerAdapter {

    private static final Logger _log = LoggerFactory.getLogger(SimpleInboundHandler2.class);
    /**
     * Shared with the WebsocketMessageConsumer so that a write plus writability check in one
     * direction cannot interleave with the auto-read toggles made from the other direction.
     */
    private final Object trafficLock = new Object();
    /**
     * Volatile because the setup thread assigns it and the event loops read it; it stays null
     * until the agent connection exists, which channelInactive checks for.
     */
    private volatile Channel outboundChannel;

    /**
     * One loop group for every instance, so all agent connections made by this class share its
     * threads.
     */
    private static final EventLoopGroup NIO_LOOP_GROUP = new NioEventLoopGroup();
    private final String agentUrl;
    private final boolean secured;
    private final int onDevicePort;
    private final String token;
    /**
     * Null or empty means connecting straight to the agent without the device-port step; the
     * four-argument constructor passes an empty string.
     */
    private final String serialnumber;

    public SimpleInboundHandler2(String agentUrl, boolean secured, int onDevicePort, String token) {
        this(agentUrl, secured, onDevicePort, token, "");
    }

    public SimpleInboundHandler2(String agentUrl, boolean secured, int onDevicePort, String token, String serialnumber) {
        this.agentUrl = agentUrl;
        this.secured = secured;
        this.token = token;
        this.onDevicePort = onDevicePort;
        this.serialnumber = serialnumber;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // init waits for the agent, up to 20 seconds: not on the event loop that the server's other
        // connections share. Reads stay off until init is done.
        ctx.channel().config().setAutoRead(false);
        new Thread(() -> {
            try {
                outboundChannel = init(ctx.channel());
            } catch (Exception e) {
                ctx.pipeline().fireExceptionCaught(e);
            }
            // a client gone during init found no outbound channel to close
            if (!ctx.channel().isActive() && outboundChannel != null) {
                NettyPipelineUtils.closeOnFlush(outboundChannel);
            }
        }, "agent connection setup").start();
    }

    /**
     * Must run off the event loop because it blocks on the TCP connect and then on a future. It
     * stores the agent channel in outboundChannel before the wait, so a failed setup still leaves
     * it set for closing.
     */
    public Channel init(final Channel inboundChannel) throws InterruptedException, TimeoutException, ExecutionException {

        // No client bytes reach channelRead before outboundChannel can carry them; the setup
        // completion callback is what turns reads back on.
        inboundChannel.config().setAutoRead(false);

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        final URI uri = NettyPipelineUtils.buildCloudAgentUri(new ServiceUri(agentUrl), "remote_debug_forward", params);

        final CompletableFuture<Void> webSockFuture = new CompletableFuture<>();

        // Handed to the websocket handler to resume client reads that channelRead paused when the
        // agent channel filled up.
        final NettyPipelineUtils.WritabilityChanged writabilityChanged = ch -> {
            // this goes the other way. if the websocket side catches up, we can go again
            synchronized (trafficLock) {
                if (ch.isWritable()) {
                    inboundChannel.config().setAutoRead(true);
                }
            }
        };

        // Example: serial "abc" selects the two-stage setup, while "" or null means setup is done
        // once the websocket handshake finishes.
        final boolean shouldForwardToDevicePort = (serialnumber != null) && !serialnumber.isEmpty();
        final ForwardToDevicePortSetup forwardingSetup;
        final CompletableFuture<Void> connectionToDevicePortFuture;

        if (shouldForwardToDevicePort) {
            forwardingSetup = new ForwardToDevicePortSetup(onDevicePort);
            connectionToDevicePortFuture = new CompletableFuture<>();
        } else {
            forwardingSetup = null;
            connectionToDevicePortFuture = CompletableFuture.completedFuture(null);
        }

        WebsocketMessageConsumer websocketMessageConsumer = new WebsocketMessageConsumer(forwardingSetup, connectionToDevicePortFuture, trafficLock, inboundChannel);
        Bootstrap clientBootstrap = new Bootstrap()
                .group(NIO_LOOP_GROUP)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        _log.trace("Setup a channel to a remote machine");
                        NettyPipelineUtils.addHTTPProxyHandler(ch, secured, uri);
                        if (secured) {
                            NettyPipelineUtils.addTlsHandler(ch, uri);
                        }
                        NettyPipelineUtils.addWebSocketHandler(webSockFuture, ch, uri, websocketMessageConsumer, writabilityChanged, inboundChannel, Credentials.getEmptyInstance());
                    }
                });

        // sync waits only for the TCP connect; the handshake outcome is awaited below through
        // webSockFuture.
        outboundChannel = clientBootstrap.connect(new InetSocketAddress(uri.getHost(), uri.getPort())).sync().channel();
        // The consumer needs the agent channel to pause agent reads and to pass it on to a pending
        // forwarding setup.
        websocketMessageConsumer.setOutboundChannel(outboundChannel);

        final CompletableFuture<Void> setupCompletionFuture;

        if (shouldForwardToDevicePort) {
            // The transport request is sent only after the handshake succeeds; the device-port
            // future completes when the consumer sees the setup's last reply.
            webSockFuture.whenComplete(getStartSetupToDevicePortCallback(inboundChannel));
            setupCompletionFuture = connectionToDevicePortFuture;
        } else {
            setupCompletionFuture = webSockFuture;
        }

        setupCompletionFuture.whenComplete(getSetupCompletionCallback(inboundChannel));

        // Waits at most 20 seconds; a timeout or failure throws to the caller, while the
        // completion callback closes the inbound channel on failure.
        setupCompletionFuture.get(20, TimeUnit.SECONDS);

        return outboundChannel;
    }

    private BiConsumer<Void, Throwable> getStartSetupToDevicePortCallback(final Channel inboundChannel) {
        return (Void res, Throwable t) -> {
            if (t != null) {
                _log.error("Could not open channel, ended with an exception", t);
                inboundChannel.close();
            } else {
                // Sends the length-prefixed transport request for this serial number on the agent
                // channel.
                outboundChannel.writeAndFlush(toByteBuf(formatTransportMessage()));
            }
        };
    }

    private BiConsumer<Object, Throwable> getSetupCompletionCallback(final Channel inboundChannel) {
        return (Object res, Throwable t) -> {
            if (t != null) {
                _log.error("Could not open channel, ended with an exception", t);
                inboundChannel.close();
            } else {
                _log.trace("A channel to a remote machine openned successfully.");
                // start reading now
                inboundChannel.config().setAutoRead(true);
            }
        };
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msgRead) {

        final ByteBuf msg = (ByteBuf) msgRead;
        // Holds the rendered payload so the text built by the first logging supplier is reused by
        // later error or warning messages instead of being decoded again.
        final MutableString content = new MutableString();

        if (Forwarder.logTraffic) {
            LogQueue.addInfo(_log, () -> "SHL>" + channelShortDescription(ctx.channel()) + " >>> " + content.set(MessageToString.byteBufferToString(msg)));
        }
        ChannelFuture res = null;
        try {
            // Writing and pausing client reads under one lock keeps the pause from landing after
            // the agent side has already signalled writable again, which would leave reads off for
            // good.
            synchronized (trafficLock) {
                res = outboundChannel.writeAndFlush(new BinaryWebSocketFrame(msg));
                if (!outboundChannel.isWritable()) {
                    ctx.channel().config().setAutoRead(false);
                }
            }
        } catch (Exception e) {
            LogQueue.addError(_log, () -> "SHL> Failed to forward on " + channelShortDescription(ctx.channel()) + " >>> " + content.getOrSet(() -> MessageToString.byteBufferToString(msg)), e);
            throw e;
        }

        // The failure listener exists only while traffic logging is on; otherwise write failures
        // are not reported here.
        if (res != null && Forwarder.logTraffic) {
            res.addListener((ChannelFutureListener) f -> {
                if (!f.isSuccess()) {
                    LogQueue.addWarn(_log, () -> "SHL> Failed to foreward " + channelShortDescription(ctx.channel()) + " >>> " + content.getOrSet(() -> MessageToString.byteBufferToString(msg)));
                }
            });
        }

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        if (outboundChannel != null) {
            if (Forwarder.logTraffic) {
                LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " + channelShortDescription(ctx.channel()));
            }
            NettyPipelineUtils.closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception {
        // Also receives setup failures fired from channelActive's thread, so a failed setup ends
        // with the client channel closed.
        super.exceptionCaught(ctx, e);
        LogQueue.addError(_log, "Exception caught : ", e);
        if (Forwarder.logTraffic) {
            LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " + channelShortDescription(ctx.channel()));
        }
        NettyPipelineUtils.closeOnFlush(ctx.channel());
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        synchronized (trafficLock) {
            if (ctx.channel().isWritable() && outboundChannel != null) {
                outboundChannel.config().setAutoRead(true);
            }
        }
    }

    /**
     * Produces text such as " 51234 (=> 40000 ..>5005)": client remote port, local port of the
     * agent channel, then the device port.
     */
    private String channelShortDescription(Channel ch) {
        Channel counterpart = outboundChannel;
        final StringBuilder sb = new StringBuilder(" ");
        sb.append(getSocketAddressPort(ch.remoteAddress()));
        sb.append(" (=> ");
        sb.append(getSocketAddressPort(counterpart.localAddress()));
        sb.append(" ..>").append(onDevicePort);
        return sb.append(')').toString();
    }

    private static Integer getSocketAddressPort(SocketAddress sa) {
        // Yields null for a channel with no address, which the builder appends as "null".
        return (sa == null) ? null : ((InetSocketAddress) sa).getPort();
    }

    @VisibleForTesting
    void setOutboundChannel(Channel outboundChannel) {
        this.outboundChannel = outboundChannel;
    }

    private ByteBuf toByteBuf(String s) {
        return Unpooled.wrappedBuffer(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For serial "abc" the request "host:transport:abc" has 18 characters, so the result is
     * "0012host:transport:abc".
     */
    private String formatTransportMessage() {
        return formatWithLength(String.format("host:transport:%s", serialnumber));
    }

    private static String hexLen(String s) {
        // Four lowercase hex digits, zero padded; a length of 65536 or more gives five digits.
        return String.format("%04x", s.length());
    }

    private static String formatWithLength(String message) {
        return String.format("%s%s", hexLen(message), message);
    }

    /**
     * Single-slot holder that the logging lambdas can write, since lambdas cannot assign local
     * variables.
     */
    private static final class MutableString {

        private String value = null;

        String set(String s) {
            return value = s;
        }

        String getOrSet(Supplier<String> composer) {
            // Null means not yet rendered, so a supplier that returns null is run again on the
            // next call.
            return (value == null) ? set(composer.get()) : value;
        }
    }

}
