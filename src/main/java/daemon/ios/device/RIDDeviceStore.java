/*
 * Tracks the devices of every host that some assignment needs, and reports assigned devices to the
 * forwarder handler and to listening clients. Assignments decide the set of required host URIs,
 * and updateHosts registers and drops RIDDeviceHost entries to match. updateListenChannels keeps
 * one usbmux channel per registered host and sends Listen on it, so that Attached, Detached and
 * Paired messages flow into ListenConsumer. Those messages update the host's device list, and
 * devices that pass isAssigned are announced through updateDeviceState. Each attached device gets
 * the next virtual id from a counter starting at 10000, and tokens stored per UDID let channels to
 * remote hosts authenticate.
 */
package daemon.ios.device;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.experitest.commons.cloud.ws.netty.NettyChannelUtils;
import com.experitest.image.agent.InternalException;
import com.experitest.iosinfra.channel.SocketChannelFactory;
import com.experitest.iosinfra.channel.traffic.NettyTrafficShapingParameters;
import com.experitest.iosinfra.usbmux.UsbmuxChannelFactory;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolCodec;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolServiceHandler;
import com.google.common.collect.Sets;

import daemon.Daemon;
import daemon.LldbHookInstaller;
import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.RIDDeviceState;
import daemon.ios.forwarder.netty.ChannelMetadata;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import io.netty.channel.Channel;
import io.netty.channel.DefaultMaxBytesRecvByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RIDDeviceStore implements RIDDeviceAssignmentHandler {

    private final Logger log = LoggerFactory.getLogger(RIDDeviceStore.class);

    public static final int INITIAL_VIRTUAL_ID = 10000;
    private static RecvByteBufAllocator ALLOC ;
    private static final EventLoopGroup NIO_LOOP_GROUP = new NioEventLoopGroup();
    public static final String REMOTE_DEBUG_ENDPOINT = "remote_debug_forward";
    private static final String DEFAULT_MAX_BYTE_RECV_BUF_ALLOC_SIZE = System.getProperty("ios.forwarder.allocator.DefaultMaxBytesRecvByteBufAllocator");

    static {
        // Any non-null value of the property selects this allocator; the value itself is not read,
        // and the allocator caps each read at 1024 * 1024 = 1,048,576 bytes.
        if (DEFAULT_MAX_BYTE_RECV_BUF_ALLOC_SIZE != null) {
            ALLOC = new DefaultMaxBytesRecvByteBufAllocator() {
                @Override
                public int maxBytesPerRead() {
                    return 1024 * 1024;
                }
            };
        } else {
            ALLOC = null;
        }
    }
    /**
     * Client channels that asked to listen; updateDeviceState writes every device state change to
     * each of them.
     */
    private final Set<Channel> inboundListeningChannels = ConcurrentHashMap.newKeySet();
    /**
     * One Listen channel per monitored host, opened and pruned by updateListenChannels.
     */
    private final Map<RIDDeviceHost, Channel> outboundListeningChannels = new ConcurrentHashMap<>();
    private final IosForwarderHandlerBase handler;

    private final Map<URI, RIDDeviceHost> registeredHosts = new ConcurrentHashMap<>();

    /**
     * Keyed by assignment id, and only read or changed inside synchronized methods of this store.
     */
    private final Map<Integer, RIDAbstractAssignment> assignmentIds = new HashMap<>();


    /**
     * Incremented under the store's lock, in deviceAttached and in updateHost.
     */
    private int virtualId = INITIAL_VIRTUAL_ID;
    private final int USB_MUXD_PORT = 27015;

    /**
     * Both maps are keyed by UDID: one holds the device's token, the other the agent host name it
     * was registered with; getTokenForHost joins the two.
     */
    private final ConcurrentHashMap<String, String> tokenForDevice = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> hostForDevice = new ConcurrentHashMap<>();

    public RIDDeviceStore(IosForwarderHandlerBase handler) {
        this.handler = handler;
        // The handler gets this store before the first channel update is handed to it with a
        // 2-second timing.
        handler.setDeviceStore(this);
        handler.execute(this::updateListenChannels, 2, TimeUnit.SECONDS);
    }

    public Map<URI, RIDDeviceHost> getRegisteredHosts() {
        return registeredHosts;
    }

    private RIDDeviceHost computeHost(URI hostURI) {
        // Reuses the host already registered for the URI, so repeated calls never create a second
        // RIDDeviceHost for it.
        return registeredHosts.computeIfAbsent(hostURI, RIDDeviceHost::new);
    }

    protected void addCodecs(Channel ch, Consumer<UsbmuxProtocolMessage> messageHandler) {
        log.debug("Adding {} to {}", "codec", ch);
        // Netty's replace needs handlers named codec and handler to be in the pipeline already,
        // and throws if either is missing; each replacement keeps the same name and position.
        ch.pipeline().replace("codec", "codec", new UsbmuxProtocolCodec());
        // Without a message consumer, the service handler is built with its no-argument
        // constructor.
        if (messageHandler != null)
            ch.pipeline().replace("handler", "handler", 
                new UsbmuxProtocolServiceHandler(messageHandler));

        else
            ch.pipeline().replace("handler", "handler",
                    new UsbmuxProtocolServiceHandler());
    }

    /**
     * Works in two passes. The first drops channels whose host is no longer registered or that
     * went inactive, closing them and detaching their host's devices. The second opens a channel
     * for every registered host that has none. Each pass catches its own exceptions, so a failure
     * while pruning still lets new hosts get a channel.
     */
    private void updateListenChannels() {
        try {
            outboundListeningChannels.entrySet()
                    .removeIf(e -> {
                        RIDDeviceHost host = e.getKey();
                        boolean remove = !getRegisteredHosts().containsKey(host.getURI())
                                || !e.getValue().isActive();
                        if (remove) {
                            e.getValue().close();
                            hostDetached(host);
                        }
                        return remove;
                    });
        } catch (Exception ex) {
            log.error("Failed to remove un-assigned hosts", ex);
        }

        try {
            getRegisteredHosts().forEach( (uri, host) ->
                    outboundListeningChannels.computeIfAbsent(host, h -> {
                        Channel c = newHostChannel(h.getURI(), new ListenConsumer(h), "");
                        // A closed channel removes itself and, while its host is still registered,
                        // detaches the host's devices; the next run opens a new one.
                        c.closeFuture().addListener(f -> {
                            // remove(host, c) succeeds only while c is still the mapped channel,
                            // so closing an old channel cannot evict its replacement. The identity
                            // check skips a host that updateHosts has already removed or replaced
                            // under the same URI.
                            if (outboundListeningChannels.remove(host, c) && registeredHosts.get(host.getURI()) == host)
                                hostDetached(host);
                        });
                        // Listen is sent with tag 1; the reply and the later device events reach
                        // the ListenConsumer passed above.
                        NSDictionary dict = new NSDictionary();
                        dict.put("MessageType", "Listen");
                        c.writeAndFlush(new UsbmuxProtocolMessage(dict, 1));
                        return c;
                    }));
        } catch (Exception ex) {
            log.error("Unable to verify host monitoring ", ex);
        }
    }

    public synchronized void hostDetached(RIDDeviceHost detachedHost) {

        // Each connected device is detached by its real id before the handler hears of the host,
        // so device-level notifications go out before the host-level one.
        detachedHost.getConnectedDevices().forEach(d -> deviceDetached(detachedHost, d.getRealID()));
        handler.hostDetached(detachedHost);
        uninstallLldbHook();
    }

    private void uninstallLldbHook() {
        // Runs only when remote LLDB is enabled; a failed uninstall is logged and does not stop
        // the detach.
        if (Daemon.useRemoteLLDBProp()) {
            try {
                log.debug("Uninstalled lldb hook on detached: {}", LldbHookInstaller.performUninstall());
            }catch (Exception e){
                log.error("Failed to uninstall lldbHook on detached");
            }
        }
    }

    public synchronized void hostAttached(RIDDeviceHost ignored) {
        // The argument is unused: a full channel update opens a Listen channel for every
        // registered host that lacks one, this one included.
        updateListenChannels();
    }

    public void addListeningChannel(Channel inboundChannel) {
        inboundListeningChannels.add(inboundChannel);
    }

    public void removeListeningChannel(Channel inboundChannel) {
        inboundListeningChannels.remove(inboundChannel);
    }

    protected Channel setupLocalChannel() {
        return UsbmuxChannelFactory.INSTANCE.newChannel("/var/run/usbmuxx");
    }
    
    class ListenConsumer implements Consumer<UsbmuxProtocolMessage> {

        private final RIDDeviceHost host;

        ListenConsumer(RIDDeviceHost host) {
            this.host = host;
        }
        public void accept(UsbmuxProtocolMessage message) {
            String messageType = (String)message.get("MessageType");

            switch (messageType) {
                case "Result":
                    // Zero means the Listen request succeeded. Any other value closes the channel,
                    // and the close listener set in updateListenChannels takes over from there.
                    int number = (int)message.get("Number");
                    log.debug("Received Listen result: {}", number);
                    if (number != 0) {
                        Channel c = outboundListeningChannels.get(host);
                        if (c == null) {
                            log.warn("Unexpected null Channel received response");
                            break;
                        }
                        c.close();
                    }
                    break;
                case "Attached":
                    try {
                        // A malformed Attached message is logged and dropped, and the device list
                        // stays unchanged.
                        NSDictionary properties = (NSDictionary) ((NSDictionary) message.getPlistMessage()).get("Properties");
                        deviceAttached(host, properties);
                    }
                    catch (Exception ex) {
                        log.error("Could not get properties", ex);
                    }
                    break;
                case "Detached":
                    // This DeviceID is the host's own id for the device, the same one RIDDevice
                    // keeps as its real id, not the virtual id handed to clients.
                    deviceDetached(host, (int)message.get("DeviceID"));
                    break;
                case "Paired":
                    devicePaired(host, (int)message.get("DeviceID"));
                    break;
                default:
                    log.warn("Unexpected messageType {}", messageType);

            }
        }
    }

    /**
     * Lists only the assigned devices of registered hosts, each as an Attached entry, in the set's
     * iteration order.
     */
    public NSDictionary devicesPlist() {
        NSDictionary plist = new NSDictionary();
        Set<RIDDevice> devices = getCurrentDeviceList();
        NSArray array = new NSArray(devices.size());
        int j = 0;
        for (RIDDevice dev : devices) {
            array.setValue(j++, deviceAttachedPlist(dev));
        }
        plist.put("DeviceList", array);
        return plist;
    }

    public NSDictionary deviceAttachedPlist(RIDDevice dev) {
        return IosForwarderHandlerBase.devicePlist(dev, RIDDeviceState.Attached);
    }

    /**
     * Example: assignments need hosts {A, B} while {B, C} are registered. C is removed from the
     * map and passed to hostDetached, then A is registered and attached, and B is left untouched.
     * Removal runs before addition.
     */
    private synchronized void  updateHosts() {
        //Partition by the URIs required:
        Set<URI> requiredHosts = assignmentIds.values().stream()
                .map(RIDAbstractAssignment::requiresMonitoringHost)
                .collect(Collectors.toSet());

        //remove hosts not required by any assignment -> trigger removal from the existing devices.
        Sets.difference(registeredHosts.keySet(), requiredHosts).forEach(h -> hostDetached(registeredHosts.remove(h)));

        //Add not already existing host for the new assignment
        Sets.difference(requiredHosts, registeredHosts.keySet()).forEach(uri -> hostAttached(computeHost(uri)));

    }

    @Override
    public synchronized int assign(RIDAbstractAssignment info) {
        Set<RIDDevice> deviceListBefore = getCurrentDeviceList();
        assignmentIds.put(info.getAssignmentID(), info);
        updateHosts();
        Set<RIDDevice> deviceListAfter = getCurrentDeviceList();

        Sets.difference(deviceListAfter, deviceListBefore).forEach(d -> updateDeviceState(d, RIDDeviceState.Attached));
        return info.getAssignmentID();
    }

    /**
     * The handler is told first, then each listening client gets the device plist with tag 0.
     */
    private synchronized void updateDeviceState(RIDDevice d, RIDDeviceState state) {
        handler.deviceStateChanged(d, state);
        // notify every listening client of the state change.
        inboundListeningChannels.forEach(c -> c.writeAndFlush(
                new UsbmuxProtocolMessage(IosForwarderHandlerBase.devicePlist(d, state), 0)));
    }

    @Override
    public synchronized void unAssign(int assignmentID) {
        // Removing an unknown id changes nothing, but updateHosts still runs and drops hosts that
        // no remaining assignment needs.
        assignmentIds.remove(assignmentID);
        updateHosts();
    }

    public Set<RIDDevice> getCurrentDeviceList() {
        // A device appears once even if several assignments match it; devices on hosts missing
        // from registeredHosts are never returned.
        return registeredHosts.values().stream().map(RIDDeviceHost::getConnectedDevices).flatMap(Collection::stream)
                .filter(this::isAssigned).collect(Collectors.toSet());
    }

    /**
     * @param virtualDeviceID the virtual id, or a real id of a local device if below {@link #INITIAL_VIRTUAL_ID}
     * @return the device with the given id, or null if none is found
     */
    public RIDDevice findDeviceByVirtualID(int virtualDeviceID) {
        if (virtualDeviceID < INITIAL_VIRTUAL_ID)
            // ids below the initial virtual id are real ids of local devices
            return findLocalDeviceByRealID(virtualDeviceID);


        for (RIDDeviceHost host : registeredHosts.values()) {
            RIDDevice device;
            if ((device = host.deviceByVirtualID(virtualDeviceID)) != null)
                return device;
        }
        return null;
    }

    private RIDDevice findLocalDeviceByRealID(int realDeviceID) {

        for (RIDDeviceHost host : registeredHosts.values()) {
            RIDDevice device;
            if (RIDDeviceHost.isLocalHost(host.getURI())) {
                if ((device = host.deviceByRealID(realDeviceID)) != null)
                    return device;
            }
        }
        return null;
    }

    public synchronized boolean isAssigned(RIDDevice device) {
        // True if any assignment accepts the device; with no assignments, nothing is assigned.
        return assignmentIds.values().stream().anyMatch(a -> a.isAssigned(device));
    }

    /**
     * @return returns all assignment related to the given device id.
     */
    public synchronized List<RIDAbstractAssignment> findAssignmentsForUDID(String deviceId) {
        // Only UDID assignments can match; other kinds are skipped whatever devices they cover.
        return assignmentIds.values().stream().filter(a -> a instanceof RIDAssignmentByUDID &&
                        deviceId.equals(((RIDAssignmentByUDID)a).getUDID()))
                .collect(Collectors.toList());
    }

    public synchronized void deviceAttached(RIDDeviceHost host, NSDictionary properties) {
        // Post-increment: the first attached device gets 10000 and the next 10001, and no id is
        // reused, even across hosts. The device is stored on the host whether or not it is
        // assigned; only assigned devices are announced.
        RIDDevice newDevice = host.deviceAttached(properties, virtualId++);
        log.debug("Device Attached: {}", newDevice.getUDID());
        if (isAssigned(newDevice)) {
            updateDeviceState(newDevice, RIDDeviceState.Attached);
        }
    }


    public void deviceDetached(RIDDeviceHost host, int id) {
        // The host drops the device even when it is unassigned; only assigned devices are
        // announced and lose their stored token.
        RIDDevice oldDevice = host.deviceDetached(id);

        if (oldDevice != null && isAssigned(oldDevice)) {
            log.debug("Device Detached: {}", oldDevice.getUDID());
            updateDeviceState(oldDevice, RIDDeviceState.Detached);
            removeDeviceToken(oldDevice.getUDID());
        }
    }

    public void devicePaired(RIDDeviceHost host, int id) {
        // Looked up by the id the host sends, which is the device's real id.
        RIDDevice existingDevice = host.deviceByRealID(id);
        log.debug("Device Paired: {}", existingDevice.getUDID());

        if (isAssigned(existingDevice))
            updateDeviceState(existingDevice, RIDDeviceState.Paired);

    }

    public RIDDevice findAttachedDeviceByUDID(String udid) {
        // Searches only assigned devices, so an attached but unassigned device yields null.
        return getCurrentDeviceList().stream().filter(dev -> udid.equals(dev.getUDID())).findAny().orElse(null);
    }

    // adds the given devices of a registered host that it doesn't know yet.
    public synchronized void updateHost(URI hostURI, Set<NSDictionary> devicesProperties) {
        // Unregistered hosts are ignored. Each new device gets the next virtual id, but
        // updateDeviceState is not called. Example: the host already has serial X and the input
        // holds X and Y, so only Y is added.
        RIDDeviceHost host = registeredHosts.get(hostURI);
        if (host == null)
            return;

        // current list of devices.
        List<String> serials = host.getConnectedDevices().stream().map(d -> d.getProperties().get("SerialNumber").toString()).collect(Collectors.toList());

        // Devices are matched by the raw SerialNumber the host reports.
        devicesProperties.stream().filter(props -> !serials.contains(props.get("SerialNumber").toString()))
                .forEach(props -> host.deviceAttached(props, virtualId++));
    }


    public Channel newHostChannel(URI hostURI, Consumer<UsbmuxProtocolMessage> messageHandler, String token) {
        Channel channel;

        // Local hosts use the usbmux socket on this machine and need no token; remote hosts go
        // through the agent's endpoint on port 27015.
        if (isLocalHost(hostURI)){
            channel= setupLocalChannel();
        }
        else{
            try {
                String tokenForHost = token;
                // A null or empty token falls back to the one stored for some device on the same
                // host name.
                if (token == null || token.isEmpty()){
                    tokenForHost = getTokenForHost(hostURI);
                }

                log.trace("Token to use for connection is {}",
                        tokenForHost == null || tokenForHost.isEmpty() ? "empty" : "set");
                channel = NettyChannelUtils.setupRemoteChannel(hostURI, REMOTE_DEBUG_ENDPOINT, USB_MUXD_PORT, tokenForHost);
                SocketChannelFactory.addPlaceHolderPipelines(channel);
                UsbmuxChannelFactory.addTrafficShaping(channel, NettyTrafficShapingParameters.parseAndUpdate(
                        "netty.traffic.shaping.ios.all"));
            } catch (Exception e) {
                // Any failure while building the remote channel is rethrown as INTERNAL_ERROR.
                throw new InternalException(e, "Failed to setup remote channel", "INTERNAL_ERROR");
            }
        }

        log.debug("Adding channel {} to openHostChannels [{}]", channel, IosNettyForwarder.openHostChannels.size());
        // The channel stays in the shared open-channel cache until it closes.
        IosNettyForwarder.openHostChannels.put(channel, new ChannelMetadata(hostURI));
        channel.closeFuture().addListener(f -> {
            log.debug("Removing channel {} from openHostChannels [{}]", channel, IosNettyForwarder.openHostChannels.size());
            IosNettyForwarder.openHostChannels.asMap().remove(channel);
        });

        if (IosNettyForwarder.SHOULD_TRACE_NETTY) {
            // Placed after a tls handler when there is one, so it sees plaintext rather than
            // encrypted bytes; otherwise it goes first in the pipeline.
            if (channel.pipeline().get("tls") != null)
                channel.pipeline().addAfter("tls", "hostLogger",
                        new LoggingHandler("hostLogger", LogLevel.ERROR));
            else
                channel.pipeline().addFirst("hostLogger",
                        new LoggingHandler("hostLogger", LogLevel.ERROR));
        }

        addCodecs(channel, messageHandler);
        // Reading is switched on only after the codecs are in place, so the first bytes already
        // reach the usbmux decoder.
        channel.config().setAutoRead(true);
        return channel;
    }

    private String getTokenForHost(URI hostURI) {
        // containsValue is case-sensitive while the lookup below ignores case, and without an
        // exact match an empty token is returned. Example: if device U was added with host h1, a
        // URI whose host is h1 yields U's token.
        if (!hostForDevice.containsValue(hostURI.getHost())){
            log.warn("Could not find host Uri {} to get token", hostURI);
            return "";
        }
        String deviceInHost = hostForDevice.entrySet().stream().filter(
                e -> hostURI.getHost().equalsIgnoreCase(e.getValue())).findFirst().get().getKey();
        return tokenForDevice.get(deviceInHost);
    }

    static boolean isLocalHost(URI uri) {
        // Only these two exact host strings count as local.
        return "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
    }

    public void addTokenForUdid(String udid, String agentHost, String token) {
        tokenForDevice.put(udid, token);
        hostForDevice.put(udid, agentHost);
    }

    /**
     * Called when an assigned device detaches, after which its token can no longer be found for
     * its host.
     */
    public void removeDeviceToken(String udid) {
        tokenForDevice.remove(udid);
        hostForDevice.remove(udid);
    }

    public String getTokenForUdid(String udid) {
        return tokenForDevice.get(udid);
    }
}
