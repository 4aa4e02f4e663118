/*
 * Base for forwarders that take remote debug sessions for a device. start checks the session's
 * device id and refuses a device that the subclass reports as busy. It then builds a client for
 * the agent's management service and passes both to the subclass's addDeviceInfo. Subclasses
 * supply the device bookkeeping and closing. Two process-wide caches, keyed weakly by channel,
 * track open Netty channels toward hosts and from clients; addIncomingChannel registers a client
 * channel, tags it with the shared local URI and removes it again when it closes.
 */
package daemon.ios.common;

import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.image.agent.InternalException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import daemon.ForwarderHandler;
import daemon.ios.forwarder.netty.ChannelMetadata;

import io.netty.channel.Channel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;

public abstract class ForwardLocalMux implements ForwarderHandler {

    private static final Logger _log = LoggerFactory.getLogger(ForwardLocalMux.class);

    public static final String CLIENT_LOGGER = "client_logger";

    private static URI localUri;



    @Override
    public synchronized void start(RemoteDebugSession remoteDebugSession) {
        String udid = remoteDebugSession.getDeviceId();

        if (udid == null) {
            throw new InternalException(null, "Device wasn't set", "USER_INPUT_ERROR");
        }

        _log.info("Adding device {} for remote debug", udid);

        if (isDeviceUnderUse(udid)) {
            throw new InternalException(null, "Device " + udid + " is already under remote debug", "USER_INPUT_ERROR");
        }

        try {
            // The second argument is a 30000 ms timeout for calls to the agent's "AgentService".
            AgentManagementService service = ForwarderHandler.createServiceExporter(
                    remoteDebugSession.getAgentUrl(), 30000, "AgentService", AgentManagementService.class);

            addDeviceInfo(remoteDebugSession, service);

            _log.info("Device forwarding started for udid {} on agent: {}", udid, remoteDebugSession.getAgentUrl());
        } catch (Exception e) {
            String msg = String.format("Failed to add device=%s to remote debug", udid);
            _log.error(msg);
            throw new InternalException(e, msg, "INTERNAL_ERROR");
        }
    }

    @Override
    public void stop() {
    }

    protected abstract void addDeviceInfo(RemoteDebugSession remoteDebugSession, AgentManagementService agentManagementService) throws URISyntaxException;
    protected abstract boolean isDeviceUnderUse(String udid);
    protected abstract void close();

    /**
     * Read once at class load: true only if the traceLogNetty property is exactly "1" or if trace
     * logging is on for this class at that moment.
     */
    public static final boolean SHOULD_TRACE_NETTY = "1".equals(System.getProperty("traceLogNetty")) || _log.isTraceEnabled();

    /**
     * Weak keys make Guava compare channels by identity and let an entry vanish once its channel
     * is garbage collected; the listener logs explicit and collected removals alike.
     */
    public static final Cache<Channel, ChannelMetadata> openHostChannels = CacheBuilder.newBuilder()
            .weakKeys()
            .removalListener((RemovalNotification<Channel, ChannelMetadata> notification)-> {
                _log.debug("Removed channel {} from openHostChannels", notification.getKey());
            })
            .build();
    public static final Cache<Channel, ChannelMetadata> openClientChannels = CacheBuilder.newBuilder()
            .weakKeys()
            .removalListener((RemovalNotification<Channel, ChannelMetadata> notification)-> {
                _log.debug("Removed channel {} from openClientChannels", notification.getKey());
            })
            .build();

    protected void addIncomingChannel(Channel incomingChannel) {
        _log.debug("Adding channel {} to openClientChannels [{}]", incomingChannel, openClientChannels.size());
        // The metadata records whatever localUri holds now, which is null until setLocalUri has
        // been called.
        openClientChannels.put(incomingChannel, new ChannelMetadata(localUri));
        incomingChannel.closeFuture().addListener(f -> {
            _log.debug("Removing channel {} from openClientChannels [{}]", incomingChannel, openClientChannels.size());
            openClientChannels.asMap().remove(incomingChannel);
        });
        // The logger goes last in the pipeline under the CLIENT_LOGGER name.
        if (SHOULD_TRACE_NETTY)
            incomingChannel.pipeline().addLast(CLIENT_LOGGER,
                    new LoggingHandler("clientLogger", LogLevel.ERROR));
    }

    public static URI getLocalUri() {
        return localUri;
    }

    protected static void setLocalUri(URI localUri) {
        ForwardLocalMux.localUri = localUri;
    }

}
