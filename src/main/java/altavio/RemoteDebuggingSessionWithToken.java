/*
 * Holds the connection details of one remote debug session: device, host, ports, agent URL,
 * reservation token, access key and optional app paths. Every field is final except the two
 * heartbeat fields, which setters change while the session lives. The nine-argument constructor
 * delegates to the full one. The getters only return what was stored.
 */
package altavio;

/**
 * A remote debug session on a reserved device, reached through the agent with the reservation
 * token. The heartbeat fields are read by a monitor thread.
 */
public class RemoteDebuggingSessionWithToken implements RemoteDebugSession {
    private final String deviceType;
    private final String host;
    private final int serverPort;
    private final int forwardingPort;
    private final String agentUrl;
    private final String deviceId;
    private final String token;
    private final boolean secured;
    private final String accessKey;
    private final String appSrc;
    private final String derivedData;
    /**
     * Starts at construction time, so a new session counts as fresh until its first heartbeat
     * arrives. Being volatile, a write through setLastHeartbeatTime is visible to a reading thread
     * without locking.
     */
    private volatile long lastHeartbeatTime = System.currentTimeMillis();
    /**
     * Starts false. Changed through setStopHeartbeatThread and read back through
     * shouldStopHeartbeatThread, with the same cross-thread visibility as lastHeartbeatTime.
     */
    private volatile boolean stopHeartbeatThread;

    public RemoteDebuggingSessionWithToken(String deviceType, String host, int serverPort, int forwardingPort,
                                           String agentUrl, String deviceId, String token, boolean secured,
                                           String accessKey) {
        // Sessions built without app details get null for both appSrc and derivedData.
        this(deviceType, host, serverPort, forwardingPort, agentUrl, deviceId, token, secured, accessKey, null, null);
    }

    public RemoteDebuggingSessionWithToken(String deviceType, String host, int serverPort, int forwardingPort,
                                           String agentUrl, String deviceId, String token, boolean secured,
                                           String accessKey, String appSrc, String appBinary) {
        this.deviceType = deviceType;
        this.host = host;
        this.serverPort = serverPort;
        this.forwardingPort = forwardingPort;
        this.agentUrl = agentUrl;
        this.deviceId = deviceId;
        this.token = token;
        this.secured = secured;
        this.accessKey = accessKey;
        this.appSrc = appSrc;
        // The appBinary argument is kept as derivedData, so getDerivedData returns the binary path
        // that was passed here.
        this.derivedData = appBinary;
    }

    @Override
    public void setLastHeartbeatTime(long lastHeartbeatTime) {
        this.lastHeartbeatTime = lastHeartbeatTime;
    }

    @Override
    public boolean shouldStopHeartbeatThread() {
        return stopHeartbeatThread;
    }

    @Override
    public boolean isSecured() {
        return secured;
    }

    @Override
    public void setStopHeartbeatThread(boolean stopHeartbeatThread) {
        this.stopHeartbeatThread = stopHeartbeatThread;
    }

    @Override
    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String getAgentUrl() {
        return agentUrl;
    }

    @Override
    public int getForwardingPort() {
        return forwardingPort;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getAppSrc() {
        return appSrc;
    }

    @Override
    public String getDerivedData() {
        return derivedData;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }
}
