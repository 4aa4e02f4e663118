/*
 * Tests RIDDeviceStore with a handler that records each deviceStateChanged call as "state UDID" in
 * events, and with a store whose newHostChannel returns an EmbeddedChannel kept in listen. Devices
 * are attached through deviceAttached with plist properties from RIDDeviceTest.props, then looked
 * up by host and real id. The tests cover which devices are listed and announced under UDID and
 * host assignments, how detaching and unassigning affect tokens, hosts and the list, how virtual
 * ids map to devices, and that closing a host's channel detaches its devices.
 */
package daemon.ios.device;

import static daemon.ios.device.RIDDeviceTest.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.iosinfra.usbmux.UsbmuxProtocolMessage;

import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.RIDDeviceState;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import altavio.RemoteDebugSession;

/** The store's rules, with its hosts' usbmux channels replaced by channels that go nowhere. */
class RIDDeviceStoreTest {
    static final URI AGENT = URI.create("http://127.0.0.2:8090");
    static final URI LOCAL = URI.create("http://127.0.0.1/var/run/usbmuxd");
    /**
     * UDID_A is the serial A with a dash after its eighth character, as RIDDevice derives it; the
     * same holds for B.
     */
    static final String A = "00008030001A2D3E3C02802E", UDID_A = "00008030-001A2D3E3C02802E";
    static final String B = "00008101000A1B2C3D4E5F60", UDID_B = "00008101-000A1B2C3D4E5F60";

    final List<String> events = new ArrayList<>();
    /**
     * Every other override is empty, so the only effect the tests observe through the handler is
     * events.
     */
    final IosForwarderHandlerBase handler = new IosForwarderHandlerBase() {
        @Override
        protected void bind() {
        }

        @Override
        protected void startAccepting() {
        }

        @Override
        protected void close() {
        }

        @Override
        protected void addDeviceInfo(RemoteDebugSession s, AgentManagementService a) {
        }

        @Override
        public void deviceStateChanged(RIDDevice device, RIDDeviceState state) {
            events.add(state + " " + device.getUDID());
        }

        @Override
        public void setDeviceStore(RIDDeviceStore store) {
        }
    };
    /**
     * Holds the channel from the latest newHostChannel call; in the single-host test this is
     * AGENT's channel.
     */
    Channel listen;
    final RIDDeviceStore store = new RIDDeviceStore(handler) {
        @Override
        public Channel newHostChannel(URI hostURI, Consumer<UsbmuxProtocolMessage> messageHandler, String token) {
            return listen = new EmbeddedChannel();
        }
    };

    /**
     * The host must already be registered by an assignment, since its entry is looked up before
     * the attach and again to return the device stored under realId.
     */
    RIDDevice attach(URI host, String serial, int realId) {
        store.deviceAttached(store.getRegisteredHosts().get(host), props(serial, realId));
        return store.getRegisteredHosts().get(host).deviceByRealID(realId);
    }

    @Test
    void onlyAssignedDevicesAreListedAndAnnounced() {
        // A UDID assignment registers its host as well, which lets attach find AGENT.
        int byUdid = store.assign(new RIDAssignmentByUDID(UDID_A, AGENT));
        store.addTokenForUdid(UDID_A, AGENT.getHost(), "t-a");
        store.addTokenForUdid(UDID_B, AGENT.getHost(), "t-b");
        RIDDevice a = attach(AGENT, A, 1);
        // b is stored under AGENT but is neither listed nor announced, because only UDID_A is
        // assigned so far.
        RIDDevice b = attach(AGENT, B, 2);
        assertEquals(Set.of(a), store.getCurrentDeviceList());
        assertEquals(List.of("Attached " + UDID_A), events);
        assertSame(a, store.findAttachedDeviceByUDID(UDID_A));
        assertNull(store.findAttachedDeviceByUDID(UDID_B));
        assertEquals(List.of(byUdid), store.findAssignmentsForUDID(UDID_A).stream().map(RIDAbstractAssignment::getAssignmentID).toList());

        // assigning the host as well lists b, and announces only the device that is new to the list
        int byHost = store.assign(new RIDAssignmentByHost(AGENT));
        assertEquals(Set.of(a, b), store.getCurrentDeviceList());
        assertEquals(List.of("Attached " + UDID_A, "Attached " + UDID_B), events);
        assertTrue(store.findAssignmentsForUDID(UDID_B).isEmpty());

        // losing one of two assignments of the host keeps the host and announces nothing
        store.unAssign(byHost);
        assertEquals(Set.of(a), store.getCurrentDeviceList());
        assertEquals(2, events.size());

        // a detached unassigned device keeps its token; an assigned one is announced and loses it
        store.deviceDetached(store.getRegisteredHosts().get(AGENT), 2);
        assertEquals("t-b", store.getTokenForUdid(UDID_B));
        store.deviceDetached(store.getRegisteredHosts().get(AGENT), 1);
        assertEquals("Detached " + UDID_A, events.get(2));
        assertNull(store.getTokenForUdid(UDID_A));
        assertTrue(store.getCurrentDeviceList().isEmpty());

        // the last assignment of a host drops the host with its devices
        RIDDevice again = attach(AGENT, A, 3);
        assertEquals(Set.of(again), store.getCurrentDeviceList());
        assertEquals("Attached " + UDID_A, events.get(3));
        // This was AGENT's last assignment, so the host, its devices and their virtual ids all
        // leave the store.
        store.unAssign(byUdid);
        assertTrue(store.getRegisteredHosts().isEmpty());
        assertTrue(store.getCurrentDeviceList().isEmpty());
        assertNull(store.findDeviceByVirtualID(again.getVirtualId()));
    }

    @Test
    void idsBelowTheFirstVirtualIdAreRealIdsOfLocalDevices() {
        store.assign(new RIDAssignmentByHost(AGENT));
        store.assign(new RIDAssignmentByHost(LOCAL));
        RIDDevice remote = attach(AGENT, A, 1);
        RIDDevice local = attach(LOCAL, B, 2);
        // Virtual ids are handed out in attach order across hosts, starting at INITIAL_VIRTUAL_ID.
        assertEquals(RIDDeviceStore.INITIAL_VIRTUAL_ID, remote.getVirtualId());
        assertEquals(RIDDeviceStore.INITIAL_VIRTUAL_ID + 1, local.getVirtualId());
        assertSame(remote, store.findDeviceByVirtualID(remote.getVirtualId()));
        assertSame(local, store.findDeviceByVirtualID(local.getVirtualId()));
        // Trace: 2 lies below INITIAL_VIRTUAL_ID and is the real id of local on LOCAL, so it
        // resolves; 1 is remote's real id, but remote sits on AGENT, so 1 resolves to nothing.
        assertSame(local, store.findDeviceByVirtualID(2));
        assertNull(store.findDeviceByVirtualID(1));
        // Only two virtual ids have been handed out so far, so the third is unknown.
        assertNull(store.findDeviceByVirtualID(RIDDeviceStore.INITIAL_VIRTUAL_ID + 2));

        // attached again, a device answers to its old and new virtual ids until it is detached
        RIDDevice remoteAgain = attach(AGENT, A, 1);
        assertSame(remote, store.findDeviceByVirtualID(remote.getVirtualId()));
        assertSame(remoteAgain, store.findDeviceByVirtualID(remoteAgain.getVirtualId()));
        store.deviceDetached(store.getRegisteredHosts().get(AGENT), 1);
        assertNull(store.findDeviceByVirtualID(remote.getVirtualId()));
        assertNull(store.findDeviceByVirtualID(remoteAgain.getVirtualId()));

        // listed again by its host, a known device keeps its virtual id
        store.updateHost(LOCAL, Set.of(props(B, 2)));
        assertSame(local, store.findDeviceByVirtualID(2));
    }

    @Test
    void aDroppedListenConnectionDetachesItsHostsDevices() {
        store.assign(new RIDAssignmentByHost(AGENT));
        attach(AGENT, A, 1);
        // Closing the host's channel must detach A exactly as deviceDetached would, announcing it
        // and clearing the list.
        listen.close();
        assertEquals(List.of("Attached " + UDID_A, "Detached " + UDID_A), events);
        assertTrue(store.getCurrentDeviceList().isEmpty());
    }
}
