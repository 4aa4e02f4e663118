/*
 * One-way relay: each message read on the channel this handler sits on is written and flushed to
 * the outgoing channel, and the outgoing channel is closed when this one goes inactive. The
 * incoming channel appears only in toString.
 */
package daemon.ios.forwarder.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelForwarderHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(ChannelForwarderHandler.class);

    private final ChannelWrapper outgoing;
    private final ChannelWrapper incoming;

    public ChannelForwarderHandler(Channel outgoing, Channel incoming) {
        this.outgoing = new ChannelWrapper(outgoing);
        this.incoming = new ChannelWrapper(incoming);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Closing the peer here carries the disconnect across the bridge.
        outgoing.getChannel().close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof ByteBuf) {
            if (log.isTraceEnabled()) {
                log.trace("{}: FORWARD {} bytes", this, ((ByteBuf) msg).readableBytes());
            }
        } else {
            // Messages that are not ByteBuf are still forwarded; they are only logged at warn
            // level instead of trace.
            log.warn("{}: FORWARD {}", this, msg);
        }
        outgoing.getChannel().writeAndFlush(msg);
    }

    @Override
    public String toString() {
        return "ChannelForwarderHandler{ " + incoming + " -> " + outgoing + " }";
    }
}
