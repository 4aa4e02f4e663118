package forwarder;

import daemon.android.LogQueue;
import daemon.android.MessageToString;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on the inbound channel's pipeline; each read pulls from that channel, records the use time
 * and passes data through.
 */
class OutboundHandler extends ChannelOutboundHandlerAdapter {
    private static Logger _log = LoggerFactory.getLogger(OutboundHandler.class);

    private final Channel inboundChannel;
    private ForwarderInboundHandler forwarderInboundHandler;

    OutboundHandler(ForwarderInboundHandler forwarderInboundHandler, Channel inboundChannel) {
        this.forwarderInboundHandler = forwarderInboundHandler;
        this.inboundChannel = inboundChannel;
    }

    @Override
    public void read(ChannelHandlerContext ctx) {
        ByteBuf msg = (ByteBuf) ctx.read();
        // lazySet is enough here because only freshness matters, not the order of the two
        // timestamp updates.
        forwarderInboundHandler.forwarderLastUsedTime.lazySet(System.currentTimeMillis());
        forwarderInboundHandler.lastUsedTime.lazySet(System.currentTimeMillis());
        if (Forwarder.logTraffic)
            LogQueue.addInfo(_log, () -> ctx.channel() + " <<< " + MessageToString.byteBufferToString(msg));
        synchronized (forwarderInboundHandler.trafficLock) {
            inboundChannel.write(msg);
            // Back-pressure: stops auto-reading when the target channel's buffer is full. Nothing
            // here turns it back on when the channel becomes writable.
            if (!inboundChannel.isWritable())
                ctx.channel().config().setAutoRead(false);
        }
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
        _log.error("Exception caught : ", e.getCause());
        ForwarderInboundHandler.closeOnFlush(ctx.channel());
        super.exceptionCaught(ctx, e);
    }
}
