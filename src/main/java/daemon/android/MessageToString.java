package daemon.android;

import io.netty.buffer.ByteBuf;

/**
 * Renders a buffer's readable bytes as text, leaving its indexes untouched.
 */
public final class MessageToString {
    private MessageToString() {
    }

    /**
     * Printable ASCII is kept and every other byte shows as '.'. Log suppliers may run after the
     * buffer was released; such a buffer gives its own description instead.
     */
    public static String byteBufferToString(ByteBuf buf) {
        if (buf.refCnt() == 0) {
            return buf.toString();
        }
        StringBuilder sb = new StringBuilder(buf.readableBytes());
        for (int i = buf.readerIndex(); i < buf.writerIndex(); i++) {
            byte b = buf.getByte(i);
            // Bytes are signed, so 0x80 and above are negative and fail the first test, and 0x7f
            // is excluded by the second. For example, 48 0A 69 renders as "H.i".
            sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
        }
        return sb.toString();
    }
}
