/*
 * Splits an ADB byte stream into frames: a four-character hex length followed by that many payload
 * bytes. Each frame is passed on with its prefix included.
 */
package daemon.android;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADBFrameDecoderHandler extends ByteToMessageDecoder {
    private static final Logger mLog =
            LoggerFactory.getLogger(ADBFrameDecoderHandler.class);
    private static final int LOADSIZE_LEN = 4;
    /**
     * Bytes needed for the next frame: 4 while waiting for a prefix, otherwise 4 plus the parsed
     * length.
     */
    private int mSize = LOADSIZE_LEN;

    // Parses the LOADSIZE_LEN-byte hex length prefix without consuming it
    private long peekLoadSize(ByteBuf cb) {
        byte[] bytes = new byte[LOADSIZE_LEN];
        cb.duplicate().readBytes(bytes);
        String loadLen = new String(bytes);
        return Long.parseLong(loadLen, 16);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (in.readableBytes() < mSize) {
            //Need to wait until we have enough readable bytes
            return;
        }

        // For 000Chost:version the prefix gives 12, so mSize becomes 16 and all 16 bytes go out
        // once available; if fewer have arrived, mSize stays 16 and a later call takes the else
        // branch.
        if (mSize == LOADSIZE_LEN) {
            mSize += peekLoadSize(in);
            if (in.readableBytes() >= mSize) {
                out.add(in.readBytes(mSize));
                mSize = LOADSIZE_LEN;
            }
        } else {
            out.add((in.readBytes(mSize)));
            mSize = LOADSIZE_LEN;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        mLog.error("frame decoder caught an error " + cause);
        cause.printStackTrace();
    }
}
