/*
 * Tests that ADBFrameDecoderHandler passes on an adb host request, a four-hex-digit length
 * followed by that many bytes, only once all of it has arrived, and passes on each request
 * separately. Each test writes ASCII chunks into an EmbeddedChannel that holds only the decoder,
 * then reads the inbound queue.
 */
package daemon.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The decoder hands ADBMuxInboundHandler one whole request, however it arrives. */
class ADBFrameDecoderHandlerTest {

    private static ByteBuf bytes(String s) {
        return Unpooled.copiedBuffer(s, StandardCharsets.US_ASCII);
    }

    private static String read(EmbeddedChannel ch) {
        ByteBuf b = ch.readInbound();
        // readInbound gives null when nothing is queued, so a null here means the decoder is still
        // waiting for bytes.
        return b == null ? null : b.toString(StandardCharsets.US_ASCII);
    }

    @Test
    void splitRequestComesOutWhole() {
        EmbeddedChannel ch = new EmbeddedChannel(new ADBFrameDecoderHandler());
        // After these three chunks, "000chost:vers" holds 9 of the 12 body bytes that 0x0c
        // announces, so nothing may come out yet; "ion" brings the body to 12.
        for (String part : new String[]{"00", "0chost:", "vers"}) {
            ch.writeInbound(bytes(part));
            assertNull(read(ch), part);
        }
        ch.writeInbound(bytes("ion"));
        assertEquals("000chost:version", read(ch));
    }

    @Test
    void aSecondRequestOnTheChannelComesOutWhole() {
        EmbeddedChannel ch = new EmbeddedChannel(new ADBFrameDecoderHandler());
        ch.writeInbound(bytes("000chost:version"));
        assertEquals("000chost:version", read(ch));
        ch.writeInbound(bytes("0011host:get-serialno"));
        assertEquals("0011host:get-serialno", read(ch));
    }

    @Test
    void joinedRequestComesOutAtOnceAndTheRestIsKept() {
        EmbeddedChannel ch = new EmbeddedChannel(new ADBFrameDecoderHandler());
        // 0x16 is 22, exactly the length of "host:tport:serial:R58M", so the cut falls before
        // "000d".
        ch.writeInbound(bytes("0016host:tport:serial:R58M000dshell:echo hi"));
        assertEquals("0016host:tport:serial:R58M", read(ch));
        // What follows the request is the device's: it passes on, at the latest when the mux
        // handler takes the decoder out of the pipeline.
        StringBuilder rest = new StringBuilder();
        // Draining both before and after the removal lets the test pass whether the decoder
        // forwards the rest at once or only when it leaves the pipeline.
        for (String s = read(ch); s != null; s = read(ch)) {
            rest.append(s);
        }
        ch.pipeline().remove(ADBFrameDecoderHandler.class);
        for (String s = read(ch); s != null; s = read(ch)) {
            rest.append(s);
        }
        assertEquals("000dshell:echo hi", rest.toString());
    }
}
