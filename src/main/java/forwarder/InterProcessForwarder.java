/*
 * Hands the forwarding work to a separate daemon process over a localhost TCP socket, sending
 * Java-serialized DaemonData commands. bind() connects to the daemon, starts a thread that listens
 * for one LLDB progress connection, sends a start or start-debugging command depending on whether
 * a token is present, and then starts a heartbeat thread that sends a heartbeat every second while
 * continueRunning is true. close() sends a stop command, clears the flag, waits one second,
 * interrupts both threads and closes both sockets. The object stream is shared by bind(), close()
 * and the heartbeat thread, and writes are serialized on its monitor. The static
 * validateDaemonStatus() probes the daemon separately and bounds the probe at five seconds.
 */
package forwarder;

import cli.DaemonIsNotRunningException;

import daemon.Daemon;
import daemon.DaemonData;
import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;

/**
 * Forwards all the traffic to the daemon. All communication is done via Java serialized objects through TCP.
 *
 */

public class InterProcessForwarder implements ForwardingServer {
    private static Logger _log = LoggerFactory.getLogger(InterProcessForwarder.class);

    private Socket socket;
    private ObjectOutputStream objectOutputStream;
    private Thread hbThread;
    private Thread lldbMonitorThread;
    private volatile ServerSocket lldbServerSocket;
    /**
     * False until bind() sets it; it gates both the heartbeat loop and isAlive().
     */
    private AtomicBoolean continueRunning = new AtomicBoolean();
    private String id;
    private String deviceType;
    private int agentPort;
    private String agentUrl;
    private final boolean isSecured;
    /**
     * A null token makes bind() send the basic start command; any other value selects the
     * debugging start command.
     */
    private String token;
    private String appSrc;
    private String appDerivedData;
    private String accessKey;

    /**
     * Copies every session value at construction, so later changes to the session do not reach the
     * commands this forwarder sends.
     */
    public InterProcessForwarder(RemoteDebugSession remoteDebugSession) {
        this.continueRunning.set(false);
        this.id = remoteDebugSession.getDeviceId();
        this.agentPort = remoteDebugSession.getForwardingPort();
        this.agentUrl = remoteDebugSession.getAgentUrl();
        this.deviceType = remoteDebugSession.getDeviceType();
        this.isSecured = remoteDebugSession.isSecured();
        this.token = remoteDebugSession.getToken();
        this.appDerivedData = remoteDebugSession.getDerivedData();
        this.appSrc = remoteDebugSession.getAppSrc();
        this.accessKey = remoteDebugSession.getAccessKey();
    }

    /**
     * Only the port and secured flag are set; id, token, URL and app fields stay null, so bind()
     * sends the basic start command.
     */
    public InterProcessForwarder(int port, boolean isSecured) {
        this.continueRunning.set(false);
        this.agentPort = port;
        this.isSecured = isSecured;
    }

    @Override
    public void close() throws IOException {
        // The stream is null when bind() never ran or failed before creating it, and then no stop
        // command is sent.
        if (objectOutputStream != null) {
            try {
                // Tells the daemon to stop before the local state is torn down; a failed write is
                // logged and the close continues. Writes share the stream's lock with the heartbeat
                // thread.
                DaemonData stop = DaemonData.createStopCommand("", agentPort, agentUrl, isSecured, id, deviceType, appSrc,appDerivedData);
                synchronized (objectOutputStream) {
                    objectOutputStream.writeObject(stop);
                    objectOutputStream.flush();
                }
            } catch (IOException e) {
                _log.warn("Failed to write a stop command to the daemon while closing the inter-process forwarder." + e);
            }
        }
        continueRunning.set(false);
        try {
            // The heartbeat loop sleeps 1000 ms between sends, so this pause gives it time to see
            // the cleared flag before it is interrupted.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (hbThread != null) {
            // If the heartbeat thread is sleeping, the interrupt raises InterruptedException
            // there, which closes the daemon socket and ends that thread with a RuntimeException.
            hbThread.interrupt();
        }
        if (lldbMonitorThread != null) {
            lldbMonitorThread.interrupt();
        }
        // accept() does not answer interrupts: closing the listener frees port 29189 for the next session.
        IOUtils.closeQuietly(lldbServerSocket);

        IOUtils.closeQuietly(socket);
    }

    @Override
    public synchronized void bind(SocketAddress local, SocketAddress remote, String urlPath, boolean isAgentSecured) throws IOException {
        // Throws IOException at once if nothing is listening on the daemon's inter-process port,
        // before any thread is started.
        socket = new Socket("localhost", Daemon.INTER_PROCESS_PORT);
        objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
        // The LLDB listener thread is started before the start command is sent to the daemon.
        startLLDBSocketServer();
        continueRunning.set(true);

        DaemonData start;
        // For example, a session with a token yields createStartDebuggingCommand carrying that
        // token, while a null token yields createStartCommand without it.
        if (token == null) {
            start = DaemonData.createStartCommand(((InetSocketAddress) remote).getHostName(), agentPort,
                    agentUrl, isSecured, id, deviceType, accessKey,appSrc,appDerivedData); //create basic forwarder
        } else {
            start = DaemonData.createStartDebuggingCommand(((InetSocketAddress) remote).getHostName(), agentPort,
                    agentUrl, isSecured, id, deviceType, token, accessKey, appSrc,appDerivedData); //create debug forwarder
        }
        objectOutputStream.writeObject(start);
        objectOutputStream.flush();

        hbThread = new Thread(() -> {
            try {
                while (continueRunning != null && continueRunning.get()) {
                    DaemonData hb = DaemonData.createHeartbeatCommand("", agentPort, agentUrl, isSecured, id, deviceType, token);
                    synchronized (objectOutputStream) {
                        objectOutputStream.writeObject(hb);
                        objectOutputStream.flush();
                    }
                    // Heartbeats go out about once per second, plus the time the write takes.
                    Thread.sleep(1000);
                }
            } catch (SocketException e) {
                _log.warn("Daemon was closed unexpectedly", e);
                closeSocketQuiety();
                // The RuntimeException only ends the heartbeat thread and goes to its
                // uncaught-exception handler; bind() has already returned, so its caller does not
                // see it.
                throw new RuntimeException("remote debugging daemon was closed unexpected", e);
            } catch (IOException | InterruptedException e) {
                _log.warn("Failed to bind to port", e);
                closeSocketQuiety();
                throw new RuntimeException(e);
            }
        });
        hbThread.start();
    }

    /**
     * Start a socket server to communicate and receive data that's comming from LLDB session.
     */
    public void startLLDBSocketServer() {
        lldbMonitorThread = new Thread(() -> {
            // InetAddress.getByName(null) is the loopback address, so only local processes can
            // connect; a backlog of 0 means the default, and storing the socket in the volatile
            // field lets close() close it from another thread.
            try (ServerSocket serverSocket = lldbServerSocket = new ServerSocket(Daemon.INTER_PROCESS_PORT_LLDB_PROGRESS, 0, InetAddress.getByName(null))) {
                // Accepts exactly one connection; after lldbMonitor returns, the
                // try-with-resources closes the listener.
                Socket lldbSocket = serverSocket.accept();
                lldbMonitor(lldbSocket);
            } catch (IOException e) {
                if (lldbServerSocket == null) { // else the listener was closed by close()
                    e.printStackTrace();
                }
            }
        });
        lldbMonitorThread.start();
    }

    /**
     * Polls every 10 seconds while isAlive() is true, reads whatever bytes are available at that
     * moment and prints them as text; any exception ends the loop with a warning.
     */
    public void lldbMonitor(Socket lldbSocket) {
        try (ObjectInputStream objectInputStream = new ObjectInputStream(lldbSocket.getInputStream())) {
            while (this.isAlive()) {
                Thread.sleep(10000);
                if (objectInputStream.available() > 0) {
                    byte[] readFromSocket = new byte[objectInputStream.available()];
                    objectInputStream.read(readFromSocket);
                    System.out.println(new String(readFromSocket));
                }
            }
        } catch (Exception e) {
            _log.warn("Daemon was closed unexpectedly could not monitor lldb session", e);
        }
    }

    @Override
    public boolean isAlive() {
        // Before bind(), continueRunning is false, so this returns false without touching the
        // socket.
        return continueRunning.get() && socket.isConnected() && !socket.isClosed();
    }

    private void closeSocketQuiety() {
        try {
            socket.close();
        } catch (IOException e1) {
            _log.warn("Failed to closeSocketQuiety", e1);
        }
    }

    /**
     * Sends a test command on a fresh connection and treats the daemon as running only if it
     * replies with a DaemonData whose port equals INTER_PROCESS_PORT and whose id is null; every
     * other outcome throws DaemonIsNotRunningException.
     */
    public static void validateDaemonStatus() {
        int timeout = 5;
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Callable<Void> actionCallable = () -> {
            DaemonData status = DaemonData.createTestCommand(null, Daemon.INTER_PROCESS_PORT, "", false, null, null);
            try (Socket socket = new Socket("localhost", Daemon.INTER_PROCESS_PORT);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream())) {
                objectOutputStream.writeObject(status);
                objectOutputStream.flush();
                DaemonData data = null;
                try (ObjectInputStream inputStream = new ObjectInputStream(socket.getInputStream())) {
                    // A ClassNotFoundException leaves data null, which the check below reports as
                    // the daemon not running.
                    data = (DaemonData) inputStream.readObject();
                } catch (ClassNotFoundException e1) {
                    _log.error("The class was not found during serialization");
                }
                if (data == null || data.getPort() != Daemon.INTER_PROCESS_PORT || data.getId() != null) {
                    throw new DaemonIsNotRunningException();
                }
            } catch (IOException e1) {
                throw new DaemonIsNotRunningException();
            }
            return null;
        };
        // The probe runs on the executor's single thread so that the caller can bound the wait
        // with a timeout.
        Future<Void> future = executor.submit(actionCallable);
        // The executor's thread ends once the probe does.
        executor.shutdown();
        try {
            // Waits 5 seconds. A timeout cancels the probe, and every failure is reported as
            // DaemonIsNotRunningException.
            future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new DaemonIsNotRunningException();
        } catch (InterruptedException | ExecutionException e) {
            throw new DaemonIsNotRunningException();
        }
    }

    /**
     * Set only by the session constructor; null when the port-only constructor was used.
     */
    public String getAppSrc() {
        return appSrc;
    }

    public String getAppDerivedData() {
        return appDerivedData;
    }
}
