/*
 * macOS forwarder that serves usbmuxd clients through Netty kqueue Unix domain sockets. bind turns
 * off Netty leak detection unless it is configured, sets up the usbmuxd server channel after
 * checking which process owns the socket paths, and, when remote LLDB is enabled, also opens the
 * RPC and TTY LLDB servers. Each accepted usbmuxd client gets a usbmux codec and a proxy handler
 * built from the current deviceStore, and each LLDB client gets an LLDBChannelHandler. Host and
 * client channels tracked by the base class are closed on device detach, on host detach and in
 * close. getInstance hands out one lazily created instance.
 */
package daemon.ios.forwarder.netty;

import com.experitest.iosinfra.channel.SocketChannelFactory;
import com.experitest.iosinfra.proxy.ProxyUtils;
import com.experitest.iosinfra.usbmux.UsbmuxChannelFactory;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolCodec;

import daemon.Daemon;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceHost;
import daemon.ios.device.RIDDeviceStore;
import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.RIDDeviceState;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.kqueue.KQueueDomainSocketChannel;
import io.netty.util.ResourceLeakDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ProcessUtils;
import utils.SleepingBeauty;

public class IosNettyForwarder extends IosForwarderHandlerBase {
    private static final Logger _log = LoggerFactory.getLogger(IosNettyForwarder.class);

    /**
     * True when the "traceLogNetty" property is exactly "1" or when trace logging is on for this
     * class.
     */
    public static final boolean SHOULD_TRACE_NETTY = "1".equals(System.getProperty("traceLogNetty")) || _log.isTraceEnabled();
    static final boolean ENABLE_PROXY = "true".equals(System.getProperty("enable.proxy"));
    private static final boolean DEBUG_SAFARI = "true".equals(System.getProperty("debug.safari"));
    private Channel localServerChannel;
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String HOST_LOGGER = "hostLogger";
    public static final String DEVICE_ID = "DeviceID";
    private static IosForwarderHandlerBase mInstance;

    /**
     * Synchronized, so concurrent first calls create a single instance.
     */
    public static synchronized IosForwarderHandlerBase getInstance(){
        if(mInstance == null) {
            mInstance = new IosNettyForwarder();
        }
        return  mInstance;
    }

    /**
     * Connects to the socket as a client and resolves the peer's pid to a process path and then a
     * name. Any failure returns an empty string, which never equals "usbmuxd", so the caller
     * treats the path as not owned by it. The probe channel is closed in every case.
     */
    private String whoListenToUnixDomain(String sockPath) {
        KQueueDomainSocketChannel c = null;
        try {
            c = (KQueueDomainSocketChannel) UsbmuxChannelFactory.INSTANCE.newChannel(sockPath);
            String path = ProcessUtils.getProcPath(c.peerCredentials().pid());
            return ProcessUtils.getProcName(path);
        } catch (Exception ex) {
            _log.warn("Cannot get path for peer of {}", c, ex);
            return "";
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    class ClientInitializer extends ChannelInitializer<KQueueDomainSocketChannel> {
        @Override
        protected void initChannel(KQueueDomainSocketChannel incomingChannel) throws IOException {
            addIncomingChannel(incomingChannel);
            _log.debug("Received incoming channel: from pid {}", incomingChannel.peerCredentials().pid());

            _log.debug("Adding {} to {}", "codec", incomingChannel);

            // The placeholder handlers must be added first, because pipeline replace throws
            // NoSuchElementException when no handler is named "codec".
            SocketChannelFactory.addPlaceHolderPipelines(incomingChannel);
            incomingChannel.pipeline().replace("codec", "codec", new UsbmuxProtocolCodec());
            // Because && binds tighter than ||, the plain proxy handler is used when both flags
            // are off or when ProxyUtils.hidden() is true; only otherwise is the proxying variant
            // used.
            if (!ENABLE_PROXY && !DEBUG_SAFARI || ProxyUtils.hidden()) {
                incomingChannel.pipeline().addLast("proxy", new UsbmuxdProxyHandler(deviceStore));
            } else {
                incomingChannel.pipeline().addLast("proxy", new UsbmuxdProxyHandlerProxy(deviceStore));
            }
        }
    }

    class RPCClientInitializer extends ChannelInitializer<KQueueDomainSocketChannel> {
        @Override
        protected void initChannel(KQueueDomainSocketChannel incomingChannel) throws IOException, InterruptedException, ExecutionException, TimeoutException {
            // Reading stays off until the handler is in the pipeline; the handler's constructor
            // opens the outbound connection and blocks while it does.
            incomingChannel.config().setAutoRead(false);

            addIncomingChannel(incomingChannel);
            _log.debug("Received incoming rpc channel: from pid {}", incomingChannel.peerCredentials().pid());
            // The handler constructor throws IllegalStateException when no remote device is known,
            // and that exception leaves initChannel.
            incomingChannel.pipeline().addLast("rpc", new LLDBChannelHandler(deviceStore, "rpc"));
            incomingChannel.config().setAutoRead(true);
        }
    }

    class TTYClientInitializer extends ChannelInitializer<KQueueDomainSocketChannel> {
        @Override
        protected void initChannel(KQueueDomainSocketChannel incomingChannel) throws IOException, InterruptedException, ExecutionException, TimeoutException {
            incomingChannel.config().setAutoRead(false);

            addIncomingChannel(incomingChannel);
            _log.debug("Received incoming tty channel: from pid {}", incomingChannel.peerCredentials().pid());
            incomingChannel.pipeline().addLast("tty", new LLDBChannelHandler(deviceStore, "tty"));
            incomingChannel.config().setAutoRead(true);
        }
    }

    @Override
    protected void bind() throws IOException {
        // An explicitly set leak-detection level is respected; otherwise detection is disabled.
        if (null == System.getProperty("io.netty.leakDetection.level")) {
            ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.DISABLED);
        }
        startUsbMuxDServerChannel();

        if (Daemon.useRemoteLLDBProp()) {
            // The returned server channels are not kept. Each accepted connection builds its own
            // handler through the initializer.
            LLDBConnectionsServer.newRPCConnection(new RPCClientInitializer());
            LLDBConnectionsServer.newTTYConnection(new TTYClientInitializer());
        }
    }

    private void replaceUsbmuxd() {
        localServerChannel = UsbmuxChannelFactory.INSTANCE.newServerChannel(new ClientInitializer());
        // The listener logs a stack trace whenever the server channel closes, whatever the reason.
        localServerChannel.closeFuture().addListener(f -> _log.error("Local usbmux hook channel is closed", new Exception()));
    }


    /**
     * Case one: the usbmuxd path exists and usbmuxd listens on it, so the server channel is
     * created directly. Case two: otherwise, if usbmuxd listens on the usbmuxx path, that path is
     * moved back, there is a 300 ms pause, and then the channel is created. In every other case an
     * error is logged and the method returns normally with no server channel.
     */
    private void startUsbMuxDServerChannel() throws IOException {
        String usbmuxdOwner = null, usbmuxxOwner = null;
        Path usbmuxdPath = Paths.get("/var/run/usbmuxd");
        Path usbmuxxPath = Paths.get("/var/run/usbmuxx");
        if (usbmuxdPath.toFile().exists()) {
            usbmuxdOwner = whoListenToUnixDomain("/var/run/usbmuxd");
            _log.debug("{} is owned by {}", usbmuxdPath, usbmuxdOwner);
            if ("usbmuxd".equals(usbmuxdOwner)) {
                replaceUsbmuxd();
                return;
            }
        }
        if (usbmuxxPath.toFile().exists()) {
            usbmuxxOwner = whoListenToUnixDomain("/var/run/usbmuxx");
            _log.warn("{} is owned by {}", usbmuxxPath, usbmuxxOwner);
            if ("usbmuxd".equals(usbmuxxOwner)) {
                _log.debug("moving {} back to {}", usbmuxxPath, usbmuxdPath);
                // REPLACE_EXISTING overwrites whatever is at the usbmuxd path.
                Files.move(usbmuxxPath, usbmuxdPath, StandardCopyOption.REPLACE_EXISTING);
                SleepingBeauty.sleep(300L);
                replaceUsbmuxd();
                return;
            }
        }
        _log.error("{} is owned by {}, {} is owned by {}, cannot start, please restart your machine", usbmuxdPath, usbmuxdOwner, usbmuxxPath, usbmuxxOwner);
    }



    @Override
    protected void startAccepting() {

    }

    @Override
    protected void close() {
        // Closes every tracked host and client channel.
        openHostChannels.asMap().forEach((c, meta) -> c.close());
        openClientChannels.asMap().forEach((c, meta) -> c.close());
    }



    @Override
    public synchronized void deviceStateChanged(RIDDevice device, RIDDeviceState newState) {
        if (newState == RIDDeviceState.Detached) {
            openHostChannels.asMap().entrySet().stream()
                    .filter(e -> device.getUDID().equals(e.getValue().getUDID()))
                    .forEach(e -> e.getKey().close());
            openClientChannels.asMap().entrySet().stream()
                    .filter(e -> device.getUDID().equals(e.getValue().getUDID()))
                    .forEach(e -> e.getKey().close());
        }
    }

    @Override
    public void setDeviceStore(RIDDeviceStore ridDeviceStore) {
        // Connections accepted later are built with the new store, while handlers created earlier
        // were given the previous one.
        deviceStore = ridDeviceStore;
    }

    @Override
    public void hostDetached(RIDDeviceHost detachedHost) {
        // Only host channels whose host URI equals the detached host's URI are closed; client
        // channels stay open.
        openHostChannels.asMap().entrySet().stream()
                .filter(e -> detachedHost.getURI().equals(e.getValue().getHostURI()))
                .forEach(e -> e.getKey().close());
    }


}
