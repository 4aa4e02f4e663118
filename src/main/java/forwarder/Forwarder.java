/*
 * Listens on a local TCP port with Netty and, for each accepted client, opens a matching
 * connection to the remote address through a ForwarderInboundHandler. run() builds the bootstrap
 * and binds the server channel, and close() closes that channel and shuts down its event loop
 * group, so run() must come before close() does any work. lastUsedTime is one AtomicLong shared
 * with every handler, which stamps it on connect and on each read from the remote side; usable()
 * uses it to expire idle forwarders. A static scheduled task rereads the traffic-logging flag used
 * by OutboundHandler.
 */
package forwarder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.NamedThreadFactory;
import utils.Utils;

public class Forwarder {
    private static Logger _log = LoggerFactory.getLogger(Forwarder.class);

    /**
     * Volatile because the refresher thread writes it while Netty event-loop threads read it in
     * OutboundHandler.
     */
    public static volatile boolean logTraffic = Utils.readLogTraffic(false);
    private static final ScheduledExecutorService refreshLogTraffic = new ScheduledThreadPoolExecutor(1,
            new NamedThreadFactory("log-traffic-property-updater"));

    static {
        // Runs on the single named thread, first after 31 s and then 31 s after each run ends,
        // passing the current value to Utils.readLogTraffic.
        refreshLogTraffic.scheduleWithFixedDelay(() -> {
            logTraffic = Utils.readLogTraffic(logTraffic);
        }, 31, 31, TimeUnit.SECONDS);
    }

    protected final SocketAddress localAddress;
    protected final SocketAddress remoteAddress;
    private ServerBootstrap bootstrap;
    /**
     * Starts at construction time, so a new forwarder counts as recently used for its first hour
     * even if no client ever connects.
     */
    private AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());
    private NioEventLoopGroup bossEventLoopGroup;
    private Channel serverChannel;
    protected String name;
    public static final boolean isMac = false;
    /**
     * Passed to every ForwarderInboundHandler as the inner port, which it hands to
     * composeForwarderTrigger once the outbound connection is up.
     */
    private int mRemoteInnerTargetPort;

    public Forwarder(final SocketAddress local, final SocketAddress remote) {
        this.localAddress = local;
        this.remoteAddress = remote;
    }

    /**
     * Throws ClassCastException if the remote address is not an InetSocketAddress; the same cast
     * is used throughout this class.
     */
    public int getRemotePort() {
        return ((InetSocketAddress) remoteAddress).getPort();
    }


    public void run() throws IOException {
        _log.info("Forwarding *:" + ((InetSocketAddress) localAddress).getPort()
                + " to " + ((InetSocketAddress) remoteAddress).getHostName() + ':' + ((InetSocketAddress) remoteAddress).getPort() + " ...");

        // run() creates the event loop group that close() shuts down.
        this.bootstrap = new ServerBootstrap()
                .group(bossEventLoopGroup = new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class);

        bootstrap.childHandler(new ClientInitializer());
        // Binds on all interfaces at the local port, ignoring the host part of localAddress, and
        // waits for the bind so usable() sees whether the server channel listens.
        serverChannel = bootstrap.bind(new InetSocketAddress(((InetSocketAddress) localAddress).getPort())).awaitUninterruptibly().channel();
    }


    public void close() {
        // bootstrap is set only by run(), so calling close() before run() does nothing.
        if (bootstrap != null) {
            try {
                // await() blocks the caller until the server channel is closed and may throw
                // InterruptedException, which is logged rather than passed on.
                ChannelFuture channelFuture = serverChannel.close().await();
                if (!channelFuture.isSuccess()) {
                    _log.error("error closing server channel", channelFuture.cause());
                }
            } catch (InterruptedException e) {
                _log.error("error closing server channel", e);
            }
            // The group shutdown runs on a new thread, and getNow() returns at once instead of
            // waiting, so close() does not block on it.
            new Thread(() -> bossEventLoopGroup.shutdownGracefully().getNow()).start();
        }

    }

    public long getLastUsedTime() {
        return lastUsedTime.get();
    }

    public boolean usable() {
        // Usable means run() has bound the server channel and traffic was seen within the last hour
        // (3,600,000 ms).
        return bootstrap != null && serverChannel.isActive() && (System.currentTimeMillis() - getLastUsedTime()) < 1000 * 60 * 60; // 60 minutes
    }

    @Override
    public String toString() {
        // Prints the name, which is null unless a subclass sets it, and calls usable(), so the
        // text also shows whether the forwarder has expired.
        return new StringBuilder().append("Forwarder{").append(name).append(":")
                .append(localAddress == null ? "" : ((InetSocketAddress) localAddress).getPort()).append("-->").append(getRemotePort()).append(", ")
                .append(DateFormat.getDateTimeInstance().format(new Date(getLastUsedTime()))).append(",").append("usable = ").append(usable())
                .append("}").toString();
    }

    public String getName() {
        return name;
    }


    /**
     * Runs once for each accepted client connection and installs a new handler, so every client
     * gets its own outbound connection.
     */
    class ClientInitializer extends ChannelInitializer<Channel> {

        @Override
        protected void initChannel(final Channel incomingChannel) {
            _log.debug("Received incoming channel: with id " + incomingChannel.id().asLongText());
            // Reading stays off until ForwarderInboundHandler has an outbound connection and turns
            // it back on, so no client bytes are read with nowhere to send them.
            incomingChannel.config().setAutoRead(false);
            incomingChannel.pipeline().addLast("handler",
                    new ForwarderInboundHandler(((InetSocketAddress) remoteAddress).getHostName(),
                            ((InetSocketAddress) remoteAddress).getPort(), mRemoteInnerTargetPort, lastUsedTime));
        }
    }
}
