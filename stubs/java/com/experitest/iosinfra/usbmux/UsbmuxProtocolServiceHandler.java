// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.usbmux;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * With a consumer, every message from usbmuxd goes to it (responses and unsolicited events alike).
 * Without one, each response is paired with the request written with the same tag and passed on as a
 * {@link UsbmuxProtocolRespondedRequest}; a message matching no request is passed on as it is.
 */
public class UsbmuxProtocolServiceHandler extends ChannelDuplexHandler {
    private final Consumer<UsbmuxProtocolMessage> consumer;
    private final Map<Integer, UsbmuxProtocolMessage> requests = new HashMap<>();

    public UsbmuxProtocolServiceHandler() {
        this(null);
    }

    public UsbmuxProtocolServiceHandler(Consumer<UsbmuxProtocolMessage> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (consumer == null && msg instanceof UsbmuxProtocolMessage)
            requests.put(((UsbmuxProtocolMessage) msg).getTag(), (UsbmuxProtocolMessage) msg);
        ctx.write(msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof UsbmuxProtocolMessage)) {
            ctx.fireChannelRead(msg);
        } else if (consumer != null) {
            consumer.accept((UsbmuxProtocolMessage) msg);
        } else {
            UsbmuxProtocolMessage request = requests.remove(((UsbmuxProtocolMessage) msg).getTag());
            ctx.fireChannelRead(request == null ? msg : new UsbmuxProtocolRespondedRequest(request, (UsbmuxProtocolMessage) msg));
        }
    }
}
