// Stand-in replacement for the outside cloud-agent library: written from this project's callers.
package com.experitest.cloudagent.api;

/** The agent's management service, served over Spring's HTTP invoker at &lt;agent url&gt;/remoting/AgentService. */
public interface AgentManagementService {

    /** Runs an adb-style request (args) against the device and returns its output. */
    String runAdbShell(long timeoutMs, String[] args);

    void prepareLldbServerSession(String udid);

    void prepareSymlinkForLLDB(String localPath, String pathOnAgent, String sessionId);
}
