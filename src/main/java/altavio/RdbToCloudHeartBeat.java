/*
 * Keeps a heartbeat per device on the cloud's remote-debug management websocket. addDevice
 * registers one KeepAliveThread under each udid. Each KeepAliveThread uses its own single-thread
 * scheduler to send a fixed text every 5 seconds over a Netty channel, and it reopens the channel
 * with the host token when the channel is missing or inactive. The static map is touched only
 * inside the synchronized static methods. A pinger shuts itself down after six failures in a row
 * or after a failed reconnect. stopDeviceMonitor removes a pinger and stops it from outside; a
 * pinger that stopped itself stays in the map until it is replaced or removed.
 */
package altavio;

import com.experitest.commons.cloud.ws.netty.NettyChannelUtils;
import com.experitest.service.common.ServiceUri;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdbToCloudHeartBeat {

    private static Logger log = LoggerFactory
            .getLogger(RdbToCloudHeartBeat.class);

    public static final String REMOTE_DEBUG_MANAGEMENT_WEB_SOCKET = "/remote_debug_forward/management";
    public static final String ANYTHING_TO_KEEP_ALIVE = "anything to keep alive";

    /**
     * Keyed by udid. It holds at most one pinger per udid, because addDevice stops and replaces
     * any earlier entry.
     */
    private static final Map<String, KeepAliveThread> keepAliveThreads = new HashMap<>();

    /**
     * Every member is static, so this package-private constructor is never needed to use the
     * class.
     */
    RdbToCloudHeartBeat() {
    }

    public static synchronized void addDevice(String tokenForHost, ServiceUri hostURI, String udid) {
        // A pinger already under this udid is stopped before the new one replaces it.
        stopDeviceMonitor(udid);
        KeepAliveThread keepAliveThread = new KeepAliveThread(tokenForHost, hostURI, udid);
        keepAliveThreads.put(udid, keepAliveThread);
    }

    public static synchronized void stopDeviceMonitor(String device) {
        KeepAliveThread keepAliveThread = keepAliveThreads.remove(device);
        if (keepAliveThread != null) {
            keepAliveThread.stopRunning();
        }
    }

    /* keep web socket forward from rdb to cloud alive */
    static class KeepAliveThread {
        private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        private final String udid;
        private final ServiceUri serviceUri;
        private final String tokenForHost;
        private Channel channel;
        /**
         * Counts failures in a row; each successful write resets it to 0.
         */
        AtomicInteger consecutiveFails = new AtomicInteger(0);

        KeepAliveThread(String tokenForHost, ServiceUri serviceUri, String udid) {
            log.debug("Running thread to ping agent that rdb is alive for: {}", udid);
            this.udid = udid;
            this.tokenForHost = tokenForHost;
            this.serviceUri = serviceUri;

            // The first ping comes 5 s after construction, then one every 5 s. The single thread
            // keeps runs from overlapping, and the task catches every Exception, since a periodic
            // task that throws is never run again.
            scheduler.scheduleAtFixedRate(this::pingAgentEndPoint, 5, 5, TimeUnit.SECONDS);
        }

        private void reinitSocketConnection() throws InterruptedException, ExecutionException, TimeoutException {
            // Blocks until the channel is set up or setup throws, for example on timeout. The new
            // channel replaces the field.
            channel = NettyChannelUtils.setupRemoteChannel(serviceUri.toURI(), REMOTE_DEBUG_MANAGEMENT_WEB_SOCKET, -1, tokenForHost);
        }

        public void pingAgentEndPoint() {
            try {
                if (channel == null || !(channel.isActive())) {
                    reinitSocketConnection();
                }
                // A ping counts as a success once the write is queued; the returned future is not
                // waited on.
                channel.writeAndFlush(Unpooled.wrappedBuffer(ANYTHING_TO_KEEP_ALIVE.getBytes(Charset.defaultCharset())));
                consecutiveFails.set(0);
            } catch (Exception e) {
                // The channel is closed so the next ping sees it inactive and reconnects.
                if (channel != null) {
                    channel.close();
                }
                // After 6 failures in a row the scheduler is shut down and no reconnect is tried.
                if (consecutiveFails.incrementAndGet() > 5) {
                    log.error("Got multiple exceptions while using management endpoint",e);
                    stopRunning();
                    return;
                }
                log.trace("Got exception while forwarding to management endpoint",e);
                // Example: failures 1 to 5 each try one immediate reconnect. If that reconnect
                // throws, the pinger stops at once, whatever the count.
                tryToReinit();
            }
        }

        private void tryToReinit() {
            try {
                reinitSocketConnection();
            } catch (Exception t) {
                log.error("Failed to reinit socket, exiting", t);
                stopRunning();
            }
        }

        public void stopRunning() {
            log.debug("Stopping forward keep alive for device: {}", udid);
            if (channel != null) {
                channel.close();
            }
            // After shutdown a ping already running finishes, but no later periodic run starts.
            // This is also called from inside the ping task itself.
            scheduler.shutdown();
        }

    }
}
