// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.usbmux;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

/** Bytes to and from {@link UsbmuxProtocolMessage}. */
public class UsbmuxProtocolCodec extends ByteToMessageCodec<UsbmuxProtocolMessage> {

    @Override
    protected void encode(ChannelHandlerContext ctx, UsbmuxProtocolMessage msg, ByteBuf out) {
        msg.writeToByteBuffer(out);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() < UsbmuxProtocolMessage.HEADER_SIZE || in.readableBytes() < in.getIntLE(in.readerIndex()))
            return;
        int length = in.readIntLE();
        in.skipBytes(8); // version and message type
        int tag = in.readIntLE();
        byte[] plist = new byte[length - UsbmuxProtocolMessage.HEADER_SIZE];
        in.readBytes(plist);
        out.add(new UsbmuxProtocolMessage((NSDictionary) PropertyListParser.parse(plist), tag));
    }
}
