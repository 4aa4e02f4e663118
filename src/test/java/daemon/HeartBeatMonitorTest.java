/*
 * Checks that HeartBeatMonitor drops an Android device from the process-wide ADBState once
 * heartbeats stop, and leaves other devices in place. The monitor helper registers devices and
 * links a piped object stream: the test thread writes heartbeat commands and the monitor reads
 * them on its own thread. The state is shared, so each test uses its own serials and removes them
 * in finally.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import daemon.android.ADBForwarderHandler;
import daemon.android.ADBState;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import altavio.RemoteDebuggingSessionWithToken;

/** The daemon ends an Android session whose tool has sent no heartbeat for 10 seconds. */
class HeartBeatMonitorTest {
    /**
     * This is the singleton's state, which the monitor also reads, so devices added here are the
     * ones it can release.
     */
    private static final ADBState STATE = ADBForwarderHandler.getInstance().getmState();

    /** Forwards the devices and monitors the last one's session; returns the tool's end of the stream. */
    private static ObjectOutputStream monitor(String... serials) throws Exception {
        for (String serial : serials) {
            STATE.addDevice(new RemoteDebuggingSessionWithToken("android", "127.0.0.1", 0, -1,
                    "http://127.0.0.1:1", serial, "token", false, "key"), null);
        }
        PipedOutputStream toDaemon = new PipedOutputStream();
        // The pipe holds 65536 bytes (1 << 16) instead of the 1024-byte default, so the heartbeat
        // objects the test writes fit without waiting on the reader.
        PipedInputStream in = new PipedInputStream(toDaemon, 1 << 16);
        ObjectOutputStream out = new ObjectOutputStream(toDaemon);
        // The ObjectOutputStream constructor writes the stream header, and the ObjectInputStream
        // built on the next line reads it on this same thread. Without the flush, that read would
        // wait for bytes still held in the buffer.
        out.flush();
        HeartBeatMonitor monitor = new HeartBeatMonitor(new Socket(), new ObjectInputStream(in), serials[serials.length - 1]);
        // Monitoring runs on a separate thread so the helper can return the stream and the test
        // can keep writing to it.
        new Thread(() -> monitor.startMonitoring("android")).start();
        return out;
    }

    /** The first heartbeat may come late: the device is kept while it connects. */
    @Test
    void heartbeatsKeepTheDeviceAndTenSilentSecondsReleaseIt() throws Exception {
        ObjectOutputStream out = monitor("hb-other", "hb-device");
        try {
            // Eleven seconds pass with no heartbeat at all, longer than the 10-second window, yet
            // the device must still be held.
            Thread.sleep(11000);
            assertNotNull(STATE.getDevice("hb-device"), "released before its first heartbeat");
            long last = 0;
            // About twelve heartbeats go out one second apart, spanning more than the window, so a
            // release here would mean heartbeats were ignored.
            for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; ) {
                out.writeObject(DaemonData.createHeartbeatCommand("", 0, "http://127.0.0.1:1", false, "hb-device",
                        "android", "token"));
                out.flush();
                last = System.currentTimeMillis();
                Thread.sleep(1000);
                assertNotNull(STATE.getDevice("hb-device"), "released while heartbeats came");
            }
            // Polls every 100 ms until the release, giving up 14 s after the last heartbeat so a
            // missing release fails instead of hanging.
            while (STATE.getDevice("hb-device") != null && System.currentTimeMillis() - last < 14000) {
                Thread.sleep(100);
            }
            long silence = System.currentTimeMillis() - last;
            assertNull(STATE.getDevice("hb-device"), "still held after " + silence + " ms without a heartbeat");
            assertTrue(silence > 10000, "released after " + silence + " ms");
            assertNotNull(STATE.getDevice("hb-other"), "only the silent session ends");
        } finally {
            out.close();
            STATE.removeDevice("hb-other");
            STATE.removeDevice("hb-device");
        }
    }

    @Test
    void aToolGoneBeforeItsFirstHeartbeatReleasesTheDevice() throws Exception {
        // Closing the tool's end at once gives the monitor end of stream before any heartbeat. The
        // 5-second limit is below the 10-second timeout, so the release must come from the closed
        // stream.
        monitor("hb-other2", "hb-gone").close();
        try {
            for (long end = System.currentTimeMillis() + 5000; STATE.getDevice("hb-gone") != null && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            assertNull(STATE.getDevice("hb-gone"));
        } finally {
            STATE.removeDevice("hb-other2");
            STATE.removeDevice("hb-gone");
        }
    }
}
