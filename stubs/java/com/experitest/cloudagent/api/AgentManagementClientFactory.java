// Stand-in replacement for the outside cloud-agent library: written from this project's callers.
package com.experitest.cloudagent.api;

import java.nio.ByteBuffer;

public class AgentManagementClientFactory {

    private AgentManagementClientFactory() {
    }

    /**
     * The header written first on a forwarded connection, telling the agent which inner port to
     * connect to: the port as a 4-byte big-endian int.
     */
    public static byte[] composeForwarderTrigger(int remoteInnerPort) {
        return ByteBuffer.allocate(4).putInt(remoteInnerPort).array();
    }
}
