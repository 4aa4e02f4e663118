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

    @Test
    void heartbeatsKeepTheDeviceAndTenSilentSecondsReleaseIt() throws Exception {
        ADBState state = ADBForwarderHandler.getInstance().getmState();
        for (String serial : new String[]{"hb-other", "hb-device"}) {
            state.addDevice(new RemoteDebuggingSessionWithToken("android", "127.0.0.1", 0, -1,
                    "http://127.0.0.1:1", serial, "token", false, "key"), null);
        }
        PipedOutputStream toDaemon = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(toDaemon, 1 << 16);
        ObjectOutputStream out = new ObjectOutputStream(toDaemon);
        out.flush();
        HeartBeatMonitor monitor = new HeartBeatMonitor(new Socket(), new ObjectInputStream(in));
        new Thread(() -> monitor.startMonitoring("android")).start();
        try {
            long last = 0;
            for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; ) {
                out.writeObject(DaemonData.createHeartbeatCommand("", 0, "http://127.0.0.1:1", false, "hb-device",
                        "android", "token"));
                out.flush();
                last = System.currentTimeMillis();
                Thread.sleep(1000);
                assertNotNull(state.getDevice("hb-device"), "released while heartbeats came");
            }
            while (state.getDevice("hb-device") != null && System.currentTimeMillis() - last < 14000) {
                Thread.sleep(100);
            }
            long silence = System.currentTimeMillis() - last;
            assertNull(state.getDevice("hb-device"), "still held after " + silence + " ms without a heartbeat");
            assertTrue(silence > 10000, "released after " + silence + " ms");
            assertNotNull(state.getDevice("hb-other"), "only the silent session ends");
        } finally {
            out.close();
            state.removeDevice("hb-other");
            state.removeDevice("hb-device");
        }
    }
}
