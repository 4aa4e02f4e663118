package daemon.ios.forwarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.experitest.commons.os.OsType;

import daemon.DaemonData;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceStore;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.net.Socket;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import altavio.RemoteDebuggingRequests;
import altavio.RemoteDebuggingResponse;
import testsupport.Rig;

/** The daemon's iOS forwarding in this JVM (the daemon process skips only init(), the local usbmuxd takeover). */
class IosForwarderHandlerBaseTest {
    private static final String UDID = "00008101-000A1B2C3D4E5F60";

    static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 100 ms for up to ten seconds; when time runs out the assertion fails with
        // the text in what.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, what);
        }
    }

    @Test
    void theAgentsIosDeviceIsInTheStoreWhileTheSessionLasts() throws Exception {
        int port = Rig.freePort();
        Process cloud = Rig.standIn(port, "-accesskey", "KEY", "-device", "ios:" + UDID, "-reservation", "60");
        // The reservation supplies the agent URL and the token that the start command passes on.
        RemoteDebuggingResponse reserved = RemoteDebuggingRequests.reserveDevice(URI.create("http://127.0.0.2:" + port), UDID,
                OsType.current(), "KEY");
        RIDDeviceStore store = IosNettyForwarder.getInstance().deviceStore;
        Socket session = Rig.daemonSession(DaemonData.createStartDebuggingCommand("127.0.0.2", port, reserved.getUrl(), false,
                UDID, "ios", reserved.getToken(), "KEY", null, null));
        try {
            waitFor(() -> store.findAttachedDeviceByUDID(UDID) != null, "the device reaches the store");
            RIDDevice device = store.findAttachedDeviceByUDID(UDID);
            assertEquals(URI.create(reserved.getUrl()), device.getHostURI());
            assertEquals(device, store.findDeviceByVirtualID(device.getVirtualId()));
            assertEquals(reserved.getToken(), store.getTokenForUdid(UDID));
            assertTrue(Rig.standInLog(cloud).contains("usbmux: Listen"));
        } finally {
            session.close();
        }
        // Closing the socket only ends the session; the store is cleaned up afterwards, so the
        // test polls for all three conditions together.
        waitFor(() -> store.findAttachedDeviceByUDID(UDID) == null && store.findAssignmentsForUDID(UDID).isEmpty()
                && !store.getRegisteredHosts().containsKey(URI.create(reserved.getUrl())), "the stopped session leaves the store");
    }
}
