// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.channel.traffic;

import io.netty.channel.ChannelHandler;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

/** Byte rate limits read from the system properties PREFIX.writeLimit, .readLimit (bytes/s) and .checkInterval (ms). */
public class NettyTrafficShapingParameters {
    private final long writeLimit;
    private final long readLimit;
    private final long checkInterval;

    private NettyTrafficShapingParameters(long writeLimit, long readLimit, long checkInterval) {
        this.writeLimit = writeLimit;
        this.readLimit = readLimit;
        this.checkInterval = checkInterval;
    }

    /** @return null when neither limit is set, meaning no shaping. */
    public static NettyTrafficShapingParameters parseAndUpdate(String propertyPrefix) {
        long write = Long.getLong(propertyPrefix + ".writeLimit", 0);
        long read = Long.getLong(propertyPrefix + ".readLimit", 0);
        if (write <= 0 && read <= 0)
            return null;
        return new NettyTrafficShapingParameters(write, read, Long.getLong(propertyPrefix + ".checkInterval", 1000));
    }

    public ChannelHandler newHandler() {
        return new ChannelTrafficShapingHandler(writeLimit, readLimit, checkInterval);
    }
}
