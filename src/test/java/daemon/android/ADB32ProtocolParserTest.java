/*
 * Drives ADB32ProtocolParser with adb host requests, each framed with a four-hex-digit length,
 * parsed into a policy and executed against a fresh ADBState. The resulting TFMessages are either
 * replies for the client or requests addressed to a device. Forwarders are replaced so start binds
 * nothing and stop only records "serial port", which shows which forwards a rebind, kill or
 * host:kill ends. The last tests run ADBMuxInboundHandler on Netty EmbeddedChannels to check
 * buffer release and requests sent on a connection already bound by a tport request.
 */
package daemon.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static java.nio.charset.StandardCharsets.US_ASCII;

import com.experitest.cloudagent.api.AgentManagementService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import altavio.RemoteDebuggingSessionWithToken;
import utils.Utils;

/** The daemon's own answers to adb host requests, as ADBMuxInboundHandler gets them. */
class ADB32ProtocolParserTest {
    /**
     * Replies are OKAY or FAIL, then the text length in four hex digits, then the text. Here 0x19
     * is 25, the length of "device '(null)' not found".
     */
    private static final String NOT_FOUND = "FAIL0019device '(null)' not found";
    private static final String OFFLINE = fail("device unauthorized.\nThis adbd's $ADB_VENDOR_KEYS is not set; "
            + "try 'adb kill-server' if that seems wrong.\nOtherwise check for a confirmation dialog on your device.");

    /** The device's getprop answers, read for "adb devices -l" and for addressing by qualifier. */
    private static final AgentManagementService AGENT = new AgentManagementService() {
        // Answers getprop by its last argument, with the trailing newline a shell gives. Any other
        // property gives null from Map.get.
        public String runAdbShell(long timeoutMs, String[] args) {
            return Map.of("ro.product.name", "sdk_phone\n", "ro.product.model", "Pixel 5\n",
                    "ro.product.device", "generic\n").get(args[args.length - 1]);
        }

        public void prepareLldbServerSession(String udid) {
        }

        public void prepareSymlinkForLLDB(String localPath, String pathOnAgent, String sessionId) {
        }
    };

    private final ADB32ProtocolParser parser = new ADB32ProtocolParser(Utils.getAdbPath());
    /**
     * JUnit builds a new instance per test, so each test starts with an empty state and an empty
     * stopped list.
     */
    private final ADBState state = new ADBState();
    private final List<String> stopped = new ArrayList<>();
    /**
     * This holds the policy of the last request, so assertTransport can read its tport flag.
     */
    private ADB32ProtocolParser.ADB32Policy policy;

    @BeforeEach
    void forwardersThatOnlyRecordStop() {
        // Wrapped forwarders keep the device, local and remote end points, but start binds no
        // socket. stop appends e.g. "R58M 6000".
        state.setDoubleForwarderWrapper(df -> new DoubleForwarder(state.getDevice(df.getDeviceSerial()),
                df.getLocalEndPoint(), df.getRemoteEndPoint()) {
            public void start() {
            }

            public void stop() {
                stopped.add(getDeviceSerial() + " " + getLocalEndPoint().getValue());
            }
        });
    }

    private ARDevice add(String serial) {
        return add(state, serial);
    }

    private static ARDevice add(ADBState to, String serial) {
        // Every test device is online at Android port 5555 and uses AGENT for its getprop answers.
        return to.addDevice(new RemoteDebuggingSessionWithToken("android", "127.0.0.1", 0, 5555,
                "http://127.0.0.1:1", serial, "token", false, "key"), AGENT);
    }

    private static String fail(String text) {
        // For example, fail("listener not found") is "FAIL0012listener not found", since the text
        // has 18 characters, 0x12.
        return "FAIL" + String.format("%04x", text.length()) + text;
    }

    private static String okay(String text) {
        return "OKAY" + String.format("%04x", text.length()) + text;
    }

    /** The one reply to a request, framed as the adb client sends it. */
    private TFMessage send(String request) {
        // Exactly one message is expected; a second one fails the assertion.
        Iterator<TFMessage> it = start(request);
        TFMessage m = it.next();
        assertFalse(it.hasNext(), request);
        return m;
    }

    private Iterator<TFMessage> start(String request) {
        // The request is framed as the adb client does: "host:features" has 13 characters, giving
        // "000dhost:features".
        String raw = String.format("%04x%s", request.length(), request);
        policy = parser.parse(raw);
        return policy.execute(raw, state);
    }

    private String reply(String request) {
        TFMessage m = send(request);
        // An empty target marks a reply for the client rather than a message for a device.
        assertTrue(m.isEmptyTarget(), request);
        return new String(m.getMessge());
    }

    private String forwards() {
        return reply("host:list-forward");
    }

    private static void assertInEitherOrder(String reply, String line1, String line2) {
        // The state gives no fixed device order, so either order of the two lines passes.
        assertTrue(reply.equals(okay(line1 + line2)) || reply.equals(okay(line2 + line1)), reply);
    }

    @Test
    void hostRequestsAnsweredByTheDaemon() {
        add("emulator-5554");
        add("R58M").setOffline();
        assertEquals("OKAY00040029", reply("host:version"));
        assertInEitherOrder(reply("host:devices"), "emulator-5554\tdevice\n", "R58M\toffline\n");
        // The -l listing writes the model "Pixel 5" as Pixel_5 and the getprop values without
        // their newline. The offline device gets no properties.
        assertInEitherOrder(reply("host:devices-l"),
                "emulator-5554       device product:sdk_phone model:Pixel_5 device:generic\n", "R58M       offline\n");
        String devices = reply("host:devices");
        TFMessage track = send("host:track-devices");
        // The first track-devices message is the current device list. The connection stays open
        // for later changes.
        assertEquals(devices, new String(track.getMessge()));
        assertFalse(track.closeConnection());

        assertEquals("OKAY0000", reply("host:features"));
        assertEquals("OKAY0000", reply("host:check-feature:shell_v2"));
        assertEquals("OKAY0007unknown", reply("host:get-devpath"));
        // A known but unsupported service gets a reason, while unknown requests get FAIL0000 with
        // an empty text.
        assertEquals(fail("unknown host service"), reply("host:emulator:5554"));
        assertEquals(fail("reverse forwarding not supported"), reply("reverse:forward:tcp:1;tcp:2"));
        assertEquals("FAIL0000", reply("host:connect:10.0.0.1:5555"));
        assertEquals("FAIL0000", reply("host:no-such-service"));
    }

    @Test
    void theMuxHandlerReleasesTheRequestItAnswers() {
        ByteBuf request = Unpooled.copiedBuffer("000dhost:features", US_ASCII);
        EmbeddedChannel client = new EmbeddedChannel(new ADBMuxInboundHandler(state, parser));
        client.writeInbound(request);
        assertEquals("OKAY0000", ((ByteBuf) client.readOutbound()).toString(US_ASCII));
        // A reference count of 0 shows the handler released the inbound buffer after answering it.
        assertEquals(0, request.refCnt());
    }

    @Test
    void serialAndStateOfOneDeviceOnly() {
        ARDevice d = add("emulator-5554");
        assertEquals(okay("emulator-5554"), reply("host:get-serialno"));
        assertEquals(okay("emulator-5554"), reply("host-usb:get-serialno"));
        assertEquals("OKAY0006device", reply("host:get-state"));
        // The model qualifier finds the device through the getprop answers of AGENT.
        assertEquals("OKAY0006device", reply("host-serial:model:Pixel_5:get-state"));
        assertEquals("OKAY0007unknown", reply("host-local:get-state"));
        assertEquals("OKAY0007unknown", reply("host-serial:nope:get-state"));
        assertEquals("OKAY0007unknown", reply("host-serial:nope:get-serialno"));
        d.setOffline();
        // With the only device offline, an unaddressed request gets unknown, but naming the serial
        // still works.
        assertEquals("OKAY0007unknown", reply("host:get-serialno"));
        assertEquals("OKAY0007unknown", reply("host:get-state"));
        assertEquals(okay("emulator-5554"), reply("host-serial:emulator-5554:get-serialno"));
        d.setOnline();
        add("R58M");
        // With two devices, an unaddressed request cannot choose one and gets unknown.
        assertEquals("OKAY0007unknown", reply("host:get-serialno"));
        assertEquals("OKAY0007unknown", reply("host:get-state"));
    }

    @Test
    void waitForDeviceHoldsTheConnectionUntilTheDeviceIsOnline() {
        Iterator<TFMessage> any = start("host:wait-for-any-device");
        Iterator<TFMessage> bySerial = start("host-serial:R58M:wait-for-any-device");
        // Each wait first answers OKAY at once, then holds the connection open.
        assertEquals("OKAY", new String(any.next().getMessge()));
        assertEquals("OKAY", new String(bySerial.next().getMessge()));
        assertTrue(any.hasNext());
        ARDevice d = add("emulator-5554");
        TFMessage last = any.next();
        assertEquals("OKAY", new String(last.getMessge()));
        assertTrue(last.closeConnection());
        assertFalse(any.hasNext());
        assertTrue(bySerial.hasNext(), "another device coming online ends no wait for R58M");
        // hasNext is true while the wait goes on, but isEmpty shows no message is queued yet.
        assertTrue(((TBlockingMessageIterator) bySerial).isEmpty());
        add("R58M");
        assertEquals("OKAY", new String(bySerial.next().getMessge()));
        assertFalse(bySerial.hasNext());

        state.removeDevice("R58M");
        d.setOffline();
        // The only device is offline, so the usb wait gets just its first OKAY.
        assertEquals("OKAY", new String(start("host-usb:wait-for-usb-device").next().getMessge()));
        d.setOnline();
        // When a matching device is already online, both OKAYs come at once as one reply.
        assertEquals("OKAYOKAY", reply("host:wait-for-any-device"));
        assertEquals("OKAYOKAY", reply("host-serial:emulator-5554:wait-for-any-device"));
        assertEquals("OKAYOKAY", reply("host-local:wait-for-local-device"));
        add("R58M");
        // With two devices, the first OKAY is followed by a failure instead of the second OKAY.
        assertEquals("OKAY" + fail("more than one device/emulator"), reply("host:wait-for-any-device"));
        assertEquals("OKAY" + fail("more than one device"), reply("host-usb:wait-for-usb-device"));
    }

    @Test
    void aDeviceComingOnlineJustBeforeTheWaitListensEndsIt() {
        ADBState racing = new ADBState() {
            @Override
            public void addListener(ADBStateChange listener) {
                add(this, "R58M"); // online after the wait looked, before it listens
                super.addListener(listener);
            }
        };
        for (String request : new String[] {"host:wait-for-any-device", "host-serial:R58M:wait-for-any-device"}) {
            // R58M is removed so each wait starts without it, and the override adds it back in the
            // gap between the check and the listener.
            racing.removeDevice("R58M");
            String raw = String.format("%04x%s", request.length(), request);
            Iterator<TFMessage> it = parser.parse(raw).execute(raw, racing);
            assertEquals("OKAY", new String(it.next().getMessge()), request);
            TFMessage last = it.next();
            assertTrue(last != null && last.closeConnection(), request);
        }
    }

    /** The reply is the request to pass on to the device's adb, addressed to it by serial. */
    private void assertTransport(String request, String serial, String passedOn, boolean tport) {
        TFMessage m = send(request);
        assertEquals(serial, m.getDeviceSerial(), request);
        // The request passed on is reframed with its own length prefix.
        assertEquals(String.format("%04x%s", passedOn.length(), passedOn), new String(m.getMessge()), request);
        assertFalse(m.closeConnection());
        // This shows whether the client asked through tport rather than transport.
        assertEquals(tport, policy.isTport(), request);
    }

    private void assertTransportFails(String request, String reply) {
        TFMessage m = send(request);
        assertTrue(m.isEmptyTarget(), request);
        assertEquals(reply, new String(m.getMessge()), request);
        assertFalse(m.closeConnection(), request);
    }

    @Test
    void transportToTheDeviceOrWhyNot() {
        assertTransportFails("host:tport:any", NOT_FOUND);
        assertTransportFails("host:tport:usb", NOT_FOUND);
        ARDevice d = add("R58M");
        assertTransport("host:tport:serial:R58M", "R58M", "host:tport:serial:R58M", true);
        // any, usb and qualifier forms are all rewritten to address the device by its serial.
        assertTransport("host:tport:serial:model:Pixel_5", "R58M", "host:tport:serial:R58M", true);
        assertTransport("host:tport:any", "R58M", "host:tport:serial:R58M", true);
        assertTransport("host:tport:usb", "R58M", "host:tport:serial:R58M", true);
        assertTransport("host:transport:R58M", "R58M", "host:transport:R58M", false);
        assertTransport("host:transport-any", "R58M", "host:transport:R58M", false);
        assertTransport("host:transport-usb", "R58M", "host:transport:R58M", false);
        assertTransportFails("host:tport:local", "FAIL0000");
        assertTransportFails("host:tport:serial:nope", fail("device 'nope' not found"));

        d.setOffline();
        assertTransportFails("host:tport:any", OFFLINE);
        assertTransportFails("host:transport-usb", OFFLINE);
        assertTransportFails("host:transport:R58M", OFFLINE);
        // The failed request still records which device it targeted.
        assertEquals(d, policy.getTargetDevice());

        d.setOnline();
        add("emulator-5554");
        assertTransportFails("host:tport:any", fail("more than one device/emulator"));
        assertTransportFails("host:transport-usb", fail("more than one device/emulator"));
    }

    @Test
    void forwardAddRebindNoRebindListAndRemove() {
        add("R58M");
        // A new forward answers two OKAYs, then the local port as a length-prefixed string: 0004
        // followed by 6000.
        assertEquals("OKAYOKAY00046000", reply("host:forward:tcp:6000;tcp:7000"));
        assertEquals(okay("R58M tcp:6000 tcp:7000\n"), forwards());
        // The same forward again answers without the port and stops nothing.
        assertEquals("OKAYOKAY", reply("host:forward:tcp:6000;tcp:7000"));
        assertEquals(List.of(), stopped);
        // Rebinding 6000 to another remote stops the old forwarder.
        assertEquals("OKAYOKAY", reply("host:forward:tcp:6000;tcp:7001"));
        assertEquals(List.of("R58M 6000"), stopped);
        assertEquals(okay("R58M tcp:6000 tcp:7001\n"), forwards());

        assertEquals(fail("cannot rebind existing socket"), reply("host:forward:norebind:tcp:6000;tcp:7002"));
        assertEquals("OKAYOKAY00046001", reply("host:forward:norebind:tcp:6001;tcp:7003"));
        // An explicit serial works with norebind, and the remote end may be a localabstract name.
        assertEquals("OKAYOKAY00046002", reply("host-serial:R58M:forward:norebind:tcp:6002;localabstract:x"));
        String list = forwards();
        assertTrue(list.contains("R58M tcp:6001 tcp:7003\n") && list.contains("R58M tcp:6002 localabstract:x\n")
                && list.contains("R58M tcp:6000 tcp:7001\n"), list);

        assertEquals("OKAYOKAY", reply("host:killforward:tcp:6001"));
        assertEquals(fail("listener not found"), reply("host:killforward:tcp:6001"));
        assertEquals("OKAYOKAY", reply("host-usb:killforward:tcp:6002"));
        // host-local finds no device, so forward 6000 stays.
        assertEquals(fail("no devices found"), reply("host-local:killforward:tcp:6000"));
        assertEquals(List.of("R58M 6000", "R58M 6001", "R58M 6002"), stopped);
        assertEquals(okay("R58M tcp:6000 tcp:7001\n"), forwards());
        assertEquals("OKAYOKAY", reply("host:killforward-all"));
        assertEquals("OKAY0000", forwards());

        reply("host-usb:forward:tcp:6003;tcp:7000");
        // host:kill answers a bare OKAY, ends every forward and stops its forwarder.
        assertEquals("OKAY", reply("host:kill"));
        assertEquals("OKAY0000", forwards());
        assertEquals("R58M 6003", stopped.get(stopped.size() - 1));
    }

    @Test
    void forwardFromAPortInUseFails() throws IOException {
        // Without the wrapper, real forwarders are used, so binding a port already taken fails
        // with "internal error" (0x0e, 14 characters).
        state.setDoubleForwarderWrapper(null);
        add("R58M");
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals("FAIL000einternal error", reply("host:forward:tcp:" + taken.getLocalPort() + ";tcp:7000"));
        }
        assertEquals("OKAY0000", forwards());
    }

    @Test
    void forwardGoesToTheAddressedDevice() {
        // With no device, the failure names device '(null)'.
        assertEquals(NOT_FOUND, reply("host:forward:tcp:6000;tcp:7000"));
        assertEquals(NOT_FOUND, reply("host:killforward:tcp:6000"));
        add("R58M");
        add("emulator-5554");
        assertEquals(fail("more than one device"), reply("host:forward:tcp:6000;tcp:7000"));
        assertEquals(fail("more than one device"), reply("host:killforward:tcp:6000"));
        assertEquals(fail("no devices found"), reply("host-local:forward:tcp:6000;tcp:7000"));
        assertEquals(fail("device 'nope' not found"), reply("host-serial:nope:forward:tcp:6000;tcp:7000"));
        assertEquals(fail("device 'nope' not found"), reply("host-serial:nope:killforward:tcp:6000"));
        assertEquals("OKAYOKAY00046000", reply("host-serial:R58M:forward:tcp:6000;tcp:7000"));

        // adb 1.0.41 binds the connection with "host:tport:serial:<serial>" first, then sends the
        // forward request on it: the daemon answers it itself, for that device.
        assertEquals(fail("listener not found"), afterTport("emulator-5554", "host:killforward:tcp:6000"));
        // Forwarding 6000 for the emulator rebinds it from R58M and stops R58M's forwarder.
        assertEquals("OKAYOKAY", afterTport("emulator-5554", "host:forward:tcp:6000;tcp:7005"));
        assertEquals(List.of("R58M 6000"), stopped);
        assertEquals(fail("cannot rebind existing socket"), afterTport("R58M", "host:forward:norebind:tcp:6000;tcp:7006"));
        assertEquals("OKAYOKAY00046001", afterTport("R58M", "host:forward:norebind:tcp:6001;tcp:7006"));
        assertInEitherOrder(forwards(), "emulator-5554 tcp:6000 tcp:7005\n", "R58M tcp:6001 tcp:7006\n");
        // killforward-all on R58M's connection leaves no forward listed, including the emulator's.
        assertEquals("OKAYOKAY", afterTport("R58M", "host:killforward-all"));
        assertEquals("OKAY0000", forwards());
        // A request that is not for the host goes on to the device.
        assertEquals("passed on: 000dshell:echo hi", afterTport("R58M", "shell:echo hi"));
    }

    /** The reply to a request on a connection bound to the device by a tport request first. */
    private String afterTport(String serial, String request) {
        // This channel takes the place of the device connection and collects whatever is sent to
        // the device.
        EmbeddedChannel remote = new EmbeddedChannel();
        EmbeddedChannel client = new EmbeddedChannel(new ADBFrameDecoderHandler(), new ADBMuxInboundHandler(state, parser) {
            @Override
            SimpleInboundHandler2 createSimpleInHandler(ARDevice device, String agentUrl, int port) {
                // The override returns a handler whose outbound channel is the remote channel, so
                // nothing leaves the JVM.
                return new SimpleInboundHandler2(agentUrl, false, port, device.getToken()) {
                    @Override
                    public Channel init(Channel inbound) {
                        setOutboundChannel(remote);
                        return remote;
                    }
                };
            }
        });
        String tport = "host:tport:serial:" + serial;
        client.writeInbound(Unpooled.copiedBuffer(String.format("%04x%s", tport.length(), tport), US_ASCII));
        // The tport request itself is passed on to the device unchanged.
        assertEquals(String.format("%04x%s", tport.length(), tport), ((ByteBuf) remote.readOutbound()).toString(US_ASCII));
        client.writeInbound(Unpooled.copiedBuffer(String.format("%04x%s", request.length(), request), US_ASCII));
        ByteBuf reply = client.readOutbound();
        // The remote channel's outbound messages are drained looking for a binary frame carrying a
        // passed-on request; otherwise the client's reply is returned.
        for (Object out = remote.readOutbound(); out != null; out = remote.readOutbound()) {
            if (out instanceof BinaryWebSocketFrame) { // else the empty buffer that closes it with the client
                return "passed on: " + ((BinaryWebSocketFrame) out).content().toString(US_ASCII);
            }
        }
        return reply.toString(US_ASCII);
    }
}
