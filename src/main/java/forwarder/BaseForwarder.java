/*
 * Starts a forwarding session by giving it to an InterProcessForwarder built from the remote debug
 * session, instead of using the Netty listener inherited from Forwarder. run() logs the route,
 * then creates and binds that forwarder; close() and isAlive() act on the same instance. Before
 * run() has been called, close() does nothing and isAlive() returns false.
 */
package forwarder;

import daemon.ios.common.ForwardingServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;

public class BaseForwarder extends Forwarder {
    private static Logger _log = LoggerFactory.getLogger(BaseForwarder.class);

    public static final String USBMUXD_LOC = "/var/run/usbmuxd";
    public static final int ADB_SERVER_PORT = 5037;

    private ForwardingServer forwarder;
    private RemoteDebugSession remoteDebugSession;

    public BaseForwarder(final SocketAddress local, SocketAddress remote, RemoteDebugSession remoteDebugSession) {
        super(local, remote);
        this.remoteDebugSession = remoteDebugSession;
    }

    public void run() throws IOException {
        // localAddress may be null here, and then the local port is logged as an empty string.
        final String localPort = localAddress == null ? "" : String.valueOf(((InetSocketAddress) localAddress).getPort());
        _log.info("Forwarding *:" + localPort
                + " to " + ((InetSocketAddress) remoteAddress).getHostName() + ':' + ((InetSocketAddress) remoteAddress).getPort() + " ...");

        forwarder = new InterProcessForwarder(remoteDebugSession);
        // No local address is passed; the daemon gets the remote host plus the session's agent URL
        // and secured flag.
        forwarder.bind(null, remoteAddress, remoteDebugSession.getAgentUrl(), remoteDebugSession.isSecured());
    }

    public void close() {
        try {
            if (forwarder != null)
                forwarder.close();
        } catch (SocketException e) {
            _log.warn("Daemon was closed unexpected", e);
        } catch (IOException e) {
            _log.error("could not close forwarder properly", e);
        }
    }

    public boolean isAlive() {
        return forwarder != null && forwarder.isAlive();
    }


}
