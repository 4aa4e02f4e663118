/*
 * Receives each payload coming back from the agent's websocket and routes it either to the
 * device-port setup or to the client channel. While a ForwardToDevicePortSetup is present, each
 * buffer is first offered to it. Replies the setup handles are kept from the client and drive
 * connectionToDevicePortFuture, which the handler waits on before letting the client read. After
 * the setup reports its last reply it is dropped, and later buffers are written straight to the
 * client under the shared trafficLock.
 */
package daemon.android;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketMessageConsumer implements Consumer<ByteBuf> {

    private static final Logger log = LoggerFactory.getLogger(WebsocketMessageConsumer.class);

    private final CompletableFuture<Void> connectionToDevicePortFuture;
    private final Object trafficLock;
    private final Channel inboundChannel;
    /**
     * Null until setOutboundChannel is called; the pause branch in accept uses it.
     */
    private Channel outboundChannel;
    private ForwardToDevicePortSetup forwardingSetup;

    public WebsocketMessageConsumer(
            @Nullable ForwardToDevicePortSetup forwardingSetup,
            CompletableFuture<Void> connectionToDevicePortFuture,
            Object trafficLock, Channel inboundChannel) {
        this.forwardingSetup = forwardingSetup;
        this.connectionToDevicePortFuture = connectionToDevicePortFuture;
        this.trafficLock = trafficLock;
        this.inboundChannel = inboundChannel;
    }

    @Override
    public void accept(final ByteBuf buff) {
        log.trace("A message returned to the client: " + buff.toString(StandardCharsets.UTF_8));
        if (!handleByForwardingSetup(buff)) {
            synchronized (trafficLock) {
                inboundChannel.writeAndFlush(buff);
                if (!inboundChannel.isWritable()) {
                    // this means we cannot write without risking OOM. we can go again as
                    // soon as the client catches up. stop reading from the server.
                    outboundChannel.config().setAutoRead(false);
                }
            }
        }
    }

    private boolean handleByForwardingSetup(ByteBuf buff) {
        if (forwardingSetup == null) {
            //resolved already
            return false;
        }

        ForwardToDevicePortSetup.Result result = forwardingSetup.apply(buff);
        if (!result.isHandled()) {
            return false;
        }

        // An error completes the future exceptionally; if the same result is also the last one,
        // the complete call below has no effect on the already finished future.
        if (result.isError()) {
            log.error(String.format("Forwarding onfiguration failed with '%s'",
                    result.getErrorMassage()));
            connectionToDevicePortFuture.completeExceptionally(
                new IOException("Failed to setup forwarding to device port: "
                        + result.getErrorMassage()));
        }

        if (result.isLastHandling()) {
            log.debug("Handled the last message by 'forwarding configurator' - next messages will be passed transparently.");
            connectionToDevicePortFuture.complete(null);
            // Dropping the setup sends every later buffer straight to the client.
            forwardingSetup = null;
        } else {
            log.debug("Message was handled by 'forwarding configurator'");
        }

        return true;
    }

    /**
     * A still pending setup is given the same agent channel.
     */
    public void setOutboundChannel(Channel outboundChannel) {
        this.outboundChannel = outboundChannel;
        if (forwardingSetup != null) {
            forwardingSetup.setOutboundChannel(outboundChannel);
        }
    }
}
