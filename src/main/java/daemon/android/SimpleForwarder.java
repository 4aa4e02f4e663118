/*
 * Runs a TCP listener on a loopback port and hands each accepted connection to a new
 * SimpleInboundHandler2. Each handler is built from the agent URL, security flag, device port,
 * token and serial given at construction. run() binds and blocks until the bind completes; close()
 * then closes the listening channel and waits for it, and close() before run() does nothing. All
 * instances share one static event loop group, which close() leaves running.
 */
package daemon.android;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run a TCP proxy that forwards connections on a local port to the device agent.
 *
 * A localhost:port to a host:port pair forwarder implementation
 */

public class SimpleForwarder {
    private static Logger _log = LoggerFactory.getLogger(SimpleForwarder.class);
    /**
     * Shared by every forwarder and not shut down here, so its threads outlive individual
     * forwarders.
     */
    private static final NioEventLoopGroup SERVER_EVENT_LOOP_GROUP = new NioEventLoopGroup();

    /**
     * Set to construction time; nothing in this class updates it.
     */
    private AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());
    private ServerBootstrap bootstrap;
    private Channel mServerChannel;
    private final String mTunnelName;
    private final SocketAddress mLocalAddress;

    private boolean secured;

    // To be the parameters required when building the channel
    private final int onDevicePort;
    private final String agentUrl;
    private final String token;
    private final String serialNumber;

    private ChannelFuture boundFuture;

    public SimpleForwarder(String tunnelName, int localPort, String agentUrl, int onDevicePort, boolean secured, String token, String serialNumber) {
        mTunnelName = tunnelName;
        // Bound to the loopback address, so only connections from this host reach the forwarder.
        mLocalAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort);
        this.secured = secured;
        this.agentUrl = agentUrl;
        this.onDevicePort = onDevicePort;
        this.token = token;
        this.serialNumber = serialNumber;
    }


    public void run() {
        _log.info("Forwarding localhost:" + ((InetSocketAddress) mLocalAddress).getPort() + " to " + agentUrl + " ...");

        // Must build channels with inputs to SimpleInboundHandler2
        bootstrap = new ServerBootstrap().group(SERVER_EVENT_LOOP_GROUP).channel(NioServerSocketChannel.class);

        // This will be used upon connecting
        bootstrap.childHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                _log.trace("Setup a channel for a new connection to SimpleForwarder");
                // A new handler is made for each accepted connection, and all of them get the same
                // five settings.
                final SimpleInboundHandler2 simpleInHandler = new SimpleInboundHandler2(agentUrl, secured, onDevicePort, token, serialNumber);
                ch.pipeline().addLast("handler", simpleInHandler);
            }
        });

        int localPort = ((InetSocketAddress) mLocalAddress).getPort();
        _log.trace("Before forwarder bind on local port " + localPort);
        // The listener runs on the event loop when the bind completes, successfully or not, and
        // records the server channel.
        boundFuture = bootstrap.bind(mLocalAddress).addListener((ChannelFutureListener) future -> {
            mServerChannel = future.channel();
        });
        boundFuture.syncUninterruptibly(); // a port in use throws here, so the forward fails
        _log.trace("After forwarder bind");
    }


    public void close() {
        // bootstrap is set only by run(), so this skips forwarders that were never started.
        if (bootstrap != null) {
            try {
                // The bind future's channel is there at once, also when close() comes before the
                // bind has finished and set mServerChannel.
                final ChannelFuture channelFuture = boundFuture.channel().close().await();
                // await() waits without a timeout; a failed close is logged, not thrown.
                if (!channelFuture.isSuccess()) {
                    _log.error("error closing server channel", channelFuture.cause());
                }
            } catch (InterruptedException e) {
                _log.error("error closing server channel", e);
            }
        }
    }

    public boolean isSecured() {
        return secured;
    }

    public long getLastUsedTime() {
        return lastUsedTime.get();
    }

    @Override
    public String toString() {
        return "SimpleForwarder{" +
                "lastUsedTime=" + lastUsedTime +
                ", agentUrl='" + agentUrl + '\'' +
                '}';
    }

    public String getTunnelName() {
        return mTunnelName;
    }

    ChannelFuture getBoundFuture() {
        // Null until run() has started the bind.
        return boundFuture;
    }
}
