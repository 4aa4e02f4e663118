package daemon.ios.common;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Forwards a local endpoint to a device behind the agent.
 */
public interface ForwardingServer {

    void bind(SocketAddress local, SocketAddress remote, String urlPath, boolean agentSecured) throws IOException;

    boolean isAlive();

    void close() throws IOException;
}
