/*
 * Relays bytes between one accepted client channel and a new outbound connection to
 * remoteHost:remotePort. channelActive() starts the connect; when it succeeds, it turns client
 * reading back on and writes a trigger prefix built from the inner port to the outbound channel.
 * Client reads then go to outboundChannel here, and OutboundHandler writes replies back to the
 * client. Both directions write under trafficLock, and closing either side closes the other after
 * its pending writes are flushed.
 */
package forwarder;

import com.experitest.cloudagent.api.AgentManagementClientFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a server-side channel.
 */
class ForwarderInboundHandler extends ChannelInboundHandlerAdapter {
    private static Logger _log = LoggerFactory.getLogger(ForwarderInboundHandler.class);

    private final String remoteHost;
    private final int remotePort;
    /**
     * forwarderLastUsedTime is the Forwarder's shared clock, which drives its one-hour usable()
     * check; lastUsedTime belongs to this connection only.
     */
    AtomicLong forwarderLastUsedTime, lastUsedTime;
    // writes to the outboundChannel are synchronized on this lock
    final Object trafficLock = new Object();
    /**
     * Assigned in channelActive() as soon as the connect starts, before it has completed, and read
     * by channelRead() and channelInactive().
     */
    private volatile Channel outboundChannel;
    private int mRemoteInnerPort;

    /**
     * mRemoteInnerPort stays 0 when the three-argument constructor is used alone.
     */
    public ForwarderInboundHandler(String remoteHost, int remotePort, int remoteInnerPort, AtomicLong lastUsedTime) {
        this(remoteHost, remotePort, lastUsedTime);
        mRemoteInnerPort = remoteInnerPort;
    }

    public ForwarderInboundHandler(String remoteHost, int remotePort, AtomicLong lastUsedTime) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.forwarderLastUsedTime = lastUsedTime;
        this.lastUsedTime = new AtomicLong();
    }


    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        final Channel inboundChannel = ctx.channel();
        forwarderLastUsedTime.set(System.currentTimeMillis());
        lastUsedTime.set(System.currentTimeMillis());
        // Don't start reading incoming data until we have an outbound channel
        inboundChannel.config().setAutoRead(false);
        Bootstrap cb = new Bootstrap();
        OutboundHandler outboundHandler = new OutboundHandler(this, ctx.channel());
        // The outbound connection runs on the client channel's event loop, and its replies go
        // through the outbound handler back to the client.
        cb.group(inboundChannel.eventLoop()).channel(inboundChannel.getClass()).handler(outboundHandler);

        // connect() is asynchronous; f.channel() is available at once but is not yet connected,
        // which is why reading is enabled only in the listener.
        ChannelFuture f = cb.connect(new InetSocketAddress(remoteHost, remotePort));

        outboundChannel = f.channel();
        ChannelFutureListener connFutureListener = future -> {
            if (future.isSuccess()) {
                _log.info("Begin to accept incoming traffic for local port " + remotePort + ":" + outboundChannel);
                // On success, reading is turned back on and the trigger bytes from
                // composeForwarderTrigger are written to the outbound channel; if building them
                // throws, the stack trace is printed and no prefix is sent.
                inboundChannel.config().setAutoRead(true);
                byte[] prefix = null;
                try {
                    prefix = AgentManagementClientFactory.composeForwarderTrigger(mRemoteInnerPort);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                future.channel().writeAndFlush(Unpooled.copiedBuffer(prefix));

            } else {
                // Close the connection if the connection attempt has failed.
                _log.error("could not open socket to " + remotePort, future.cause());
                // Closing the client fires channelInactive(), whose closeOnFlush skips the
                // outbound channel because it never became active.
                inboundChannel.close();
            }
        };
        f.addListener(connFutureListener);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Shares the lock with OutboundHandler.channelRead so writes to the two channels do not
        // interleave.
        synchronized (trafficLock) {
            outboundChannel.writeAndFlush(msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // outboundChannel is null only if the client goes inactive before channelActive() has
        // assigned it.
        if (outboundChannel != null) {
            closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception {
        _log.error("Exception caught : ", e);
        closeOnFlush(ctx.channel());
        super.exceptionCaught(ctx, e);
    }

    /**
     * Writing an empty buffer with a CLOSE listener closes the channel only after the writes
     * queued before it have been flushed; a channel that is already inactive is left as it is.
     */
    static void closeOnFlush(Channel ch) {
        if (ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
