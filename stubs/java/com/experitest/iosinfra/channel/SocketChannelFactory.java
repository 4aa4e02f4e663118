// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.channel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;

public class SocketChannelFactory {

    /** Passes everything through; stands in for "codec" and "handler" until they are replaced. */
    public static final ChannelHandler PLACEHOLDER_HANDLER = new PlaceHolder();

    @ChannelHandler.Sharable
    private static class PlaceHolder extends ChannelDuplexHandler {
    }

    public static void addPlaceHolderPipelines(Channel channel) {
        channel.pipeline().addLast("codec", PLACEHOLDER_HANDLER);
        channel.pipeline().addLast("handler", PLACEHOLDER_HANDLER);
    }
}
