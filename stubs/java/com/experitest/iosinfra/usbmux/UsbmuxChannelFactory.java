// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.usbmux;

import com.experitest.iosinfra.channel.SocketChannelFactory;
import com.experitest.iosinfra.channel.traffic.NettyTrafficShapingParameters;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.kqueue.KQueueDomainSocketChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/** Unix-domain socket channels to and from usbmuxd (macOS, kqueue). */
public class UsbmuxChannelFactory {
    public static final UsbmuxChannelFactory INSTANCE = new UsbmuxChannelFactory();
    private static final Path USBMUXD = Paths.get("/var/run/usbmuxd");
    private static final Path USBMUXX = Paths.get("/var/run/usbmuxx");
    private EventLoopGroup group;

    private synchronized EventLoopGroup group() {
        if (group == null)
            group = new KQueueEventLoopGroup();
        return group;
    }

    /** Connects to the socket; the channel has the "codec" and "handler" placeholders and auto-read off. */
    public Channel newChannel(String unixSocketPath) {
        return new Bootstrap().group(group()).channel(KQueueDomainSocketChannel.class)
                .option(ChannelOption.AUTO_READ, false)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        SocketChannelFactory.addPlaceHolderPipelines(ch);
                    }
                })
                .connect(new DomainSocketAddress(unixSocketPath)).syncUninterruptibly().channel();
    }

    /** Moves the real usbmuxd socket to /var/run/usbmuxx and serves /var/run/usbmuxd in its place. */
    public Channel newServerChannel(ChannelHandler childHandler) {
        try {
            Files.move(USBMUXD, USBMUXX, StandardCopyOption.REPLACE_EXISTING);
            Channel channel = new ServerBootstrap().group(group()).channel(KQueueServerDomainSocketChannel.class)
                    .childHandler(childHandler)
                    .bind(new DomainSocketAddress(USBMUXD.toFile())).syncUninterruptibly().channel();
            Files.setPosixFilePermissions(USBMUXD, PosixFilePermissions.fromString("rw-rw-rw-"));
            return channel;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void addTrafficShaping(Channel channel, NettyTrafficShapingParameters parameters) {
        if (parameters != null)
            channel.pipeline().addFirst("trafficShaping", parameters.newHandler());
    }
}
