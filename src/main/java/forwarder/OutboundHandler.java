package forwarder;

import daemon.android.LogQueue;
import daemon.android.MessageToString;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on the outbound channel's pipeline; each read from the remote side records the use time
 * and passes the data through to the client channel.
 */
class OutboundHandler extends ChannelDuplexHandler {
    private static Logger _log = LoggerFactory.getLogger(OutboundHandler.class);

    private final Channel inboundChannel;
    private ForwarderInboundHandler forwarderInboundHandler;

    OutboundHandler(ForwarderInboundHandler forwarderInboundHandler, Channel inboundChannel) {
        this.forwarderInboundHandler = forwarderInboundHandler;
        this.inboundChannel = inboundChannel;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object data) {
        ByteBuf msg = (ByteBuf) data;
        // lazySet is enough here because only freshness matters, not the order of the two
        // timestamp updates.
        forwarderInboundHandler.forwarderLastUsedTime.lazySet(System.currentTimeMillis());
        forwarderInboundHandler.lastUsedTime.lazySet(System.currentTimeMillis());
        if (Forwarder.logTraffic)
            LogQueue.addInfo(_log, () -> ctx.channel() + " <<< " + MessageToString.byteBufferToString(msg));
        synchronized (forwarderInboundHandler.trafficLock) {
            ChannelFuture written = inboundChannel.writeAndFlush(msg);
            // Back-pressure: stops auto-reading when the target channel's buffer is full, and turns
            // it back on once this write has gone out.
            if (!inboundChannel.isWritable()) {
                ctx.channel().config().setAutoRead(false);
                written.addListener(f -> ctx.channel().config().setAutoRead(true));
            }
        }
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // The remote side closed first: the client channel follows once its writes are out.
        ForwarderInboundHandler.closeOnFlush(inboundChannel);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        // Closing one side first flushes and closes the paired channel, so neither side stays half
        // open.
        ForwarderInboundHandler.closeOnFlush(inboundChannel);
        super.close(ctx, promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception {
        _log.error("Exception caught : ", e);
        ForwarderInboundHandler.closeOnFlush(ctx.channel());
        super.exceptionCaught(ctx, e);
    }
}
