/*
 * Starts kqueue Unix domain socket servers at fixed /tmp paths for LLDB RPC and TTY connections.
 * Each kind has its own event loop group, created at most once under a shared lock and reused on
 * later calls. Before binding, a leftover socket file is deleted and there is a one-second wait. A
 * shutdown hook deletes the file again, and after binding the file's mode is changed with chmod.
 */
package daemon.ios.forwarder.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.File;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SleepingBeauty;

public class LLDBConnectionsServer {

    public static final Logger log = LoggerFactory.getLogger(LLDBConnectionsServer.class);
    private static final Object workerGroupLock = new Object();
    public static final String RPC_SOCKET_PATH = "/tmp/RPC_CONN";
    public static final String TTY_SOCKET_PATH = "/tmp/TTY_CONN";
    private final static AtomicReference<EventLoopGroup> rpcWorkerGroup = new AtomicReference<>();
    private final static AtomicReference<EventLoopGroup> ttyWorkerGroup = new AtomicReference<>();

    /**
     * The same group is passed to group(), so it both accepts connections and serves them.
     */
    public static Channel newLldbConnection(ChannelHandler clientHandler, AtomicReference<EventLoopGroup> workerGroup, String socketPath) {
        synchronized (workerGroupLock) {
            if (null == workerGroup.get()) {
                workerGroup.set(new KQueueEventLoopGroup());
            }
        }
        // The existing socket file is deleted first so the bind can create a new one at the same
        // path.
        if (new File(socketPath).exists()) {
            tryToDeleteOldSocket(socketPath);
            SleepingBeauty.sleep(1000L);
        }
        SocketAddress bindAddress = new DomainSocketAddress(new File(socketPath));

        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(workerGroup.get())
                .channel(KQueueServerDomainSocketChannel.class);
        try {
            bootstrap.childHandler(clientHandler);
            // A hook is registered on every call, before the bind is attempted.
            java.lang.Runtime.getRuntime().addShutdownHook(new Thread(() -> tryToDeleteOldSocket(socketPath)));
            // sync blocks until the bind finishes and rethrows a failed bind.
            Channel c = bootstrap.bind(bindAddress).sync().channel();
            Runtime.getRuntime().exec("chmod 777 " + socketPath);
            return c;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while connecting to " + bindAddress, e);
        } catch (IOException e) {
            log.error("Bind to rpc thrown", e);
            return null;
        }
    }

    /**
     * Delete failures, including a missing file when the shutdown hook runs, are logged and not
     * rethrown.
     */
    private static void tryToDeleteOldSocket(String socketPath) {
        try {
            Files.delete(new File(socketPath).toPath());
        } catch (IOException e) {
            log.error("Cannot move socket path" + socketPath, e);
        }
    }

    public static Channel newRPCConnection(ChannelHandler clientHandler) {
        // Uses the RPC event loop group and RPC_SOCKET_PATH.
        return newLldbConnection(clientHandler, rpcWorkerGroup, RPC_SOCKET_PATH);
    }

    public static Channel newTTYConnection(ChannelHandler clientHandler) {
        // Uses the TTY event loop group and TTY_SOCKET_PATH.
        return newLldbConnection(clientHandler, ttyWorkerGroup, TTY_SOCKET_PATH);
    }
}
