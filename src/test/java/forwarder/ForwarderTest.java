/*
 * Runs a Forwarder from a free local port to a loopback server that stands in for the remote side.
 * It checks with plain sockets that the four-byte trigger arrives first, that data flows both
 * ways, and that closing the remote side ends the client's stream.
 */
package forwarder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** A client of the local port reaches the remote side through the forwarder, and back, until one side closes. */
class ForwarderTest {

    @Test
    void forwardsTheTriggerAndDataBothWays() throws Exception {
        int localPort;
        // Binding port 0 and closing the socket gives a port number that is free at that moment.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        try (ServerSocket remote = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            // Each blocking read and accept times out after five seconds, so a missing step fails
            // the test instead of hanging it.
            remote.setSoTimeout(5000);
            Forwarder forwarder = new Forwarder(new InetSocketAddress(localPort), remote.getLocalSocketAddress());
            forwarder.run();
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), localPort); Socket agent = remote.accept()) {
                client.setSoTimeout(5000);
                agent.setSoTimeout(5000);
                // The trigger for inner port 0 comes first, before the client sends anything.
                assertArrayEquals(new byte[] {0, 0, 0, 0}, agent.getInputStream().readNBytes(4));
                client.getOutputStream().write("ping".getBytes());
                assertEquals("ping", new String(agent.getInputStream().readNBytes(4)));
                agent.getOutputStream().write("pong".getBytes());
                assertEquals("pong", new String(client.getInputStream().readNBytes(4)));
                agent.close();
                // A read result of -1 means end of stream: closing the agent socket is passed on
                // as the end of the client's stream.
                assertEquals(-1, client.getInputStream().read());
            } finally {
                forwarder.close();
            }
        }
    }
}
