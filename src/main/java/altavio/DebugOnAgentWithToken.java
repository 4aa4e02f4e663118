/*
 * Runs one forwarding session for a single device. startDebug refuses to start while a session is
 * running, then builds a BaseForwarder to the session's host and forwarding port and runs it.
 * After that it starts a monitor thread that reports whether the forwarder is alive through the
 * isDebugging flag. The caller's thread and the monitor share both the flag and the forwarder
 * field. A failed first connection is thrown back as ConnectException, while other I/O failures
 * are logged and the forwarder is closed. stopDebug closes the current forwarder, which ends the
 * monitor's loop.
 */
package altavio;

import cli.PrintOuts;

import com.experitest.image.agent.InternalException;

import forwarder.BaseForwarder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SleepingBeauty;

public class DebugOnAgentWithToken {

    private static Logger logger = LoggerFactory.getLogger(DebugOnAgentWithToken.class);

    /**
     * The monitor sets this true once it sees the forwarder alive and sets it false when it exits.
     * isDebugging() reads it.
     */
    private AtomicBoolean isDebugging = new AtomicBoolean(false);
    /**
     * Stays null until the first startDebug. The monitor thread reads this field without taking a
     * lock.
     */
    private BaseForwarder forwarder = null;
    private final RemoteDebugSession remoteDebugSession;

    public DebugOnAgentWithToken(RemoteDebugSession remoteDebugSession) {
        this.remoteDebugSession = remoteDebugSession;
    }

    public void startDebug() throws ConnectException {
        // The flag only turns true once the monitor sees the forwarder alive, so a live forwarder
        // counts too.
        if (isDebugging.get() || (forwarder != null && forwarder.isAlive())) {
            logger.warn("the device: " + remoteDebugSession.getDeviceId() +  "already under debugging");
            // startDebug declares only ConnectException, so InternalException must be unchecked;
            // the caller gets it in place of a normal return.
            throw new InternalException(null, "the device: " + remoteDebugSession.getDeviceId() +  "already under debugging", "INTERNAL_ERROR" );
        }

        // Replaces only a forwarder that is no longer alive; stopDebug closes the newest one.
        forwarder = new BaseForwarder(null,
                new InetSocketAddress(remoteDebugSession.getHost(),
                        remoteDebugSession.getForwardingPort()),
                remoteDebugSession
        );

        startForwarding();

    }

    private void startForwarding() throws ConnectException {
        try {
            // Monitoring starts and the success message prints only if run returns without
            // throwing.
            forwarder.run();
            startMonitoring();
            PrintOuts.printConnectionSuccessMessage(remoteDebugSession.getDeviceId());
        } catch (ConnectException e) {
            logger.error("Failed to connect to RDB daemon", e);
            // The forwarder is closed before the rethrow so it is not left alive; otherwise the
            // next startDebug would fail its liveness check.
            forwarder.close();
            // If first time connection have failed, we will fail immediately
            throw e;
        } catch (IOException e) {
            // This failure is swallowed. startDebug then returns normally with no monitor and no
            // success message, and isDebugging stays false.
            logger.warn("Failed to start forwarding",e);
            forwarder.close();
        }
    }

    public void stopDebug() {
        try {
            if (forwarder != null)
                forwarder.close();
        } catch (Exception e) {
            logger.warn("remote debug failed to close forwarder" , e);
        }

    }

    private void startMonitoring() {
        Thread monitor = new Thread("ForwarderMonitor: " + remoteDebugSession.getDeviceId()) {
            @Override
            public void run() {
                try {
                    // initial wait until forwarder will be up and running
                    // 10 attempts * 100ms sleep ==> 1 second total
                    for (int i = 0; i < 10; i++) {
                        // Example: if the forwarder never comes up, ten checks with 100 ms sleeps
                        // take about 1 s. The main loop is then skipped, and the finally block
                        // leaves the flag false.
                        if (forwarder == null || !forwarder.isAlive()) {
                            // forwarder is not running
                            SleepingBeauty.sleep(100L);
                            continue;
                        }
                        // forwarder is running, go out of the loop
                        setIsDebugging(true);
                        break;
                    }
                    // main loop
                    while ((forwarder != null) && forwarder.isAlive()) {
                        // forwarder is running, keep waiting
                        SleepingBeauty.sleep(1000L);
                    }
                } finally {
                    // This runs however the thread ends, so the flag cannot stay true after the
                    // monitor is gone.
                    setIsDebugging(false);
                    logger.warn("ForwarderMonitor: " + remoteDebugSession.getDeviceId() + " exit");
                }
            }
        };
        monitor.start();
    }

    public String getFailureString() {
        return "Failed to start debugging on device with UDID: " + remoteDebugSession.getDeviceId()
        + " on Agent : " + remoteDebugSession.getAgentUrl();
    }

    public boolean isDebugging() {
        return isDebugging.get();
    }

    private void setIsDebugging(boolean isDebugging) {
        this.isDebugging.set(isDebugging);
    }

}
