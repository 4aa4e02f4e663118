/*
 * Stands in for the local adb server: one shared instance listens on the daemon ADB port (5037
 * unless configured). Each accepted connection runs through a length-prefix frame decoder and then
 * a mux handler that works on the shared device state and protocol parser. Listening starts when
 * the first remote device is added, after any local adb process is killed. stop removes every
 * device, replaces the state and parser, and closes the server and all open channels. It then
 * restarts a real adb server on the underlying local port.
 */
package daemon.android;

import com.experitest.cloudagent.api.AgentManagementService;
import com.google.common.annotations.VisibleForTesting;

import daemon.ios.common.ForwardLocalMux;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;

import utils.AppPropConst;
import utils.SleepingBeauty;
import utils.Utils;

public class ADBForwarderHandler extends ForwardLocalMux {
    static final String FRAME_DECODER_HANDLER_NAME = "decoder";
    static final String EXECUTOR_HANDLER_NAME = "executor";
    private static final int DEFAULT_ADB_SERVER_PORT = 5037;
    private static final Logger mLog = LoggerFactory.getLogger(ADBForwarderHandler.class);
    private static ADBForwarderHandler mInstance;
    /**
     * Sixteen threads run the mux handlers off the Netty I/O threads; a JVM shutdown hook starts
     * their shutdown.
     */
    private final EventExecutorGroup eventExecutors = new DefaultEventExecutorGroup(16);
    /**
     * Recreated on every bind, each time with a new event loop group; close() does nothing while
     * this is null.
     */
    private ServerBootstrap bootstrap;
    private Channel mServerChannel;
    /**
     * stop() replaces this object, and mux handlers built earlier keep the reference they were
     * given.
     */
    private ADBState mState = new ADBState();
    private ADB32ProtocolParser mParser = new ADB32ProtocolParser(Utils.getAdbPath());
    private final int daemonAdbServerPort;
    /**
     * Port string passed to adb -P when the real server is restarted; it defaults to the listening
     * port.
     */
    private final String daemonUnderlyingLocalAdbPort;

    // Default values in production code - injectable for tests.
    private Supplier<ADBMuxInboundHandler> adbMuxHandlerFactory;

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls share one
     * object.
     */
    public static ADBForwarderHandler getInstance() {
        synchronized (ADBForwarderHandler.class) {
            if (mInstance == null) {
                mInstance = new ADBForwarderHandler();
            }
        }
        return mInstance;
    }

    /**
     * Reads both ports from app properties; e.g. with neither set it listens on 5037 and restarts
     * adb with -P 5037.
     */
    private ADBForwarderHandler() {
        String portS = Utils.getAppProp(AppPropConst.DAEMON_ADB_SERVER_PORT);
        daemonAdbServerPort = portS == null ? DEFAULT_ADB_SERVER_PORT : Integer.parseInt(portS);

        portS = Utils.getAppProp(AppPropConst.DAEMON_UNDERLYING_LOCAL_ADB_PORT);
        daemonUnderlyingLocalAdbPort = portS == null ? Integer.toString(daemonAdbServerPort) : portS;

        initLocalUri();
        // getNow does not wait, so the hook only starts the graceful shutdown.
        Runtime.getRuntime().
                addShutdownHook(new Thread(() -> eventExecutors.shutdownGracefully().getNow()));
    }


    @VisibleForTesting
    ADBForwarderHandler(int daemonAdbServerPort, String daemonUnderlyingLocalAdbPort) {
        this.daemonAdbServerPort = daemonAdbServerPort;
        this.daemonUnderlyingLocalAdbPort = daemonUnderlyingLocalAdbPort;
    }

    private void initLocalUri() {
        try {
            setLocalUri(new URI("http://127.0.0.1:" + daemonAdbServerPort));
        } catch (URISyntaxException e) {
            mLog.error("Unable to create local URI", e);
        }
    }

    class ClientInitializer extends ChannelInitializer<Channel> {

        @Override
        protected void initChannel(final Channel incomingChannel) {
            initChanelUsingExecutors(incomingChannel, eventExecutors);
        }

        @VisibleForTesting
        void initChanelUsingExecutors(final Channel incomingChannel,
                                      final EventExecutorGroup executors) {
            // Auto-read stays off while the pipeline is built, so no bytes are read before the
            // decoder and mux handler are in place; it is turned back on at the end.
            incomingChannel.config().setAutoRead(false);
            addIncomingChannel(incomingChannel);
            mLog.debug("Received incoming channel: with id " + incomingChannel.id().asLongText());
            incomingChannel.pipeline().addLast(FRAME_DECODER_HANDLER_NAME, new ADBFrameDecoderHandler());

            // An injected factory, if set, replaces the default handler built from the current
            // state and parser.
            ADBMuxInboundHandler adbMuxInboundHandler = adbMuxHandlerFactory == null
                    ? createAdbMuxInboundHandler() : adbMuxHandlerFactory.get();

            // With an executor group the mux handler runs on those threads instead of the
            // channel's event loop.
            if (executors != null) {
                incomingChannel.pipeline().addLast(executors, EXECUTOR_HANDLER_NAME, adbMuxInboundHandler);
            } else {
                mLog.warn("Not using an executor for ADB mux handler - this should happen only during tests.");
                incomingChannel.pipeline().addLast(EXECUTOR_HANDLER_NAME, adbMuxInboundHandler);
            }
            incomingChannel.config().setAutoRead(true);
        }
    }

    /**
     * Kills any running adb, waits a second, then binds. The channel is stored before sync, so
     * close() can still reach it, and a failed bind is only logged.
     */
    private void bind() {
        bootstrap = new ServerBootstrap().
                group(new NioEventLoopGroup()).
                channel(NioServerSocketChannel.class);
        mLog.trace("Kill local ADB processes before starting listening on ADB port");
        killLocalAdbProcess();
        bootstrap.childHandler(new ClientInitializer());
        try {
            SleepingBeauty.sleep(1000);
            mLog.trace("Will bind ADB server listening port (" + daemonAdbServerPort + ")");
            ChannelFuture bindFuture = bootstrap.bind(new InetSocketAddress(daemonAdbServerPort));
            mServerChannel = bindFuture.channel();
            bindFuture.sync(); // a failed bind (port in use) throws here
            mLog.trace("Started listening on " + daemonAdbServerPort);
        } catch (Exception e) {
            mLog.error("Error: " + e.getMessage());
        }
    }

    /**
     * Unknown serials are ignored. open and ready mean online, unauthorized is kept as such, and
     * any other status marks the device offline.
     */
    public void updateStatus(String sn, String newStatus) {
        ARDevice myDevice = mState.getDevice(sn);
        if (myDevice == null) {
            return;
        }
        if (newStatus.equals("open") || newStatus.equals("ready")) {
            myDevice.setOnline();
        } else if (newStatus.equals("unauthorized")) {
            myDevice.setUnauthorized();
        } else {
            myDevice.setOffline();
        }
    }

    public ADBState getmState() {
        return mState;
    }

    public ADBMuxInboundHandler createAdbMuxInboundHandler() {
        return new ADBMuxInboundHandler(mState, mParser);
    }

    @Override
    protected void close() {
        // close the underlying socket
        if (bootstrap != null) {
            try {
                // Waits for the server channel to close before its event loop group is shut down.
                ChannelFuture channelFuture = mServerChannel.close().await();
                if (!channelFuture.isSuccess()) {
                    mLog.error("error closing server channel", channelFuture.cause());
                }
            } catch (InterruptedException e) {
                mLog.error("error closing server channel", e);
            }
            // each bind makes a new event loop group
            bootstrap.config().group().shutdownGracefully();
            // Host and client channels are closed on a new thread, so close() returns without
            // waiting for them.
            Runnable runnable = () -> {
                openHostChannels.asMap().forEach((c, meta) -> c.close());
                openClientChannels.asMap().forEach((c, meta) -> c.close());
            };
            new Thread(runnable).start();
        }
    }

    @Override
    protected boolean isDeviceUnderUse(String sn) {
        if (mState == null) {
            return false;
        }
        // A device counts as in use while it is present in the current state.
        return mState.getDevice(sn) != null;
    }

    public synchronized void removeDevice(String sn) {
        mState.removeDevice(sn);
    }

    @VisibleForTesting
    void killLocalAdbProcess() {
        // Only the exact property value true selects the stop command; otherwise adb is killed by
        // process name.
        if ("true".equals(Utils.getAppProp(AppPropConst.RDB_KILL_ADB_WITH_COMMAND))) {
            killExistingAdbWithDirectCommand();
            return;
        }

        killAllTasks("adb.exe");
    }

    private void killExistingAdbWithDirectCommand() {
        mLog.info("Stopping existing ADB server with a stop command instead of killing.");

        // ADB host requests are a four-hex-digit length followed by the payload, so host:kill (9
        // chars) is sent as 0009host:kill, and success is the four bytes OKAY.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), daemonAdbServerPort)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("0009host:kill".getBytes(StandardCharsets.UTF_8));
            byte[] response = new byte[4];
            int readBytes = socket.getInputStream().read(response);
            String responseString = new String(response);
            if (readBytes == 4 && "OKAY".equals(responseString)) {
                mLog.info("ADB responded OKAY to the kill command");
            } else {
                mLog.warn(String.format(
                        "Unexpected response from ADB on 'kill' command - %s", responseString));
            }
        } catch (IOException e) {
            mLog.debug(String.format(
                    "Unable to connect to ADB server on port %d", daemonAdbServerPort), e);
        }

        // Polls up to ten times, a second apart, and returns as soon as a connection attempt
        // fails, which means the port is free.
        for (int i = 0; i < 10; i++) {
            try {
                Socket ignored = new Socket(InetAddress.getLoopbackAddress(), daemonAdbServerPort);
                ignored.close();
            } catch (IOException e) {
                mLog.debug(String.format(
                        "Seems like ADB server port %d is available - connection failed with '%s'",
                        daemonAdbServerPort, e));
                return;
            }

            SleepingBeauty.sleep(1000);
        }
    }

    /**
     * Force-kills by image name. On macOS the .exe suffix is removed, so adb.exe becomes killall
     * -9 adb; elsewhere taskkill /F /IM adb.exe runs through cmd.exe. The output, with stderr
     * merged in, is read to the end and logged.
     */
    private static void killAllTasks(String taskName) {
        try {
            final ProcessBuilder pb;
            if (SystemUtils.IS_OS_MAC) {

                if (taskName.endsWith(".exe")) {
                    taskName = taskName.substring(0, taskName.length() - 4);
                }

                pb = new ProcessBuilder("/usr/bin/killall", "-9", taskName);

            } else {
                pb = new ProcessBuilder("cmd.exe", "/C", "taskkill", "/F", "/IM", taskName);
            }
            pb.redirectErrorStream(true);
            Process p = pb.start();
            InputStream in = p.getInputStream();
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            mLog.debug(sb.toString());
            in.close();
        } catch (Exception e) {
            mLog.error("Got an exception.", e);
        }
    }

    /**
     * Devices are removed from the old state before the state and parser are replaced. Then the
     * server is closed, and only after that is the real adb server started.
     */
    @Override
    public void stop() {
        // run through devices and remove them all
        for (ARDevice d : mState.getDevices()) {
            removeDevice(d.getSerialNumber());
        }
        mParser = new ADB32ProtocolParser(Utils.getAdbPath());
        mState = new ADBState();
        close();
        startLocalAdbServer();
    }

    @Override
    protected void addDeviceInfo(RemoteDebugSession rdbSession, AgentManagementService service) {
        // Only the first device triggers bind; later devices share the running server.
        mState.addDevice(rdbSession, service);
        if (mState.getDevicesCount() == 1) {
            bind();
        }
    }

    /**
     * Runs adb -P with the underlying port and start-server, blocking until that command exits;
     * failures are logged.
     */
    public void startLocalAdbServer() {
        try {
            Process p = new ProcessBuilder(Utils.getAdbPath(), "-P", daemonUnderlyingLocalAdbPort, "start-server")
                    .directory(null)
                    .start();
            p.waitFor();
        } catch (Exception e) {
            mLog.warn("Failed to start local adb server", e);
        }
    }

    @VisibleForTesting
    void setAdbMuxHandlerFactory(Supplier<ADBMuxInboundHandler> adbMuxHandlerFactory) {
        this.adbMuxHandlerFactory = adbMuxHandlerFactory;
    }
}
