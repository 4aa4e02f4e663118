/*
 * Holds one Netty channel. toString gives the channel's own text, or "null" if none.
 */
package daemon.ios.forwarder.netty;

import io.netty.channel.Channel;

public class ChannelWrapper {

    private final Channel channel;

    public ChannelWrapper(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return String.valueOf(channel);
    }
}
