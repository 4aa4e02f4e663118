// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.usbmux;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * One usbmux message: a 16-byte little-endian header (total length, version 1, message type 8 = plist, tag)
 * followed by an XML plist.
 */
public class UsbmuxProtocolMessage {
    static final int HEADER_SIZE = 16;
    private final NSDictionary plist;
    private final int tag;

    public UsbmuxProtocolMessage(NSDictionary plist, int tag) {
        this.plist = plist;
        this.tag = tag;
    }

    /** The value of a top-level key as a Java object (String, Integer, ...), or null. */
    public Object get(String key) {
        NSObject value = plist.get(key);
        return value == null ? null : value.toJavaObject();
    }

    public NSObject getPlistMessage() {
        return plist;
    }

    public int getTag() {
        return tag;
    }

    public void writeToByteBuffer(ByteBuf buf) {
        byte[] xml = plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        buf.writeIntLE(HEADER_SIZE + xml.length).writeIntLE(1).writeIntLE(8).writeIntLE(tag).writeBytes(xml);
    }
}
