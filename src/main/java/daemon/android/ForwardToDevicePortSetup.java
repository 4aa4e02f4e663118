/*
 * Drives an ADB-style two-step handshake on inbound bytes. Each reply is collected into a 4-byte
 * buffer; the first "OKAY" sends the length-prefixed "tcp:<port>" request on the outbound channel,
 * and the second "OKAY" ends setup. apply() reports through a Result whether it consumed the
 * bytes, whether setup is finished, or an error text. Once both OKAYs are seen, it passes
 * everything on as not handled. setOutboundChannel() must be called before the first reply
 * arrives.
 */
package daemon.android;

import com.google.common.annotations.VisibleForTesting;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardToDevicePortSetup implements Function<ByteBuf, ForwardToDevicePortSetup.Result> {

    public static class Result {

        private final boolean handled;
        private final boolean lastHandling;
        private final String error;

        private Result(boolean handled, boolean lastHandling) {
            this.handled = handled;
            this.lastHandling = lastHandling;
            error = null;
        }

        /**
         * Error results are also marked handled and last, so the caller stops setup just as it
         * would on success.
         */
        public Result(@Nonnull String error) {
            handled = true;
            lastHandling = true;
            this.error = error;
        }

        boolean isHandled() {
            return handled;
        }

        boolean isLastHandling() {
            return lastHandling;
        }

        boolean isError() {
            return null != error;
        }

        public String getErrorMassage() {
            return error;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(ForwardToDevicePortSetup.class);
    static final Result HANDLED = new Result(true, false);
    static final Result LAST_HANDLING = new Result(true, true);
    static final Result NOT_HANDLED = new Result(false, false);

    private final int devicePort;
    private Channel outboundChannel;
    /**
     * Counts down 2, then 1, then 0 as each OKAY arrives; 0 means setup is done.
     */
    private int expectedOkays = 2;
    /**
     * Holds exactly one 4-byte reply; writableBytes() reaching zero marks that reply complete.
     */
    private final ByteBuf messageAggregate = Unpooled.buffer(4);

    public ForwardToDevicePortSetup(int devicePort) {
        this.devicePort = devicePort;
    }

    @Override
    public Result apply(ByteBuf byteBuf) {
        // Checked before append() because the aggregate buffer has been released once setup
        // finishes.
        if (expectedOkays == 0) {
            return NOT_HANDLED;
        }
        append(messageAggregate, byteBuf);

        if (messageAggregate.writableBytes() > 0) {
            // need more - aggregating
            return HANDLED;
        }
        final String adbResponse = messageAggregate.toString(StandardCharsets.UTF_8);
        if (expectedOkays == 2 && "OKAY".equals(adbResponse)) {
            // Reset so the next 4-byte reply is gathered into an empty buffer.
            messageAggregate.clear();
            // For device port 5005 the payload "tcp:5005" has 8 characters, giving "0008tcp:5005".
            final String message = formatWithLength("tcp:" + devicePort);
            log.debug("Second message to send: " + message);
            outboundChannel.writeAndFlush(Unpooled.wrappedBuffer(toByteBuf(message)));
            expectedOkays -= 1;
            return HANDLED;
        }
        if (expectedOkays == 1 && "OKAY".equals(adbResponse)) {
            expectedOkays -= 1;
            messageAggregate.release();
            return LAST_HANDLING;
        }
        // Any other complete 4-byte reply while OKAYs are outstanding ends setup with that reply
        // text in the error.
        if (expectedOkays > 0) {
            return new Result(String.format("error - expected OKAY but got '%s'", adbResponse));
        }

        log.warn(
                "Message not handled - expected OKAYs: " + expectedOkays + " last message: "
                        + adbResponse);
        return NOT_HANDLED;
    }

    @VisibleForTesting
    void append(ByteBuf buffer, ByteBuf incoming) {
        log.trace(String.format("Append %d bytes to existing %d", incoming.readableBytes(), buffer.readableBytes()));
        // Copies no more than fits in the aggregate; bytes beyond that stay unread in the incoming
        // buffer.
        buffer.writeBytes(incoming, Math.min(buffer.writableBytes(), incoming.readableBytes()));
    }

    private ByteBuf toByteBuf(String s) {
        return Unpooled.wrappedBuffer(s.getBytes(StandardCharsets.UTF_8));
    }

    private String hexLen(String s) {
        // Gives the length in characters as four lowercase hex digits, which matches the byte
        // length only for ASCII text.
        return String.format("%04x", s.length());
    }

    private String formatWithLength(String message) {
        return String.format("%s%s", hexLen(message), message);
    }

    public void setOutboundChannel(Channel outboundChannel) {
        this.outboundChannel = outboundChannel;
    }
}
