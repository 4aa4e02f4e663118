/*
 * Defines what a remote-debug session exposes: device identity and type, agent and server
 * addresses, forwarding port, access key, token, and a heartbeat time and stop flag.
 */
package altavio;

public interface RemoteDebugSession {

    void setLastHeartbeatTime(long lastHeartbeatTime);

    boolean shouldStopHeartbeatThread();

    boolean isSecured();

    void setStopHeartbeatThread(boolean stopHeartbeatThread);

    long getLastHeartbeatTime();

    String getDeviceId();

    String getDeviceType();

    String getAgentUrl();

    int getForwardingPort();

    String getToken();

    String getHost();

    String getAppSrc();

    String getDerivedData();

    String getAccessKey();

    int getServerPort();

}
