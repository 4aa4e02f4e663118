/*
 * Feeds the agent's bytes to a WebsocketMessageConsumer built with ForwardToDevicePortSetup for
 * device port 7000. The tests check what the consumer writes to the websocket channel, what
 * reaches the client channel and how the ready future completes. One test instead checks that
 * building a channel around SimpleInboundHandler2 returns quickly when the agent at the given
 * address never answers.
 */
package daemon.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The handshake with the agent's adb before a forwarded port carries data: OKAY to
 * "host:transport:<serial>", then "tcp:<port>" is sent and OKAY ends it; as WebsocketMessageConsumer
 * drives it with the websocket's replies.
 */
class ForwardToDevicePortSetupTest {
    /**
     * Stands for the local client; only bytes that arrive after the handshake should be written to
     * it.
     */
    private final EmbeddedChannel client = new EmbeddedChannel();
    private final EmbeddedChannel websocket = new EmbeddedChannel();
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final WebsocketMessageConsumer consumer =
            new WebsocketMessageConsumer(new ForwardToDevicePortSetup(7000), ready, new Object(), client);

    {
        // The consumer sends its handshake requests on this channel, so the channel is set in an
        // instance initializer, before any test feeds input.
        consumer.setOutboundChannel(websocket);
    }

    private void fromAgent(String s) {
        consumer.accept(Unpooled.copiedBuffer(s, StandardCharsets.US_ASCII));
    }

    private static String read(ByteBuf b) {
        return b == null ? null : b.toString(StandardCharsets.US_ASCII);
    }

    @Test
    void twoOkaysOpenThePort() {
        // The first OKAY arrives in two pieces; nothing is sent until all four bytes have been
        // read.
        fromAgent("OK");
        assertNull(websocket.readOutbound());
        fromAgent("AY");
        // 0008 is the hex length of "tcp:7000", the eight bytes that follow it.
        assertEquals("0008tcp:7000", read(websocket.readOutbound()));
        assertFalse(ready.isDone());
        fromAgent("OKAY");
        assertTrue(ready.isDone() && !ready.isCompletedExceptionally());
        assertNull(client.readOutbound(), "the handshake's replies are not the client's");
        fromAgent("hello");
        assertEquals("hello", read(client.readOutbound()));
    }

    /** A client of a forwarded port waits for its agent without holding up the server's event loop. */
    @Test
    void aSilentAgentHoldsNoServerThread() throws IOException {
        // Port 0 picks a free port; the socket never accepts, so the agent stays silent.
        try (ServerSocket silentAgent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            new EmbeddedChannel(new SimpleInboundHandler2("http://127.0.0.1:" + silentAgent.getLocalPort(), false, 7000, "token", "R58M"));
            // EmbeddedChannel registers and activates its handler inside the constructor, so any
            // wait for the agent on that path would count against the two-second bound.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        }
    }

    @Test
    void anythingButOkayFailsTheSetup() {
        // This OKAY answers the transport request, and the next line discards "0008tcp:7000", so
        // FAIL is the reply to the port request.
        fromAgent("OKAY");
        websocket.readOutbound();
        fromAgent("FAIL");
        // get wraps the failure that ready was completed with in an ExecutionException; the
        // message names the reply that was expected and the one received.
        ExecutionException e = assertThrows(ExecutionException.class, ready::get);
        assertEquals("Failed to setup forwarding to device port: error - expected OKAY but got 'FAIL'",
                e.getCause().getMessage());
        assertNull(client.readOutbound());
    }
}
