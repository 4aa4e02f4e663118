// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.proxy;

import com.dd.plist.NSDictionary;
import com.experitest.iosinfra.channel.SocketChannelFactory;
import com.experitest.iosinfra.lockdown.LockdownProtocolRespondedRequest;
import com.experitest.iosinfra.usbmux.UsbmuxDevice;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolRespondedRequest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

/** Pass-through stand-in: lockdown traffic is not intercepted, every response is handed to the client. */
public class ProxyUtils {
    private final Channel inbound;
    private final Channel outbound;

    public ProxyUtils(ChannelHandler handler, SharedContext context, Channel inbound, Channel outbound) {
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public static String toString(Object msg) {
        if (msg instanceof UsbmuxProtocolRespondedRequest) {
            UsbmuxProtocolRespondedRequest r = (UsbmuxProtocolRespondedRequest) msg;
            return toString(r.getRequest()) + " -> " + toString(r.getResponse());
        }
        if (msg instanceof UsbmuxProtocolMessage) {
            UsbmuxProtocolMessage m = (UsbmuxProtocolMessage) msg;
            return "usbmux tag " + m.getTag() + " " + m.getPlistMessage().toXMLPropertyList();
        }
        return String.valueOf(msg);
    }

    public static boolean hidden() {
        return false;
    }

    public void handleLockdownRespondedRequest(LockdownProtocolRespondedRequest msg) {
        inbound.writeAndFlush(msg);
    }

    public void handleUsbmuxRespondedRequest(UsbmuxProtocolRespondedRequest msg, Map<String, NSDictionary> pairRecords, UsbmuxDevice device) {
        String type = (String) msg.getRequest().get("MessageType");
        NSDictionary response = (NSDictionary) msg.getResponse().getPlistMessage();
        if ("ReadPairRecord".equals(type) && response.containsKey("PairRecordData")) {
            pairRecords.put((String) msg.getRequest().get("PairRecordID"), response);
        }
        if (!"Connect".equals(type)) {
            inbound.writeAndFlush(msg.getResponse());
            return;
        }
        // After Connect both sides carry raw bytes, which the proxy handler passes through. The result goes
        // first: removing the codec hands on any bytes it still holds.
        ByteBuf buf = Unpooled.buffer();
        msg.getResponse().writeToByteBuffer(buf);
        inbound.writeAndFlush(buf);
        outbound.pipeline().replace("codec", "codec", SocketChannelFactory.PLACEHOLDER_HANDLER);
        outbound.pipeline().replace("handler", "handler", SocketChannelFactory.PLACEHOLDER_HANDLER);
        inbound.pipeline().replace("codec", "codec", SocketChannelFactory.PLACEHOLDER_HANDLER);
    }

    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        ctx.fireUserEventTriggered(evt);
    }
}
