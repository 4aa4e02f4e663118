package daemon;

import static daemon.RemoteDebuggingHttpCommandsHandlerTest.CLIENT;
import static daemon.RemoteDebuggingHttpCommandsHandlerTest.assertReply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Rig;

/** The commands of the cloud's web page, sent to the running daemon's HTTP (29186) and HTTPS (29187) ports. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaemonHttpCommandsTest {
    private static final String HTTP = "http://localhost:29186/";
    private static String cloud;
    private static Process standIn;

    @BeforeAll
    static void start() throws Exception {
        Rig.daemon();
        int port = Rig.freePort();
        // The cloud URL goes to start commands, and doubles as agentUrl in the pre-reserved case.
        cloud = "http://127.0.0.1:" + port;
        standIn = Rig.standIn(port, "-accesskey", "KEY", "-device", "android:emulator-5570", "-device", "android:emulator-5572",
                "-device", "android:emulator-5574", "-device", "android:emulator-5576", "-reservation", "120");
    }

    @AfterAll
    static void stop() {
        standIn.destroyForcibly();
    }

    private static HttpResponse<String> get(String... keysAndValues) throws Exception {
        return RemoteDebuggingHttpCommandsHandlerTest.get(CLIENT, HTTP, keysAndValues);
    }

    private static HttpResponse<String> startAndroid(String udid) throws Exception {
        return get("command", "start", "type", "android", "udid", udid, "url", cloud, "accessKey", "KEY");
    }

    private static String adb(String... args) throws Exception {
        // Only -P is given, so adb connects to the daemon's port on the local host.
        String[] cmd = new String[args.length + 3];
        cmd[0] = "adb";
        cmd[1] = "-P";
        cmd[2] = String.valueOf(Rig.ADB_PORT);
        System.arraycopy(args, 0, cmd, 3, args.length);
        return Rig.exec(20, cmd);
    }

    @Test
    void answersTestVersionAliveAndUnknownWords() throws Exception {
        assertReply(200, "Connection to website is now approved in your browser!", get("command", "test"));
        assertReply(200, Daemon.getVersion(), get("command", "get_version"));
        assertReply(200, "ALIVE", get("command", "is_alive"));
        // Any unknown command word gets 400 with Unknown Command.
        assertReply(400, "Unknown Command", get("command", "no_such_word"));
    }

    @Test
    void httpsPortServesTheInstallFoldersCertificate() throws Exception {
        // Trusts only the certificate in localhost.jks from the working folder, so a 200 shows the
        // HTTPS port serves that certificate. With a null password, the keystore loads without an
        // integrity check.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("localhost.jks")) {
            keyStore.load(in, null);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(tls).build();
        assertReply(200, "Connection to website is now approved in your browser!",
                RemoteDebuggingHttpCommandsHandlerTest.get(client, "https://localhost:29187/", "command", "test"));
    }

    /** start reserves the device and forwards it to the daemon's adb server until stop. */
    @Test
    void startHeartbeatCheckAndStopASession() throws Exception {
        String udid = "emulator-5570";
        // An empty 200 body means start was accepted, and the device then appears in adb devices.
        assertReply(200, "", startAndroid(udid));
        assertTrue(adb("devices").contains(udid + "\tdevice"));
        assertReply(200, "", get("command", "heartbeat", "udid", udid));
        assertReply(200, "", get("command", "check_if_device_running", "udid", udid));
        // A second start for the same udid is refused with 400 while its session runs.
        assertReply(400, "START command is invalid as remote debugging is already running", startAndroid(udid));
        assertReply(200, "", get("command", "stop", "udid", udid));
        // After stop, the check reports no session, and the device leaves adb's list.
        assertReply(400, "CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device " + udid,
                get("command", "check_if_device_running", "udid", udid));
        assertFalse(adb("devices").contains(udid));
    }

    /** The page reserved the device already: its agent and token are used as given. */
    @Test
    void startRemoteDebuggingForwardsWithTheGivenAgentAndToken() throws Exception {
        String udid = "emulator-5572";
        HttpResponse<String> reserved = CLIENT.send(HttpRequest.newBuilder(URI.create(cloud
                        + "/api/v1/remote-debug/reserve?client-os=linux&device=" + udid)).header("Authorization", "Bearer KEY")
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // The token sits at data.token in the JSON reply.
        String token = JsonParser.parseString(reserved.body()).getAsJsonObject().getAsJsonObject("data").get("token").getAsString();
        assertReply(200, "", get("command", "start_remote_debugging", "type", "android", "host", "127.0.0.1", "token", token,
                "port", cloud.substring(cloud.lastIndexOf(':') + 1), "udid", udid, "agentUrl", cloud, "isSecure", "false"));
        try {
            assertEquals("forwarded\n", adb("-s", udid, "shell", "echo", "forwarded"));
        } finally {
            // stop runs in finally so the device is released even if the adb check fails.
            assertReply(200, "", get("command", "stop", "udid", udid));
        }
    }

    /** In the user's own symbols folder, with versions of the test's own. */
    @Test
    void symbolCommandsCheckGenerateUploadAndDelete(@TempDir Path tmp) throws Exception {
        // Uses the daemon's own IOS_SYMBOLS_PATH. The version names end in -test so they cannot
        // match a real version folder.
        Path support = Files.createDirectories(Path.of(RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH));
        String dir = support.toString(), v1 = "16.4-test", v2 = "17.0-test";
        // check_symbols replies with JSON holding the path and whether that version exists.
        assertReply(200, "{\"path\":\"" + dir + "\",\"exists\":false}", get("command", "check_symbols", "path", dir, "version", v1));
        assertReply(200, "", get("command", "generate_symbols", "dest", dir, "version", v1, "xcodeVersion", "15.2"));
        // generate writes an Info.plist carrying the given xcodeVersion, plus a .finalized marker
        // file.
        assertTrue(Files.readString(support.resolve(v1 + "/Info.plist")).contains("<key>Version</key>\n\t<string>15.2</string>"));
        assertTrue(Files.exists(support.resolve(v1 + "/.finalized")));
        assertReply(200, "{\"path\":\"" + dir + "\",\"exists\":true}", get("command", "check_symbols", "path", dir, "version", v1));
        // Generating a version that already exists is refused with 400.
        assertReply(400, "GENERATE_IOS_SYMBOLS: symbols already exist at path:" + dir + " - didn't generate symbols",
                get("command", "generate_symbols", "dest", dir, "version", v1, "xcodeVersion", "15.2"));
        // upload copies version folders from src into dest; here a single folder holding one
        // Info.plist.
        Files.writeString(Files.createDirectories(tmp.resolve("src/" + v2)).resolve("Info.plist"), "plist");
        assertReply(200, "", get("command", "upload_symbols", "src", tmp.resolve("src").toString(), "dest", dir));
        assertEquals("plist", Files.readString(support.resolve(v2 + "/Info.plist")));
        // delete removes only the named version, so v2 stays.
        assertReply(200, "", get("command", "delete_symbols", "dir", dir, "version", v1));
        assertFalse(Files.exists(support.resolve(v1)));
        assertTrue(Files.exists(support.resolve(v2)));
        assertReply(200, "", get("command", "delete_symbols", "version", v2));
    }

    /** The monitor stops a session 20-30 s after its last heartbeat and keeps one that gets heartbeats. */
    @Test
    void sessionWithoutHeartbeatIsStoppedAfter20Seconds() throws Exception {
        // Two sessions start together, and only beating receives heartbeats, about once a second.
        String quiet = "emulator-5574", beating = "emulator-5576";
        long started = System.currentTimeMillis();
        assertReply(200, "", startAndroid(quiet));
        assertReply(200, "", startAndroid(beating));
        long stoppedAfter = 0;
        // The loop ends when quiet's check returns 400 or 40 s have passed.
        while (stoppedAfter == 0 && System.currentTimeMillis() - started < 40_000) {
            Thread.sleep(1000);
            assertReply(200, "", get("command", "heartbeat", "udid", beating));
            if (get("command", "check_if_device_running", "udid", quiet).statusCode() == 400) {
                stoppedAfter = System.currentTimeMillis() - started;
            }
        }
        // The 20 to 35 s window covers the monitor's 20-30 s plus the one-second polling.
        assertTrue(stoppedAfter >= 20_000 && stoppedAfter < 35_000, "stopped after " + stoppedAfter + " ms");
        String devices = adb("devices");
        assertTrue(devices.contains(beating + "\tdevice") && !devices.contains(quiet), devices);
        assertReply(200, "", get("command", "stop", "udid", beating));
    }

    /** Last: stop_rdb ends the daemon, which is started again for other test classes, with a blank and a padded vmoptions line. */
    @Test
    @Order(Integer.MAX_VALUE)
    void stopRdbEndsTheDaemon() throws Exception {
        // stop_rdb itself answers 200 before the daemon goes away.
        assertReply(200, "", get("command", "stop_rdb"));
        long end = System.currentTimeMillis() + 15_000;
        boolean alive = true;
        // Polls is_alive every 200 ms for up to 15 s; an IOException means the port has closed.
        while (alive && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            try {
                get("command", "is_alive");
            } catch (java.io.IOException e) {
                alive = false;
            }
        }
        Path vmOptions = Path.of("remoteDebugLauncher.vmoptions");
        String options = Files.readString(vmOptions);
        // Appends a blank line and a space-padded option, so the restart shows the launcher
        // accepts both. finally restores the file.
        Files.writeString(vmOptions, options + "\n  -Dfile.encoding=UTF-8  \n");
        try {
            Rig.daemon();
        } finally {
            Files.writeString(vmOptions, options);
        }
        // Checked only after the restart, so the daemon runs again for other classes even if it
        // had failed to stop.
        assertFalse(alive, "the daemon still answers");
        assertTrue(DaemonRunner.findIfProcessRunning(), "not started again");
    }
}
