package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import testsupport.Rig;

class StartRDBSessionTest {
    private static final String UDID = "00008030-001A2D3E3C02802E";

    /** The tool as a process (its shutdown hook runs at exit), in a folder that does not start the daemon. */
    @Test
    void debugSafariClosesSafariOnTheAgentThenRefusesTheIosDeviceOffMacOS() throws Exception {
        int port = Rig.freePort();
        Process cloud = Rig.standIn(port, "-accesskey", "KEY", "-device", "ios:" + UDID, "-reservation", "60");
        File output = File.createTempFile("tool", ".out");
        // Uses the test JVM's classpath and a fresh temporary working folder, with stderr merged
        // into the output file.
        Process tool = new ProcessBuilder("java", "-DappPropFilePath=" + Rig.APP_PROPS, "-cp", System.getProperty("java.class.path"),
                "cli.Cli", "start-remote-debug", "--url", "http://127.0.0.2:" + port, "--serial-number", UDID,
                "--access-key", "KEY", "--debug-safari")
                .directory(Files.createTempDirectory("tool").toFile()).redirectErrorStream(true).redirectOutput(output).start();
        // The run is bounded at 30 s, and destroyForcibly ensures no tool process outlives the
        // test even after a timeout.
        boolean ended = tool.waitFor(30, TimeUnit.SECONDS);
        tool.destroyForcibly();
        String out = Files.readString(output.toPath());
        assertTrue(ended, out);
        assertTrue(out.contains("Please make sure device support folder exists under: "), out);
        // the macOS check ends the command, which performCommand logs, before any session starts
        assertEquals(0, tool.exitValue(), out);
        assertFalse(out.contains("Established Remote Debugging Connection"), out);
        // Each call is extracted as Name.method[args], in log order. Because . stops at line ends,
        // the greedy .* ends at the last ] on that line.
        List<String> calls = Pattern.compile("(CloudServerFacade|IosDevicesService)\\.\\w+\\[.*]").matcher(Rig.standInLog(cloud))
                .results().map(m -> m.group()).toList();
        // Two rounds, each opened by a token request. The first closes the web inspector and kills
        // the browser app. The second kills webinspectord and the browser app, then opens a new
        // web inspector connection.
        assertEquals(List.of("CloudServerFacade.getReservationAuthToken[" + UDID + "]",
                "IosDevicesService.webinspectorClose[" + UDID + "]",
                "IosDevicesService.killApplication[com.apple.mobilesafari, " + UDID + "]",
                "CloudServerFacade.getReservationAuthToken[" + UDID + "]",
                "IosDevicesService.killApplication[webinspectord, " + UDID + "]",
                "IosDevicesService.killApplication[com.apple.mobilesafari, " + UDID + "]",
                "IosDevicesService.createWebinspectorConnection[" + UDID + "]"), calls);
    }

    /** The tool reserves the device, the daemon serves a real adb client until the reservation ends, then lets the device go. */
    @Test
    void androidSessionTunnelsAdbUntilTheReservationEnds() throws Exception {
        String serial = "emulator-5580";
        int port = Rig.freePort();
        Rig.standIn(port, "-accesskey", "KEY", "-device", "android:" + serial, "-reservation", "5");
        Rig.cliLogger();
        Rig.daemon();
        String[] words = {"start-remote-debug", "--url", "http://127.0.0.1:" + port, "--serial-number", serial, "--access-key", "WRONG"};
        String failed = Rig.output(() -> assertEquals(0, Cli.runCli(words)));
        assertTrue(failed.contains("Failed to reserve device for debugging" + System.lineSeparator() + "The access key is not valid"), failed);

        // The same words are reused with the right key as the last element.
        words[words.length - 1] = "KEY";
        int[] code = {-1};
        // runCli blocks for the whole session, so it runs on its own thread. The code starts at -1
        // so an exit that never happened is not read as 0.
        FutureTask<String> tool = new FutureTask<>(() -> Rig.output(() -> code[0] = Cli.runCli(words)));
        new Thread(tool, "tool").start();
        // Listing the serial in state device shows the daemon is forwarding it.
        adbUntil(out -> out.contains(serial + "\tdevice"), "devices");
        assertEquals("through the daemon", adb("-s", serial, "shell", "echo", "through", "the", "daemon").trim());
        // Waits up to 60 s for the session to end with its reservation, then returns the tool's
        // output.
        String out = tool.get(60, TimeUnit.SECONDS);
        assertEquals(0, code[0], out);
        assertTrue(out.contains("Established Remote Debugging Connection with Device " + serial), out);
        assertTrue(out.contains("Session with the device has ended"), out);
        // without the tool's heartbeats the daemon removes the device
        adbUntil(devices -> devices.startsWith("List of devices attached") && !devices.contains(serial), "devices");
    }

    /** adb against the daemon's port; -H keeps it from starting an adb server of its own there. */
    private static String adb(String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        // -H and -P aim the client at the daemon's port; these five words go before the caller's
        // arguments.
        System.arraycopy(new String[] {"adb", "-H", "127.0.0.1", "-P", String.valueOf(Rig.ADB_PORT)}, 0, cmd, 0, 5);
        System.arraycopy(args, 0, cmd, 5, args.length);
        return Rig.exec(20, cmd);
    }

    private static void adbUntil(Predicate<String> done, String... args) throws Exception {
        String out = "";
        // Runs adb every 300 ms, with the sleep in the loop update, for up to 30 s. The last
        // output goes into the AssertionError.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (done.test(out = adb(args))) {
                return;
            }
        }
        throw new AssertionError("adb " + String.join(" ", args) + ": " + out);
    }
}
