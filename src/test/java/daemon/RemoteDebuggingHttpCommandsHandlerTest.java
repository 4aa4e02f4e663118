/*
 * Exercises RemoteDebuggingHttpCommandsHandler through a JDK HttpServer bound to a free loopback
 * port, sending GET requests whose query string carries the command and its parameters. get builds
 * the URL-encoded query and assertReply checks status and body together. The tests cover query
 * parsing called directly, the 400 replies for missing or bad parameters, and the path checks of
 * the iOS symbol commands, run against temporary folders.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.StringJoiner;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The handler's rules, served by a server of this test (only replies that start no forwarding). */
class RemoteDebuggingHttpCommandsHandlerTest {
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and the URL below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler instance on the root context serves every request in this class.
        server.createContext("/", new RemoteDebuggingHttpCommandsHandler(false));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** GET url?k1=v1&k2=v2..., values URL-encoded. */
    static HttpResponse<String> get(HttpClient client, String url, String... keysAndValues) throws Exception {
        StringJoiner query = new StringJoiner("&");
        // Arguments are taken two at a time as key and value. Only values are encoded, so ("udid",
        // "José") becomes udid=Jos%C3%A9.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            query.add(keysAndValues[i] + "=" + URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return client.send(HttpRequest.newBuilder(URI.create(url + "?" + query)).timeout(Duration.ofSeconds(60)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static void assertReply(int status, String body, HttpResponse<String> reply) {
        // Comparing status and body as one string puts both into any failure message.
        assertEquals(status + " " + body, reply.statusCode() + " " + reply.body());
    }

    private static HttpResponse<String> get(String... keysAndValues) throws Exception {
        return get(CLIENT, url, keysAndValues);
    }

    @Test
    void queryParametersIgnoreTheNameCaseAreUrlDecodedAndNeedAValue() {
        RemoteDebuggingHttpCommandsHandler handler = new RemoteDebuggingHttpCommandsHandler(false);
        // Tracing udid, "a%20b+c" decodes to "a b c" because both %20 and + mean a space. Names
        // match whatever their case, and "empty=" and "bare" both give null, as a missing name
        // does.
        String query = "Command=start&UDID=a%20b+c&url=http%3A%2F%2Fh%3A1%2Fp%3Fx%3Dy&empty=&bare&type=android";
        assertEquals("start", handler.getQueryParameterValueIgnoreCase(query, "command"));
        assertEquals("a b c", handler.getQueryParameterValueIgnoreCase(query, "udid"));
        assertEquals("http://h:1/p?x=y", handler.getQueryParameterValueIgnoreCase(query, "URL"));
        assertEquals("android", handler.getQueryParameterValueIgnoreCase(query, "type"));
        assertNull(handler.getQueryParameterValueIgnoreCase(query, "empty"));
        assertNull(handler.getQueryParameterValueIgnoreCase(query, "bare"));
        assertNull(handler.getQueryParameterValueIgnoreCase(query, "accessKey"));
        assertNull(handler.getQueryParameterValueIgnoreCase(null, "udid"));
    }

    /** 400 for every reason text, in full UTF-8. */
    @Test
    void statusCodesAndErrorReplies() throws Exception {
        // A request with no command parameter at all is answered as an unknown command.
        assertReply(400, "Unknown Command", get("udid", "x"));
        assertReply(400, "Missing parameter in START command", get("command", "start", "type", "android", "udid", "d"));
        assertReply(400, "Unsupported device type in START command",
                get("command", "start", "type", "windows", "udid", "d", "url", "http://127.0.0.1:1"));
        // This is checked only off a Mac, where the handler refuses iOS outright.
        if (!SystemUtils.IS_OS_MAC) {
            assertReply(400, "iOS remote debugging is only supported on Mac machine",
                    get("command", "start", "type", "ios", "udid", "d", "url", "http://127.0.0.1:1"));
        }
        assertReply(400, "Invalid port parameter in START command", get("command", "start_rdb", "type", "android",
                "udid", "d", "agentUrl", "http://127.0.0.1:1", "port", "x"));
        assertReply(400, "Missing deviceId parameter in HEARTBEAT command", get("command", "heartbeat"));
        // The non-ASCII id is echoed in the reason. BodyHandlers.ofString decodes with the reply's
        // charset, or UTF-8 when none is named, so the é must survive the round trip.
        assertReply(400, "Invalid HEARTBEAT command: Remote debugging session has not started yet for device José",
                get("command", "heartbeat", "udid", "José"));
        assertReply(400, "Missing deviceId parameter in STOP command", get("command", "stop"));
        assertReply(400, "Invalid STOP command: No remote debugging session running for device d", get("command", "stop", "udid", "d"));
        assertReply(400, "Missing deviceId parameter in CHECK_IF_DEVICE_RUNNING command", get("command", "check_if_device_running"));
        assertReply(400, "CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device d",
                get("command", "check_if_device_running", "udid", "d"));
        assertReply(400, "Missing parameter in CHECK_IOS_SYMBOLS command", get("command", "check_symbols", "path", "/tmp"));
        assertReply(400, "Missing deviceId parameter in GENERATE_IOS_SYMBOLS command",
                get("command", "generate_symbols", "xcodeVersion", "15.2"));
        assertReply(400, "Missing parameter in DELETE_IOS_SYMBOLS command", get("command", "delete_symbols", "dir", "/tmp"));
        assertReply(400, "Missing parameter in COPY_IOS_SYMBOLS command", get("command", "upload_symbols", "dest", "/tmp"));
    }

    /** Symbols are written or deleted only inside a user's "~/Library/Developer/Xcode/iOS DeviceSupport", not in a copy elsewhere. */
    @Test
    void symbolCommandsRefusePathsOutsideTheDeviceSupportFolder(@TempDir Path tmp) throws Exception {
        // This folder has the same trailing names as the real one but sits under the temp
        // directory, not under the user's home.
        Path support = Files.createDirectories(tmp.resolve("Library/Developer/Xcode/iOS DeviceSupport"));
        Path outside = Files.createDirectories(tmp.resolve("outside/16.4"));
        Path src = Files.createDirectories(tmp.resolve("src/17.0"));
        Files.createDirectories(support.resolve("16.4"));
        // Deleting a version from that copy is refused, and the next line shows the folder is
        // still there.
        assertTrue(get("command", "delete_symbols", "dir", support.toString(), "version", "16.4").body().contains("delete path is not valid"));
        assertTrue(Files.isDirectory(support.resolve("16.4")));
        // Four ".." steps climb from iOS DeviceSupport past Xcode, Developer and Library back to
        // tmp. The error echoes the path unnormalized.
        String escape = support + "/../../../..";
        assertReply(400, "GENERATE_IOS_SYMBOLS : Destination path is not valid: " + escape,
                get("command", "generate_symbols", "dest", escape, "version", "16.4", "xcodeVersion", "15.2"));
        // The version "../../../../outside/16.4" resolves to tmp/outside/16.4. The delete is
        // refused, and the folder stays.
        String reply = get("command", "delete_symbols", "dir", support.toString(), "version", "../../../../outside/16.4").body();
        assertTrue(reply.endsWith("delete path is not valid: " + support + "/../../../../outside/16.4"), reply);
        assertTrue(Files.isDirectory(outside));
        // An upload whose destination lies outside is refused, and the empty listing shows nothing
        // was copied there.
        reply = get("command", "upload_symbols", "src", src.getParent().toString(), "dest", outside.toString()).body();
        assertTrue(reply.endsWith("Destination path is not valid: " + outside), reply);
        try (var files = Files.list(outside)) {
            assertEquals(0, files.count());
        }
    }

    /** A check at a given path looks for the finished folder of the device's arch. */
    @Test
    void checkSymbolsAtAPathNeedsTheFinalizedFolderOfTheArch(@TempDir Path tmp) throws Exception {
        // The folder name joins version and arch with a space, and the .finalized file inside it
        // is what makes it count as present.
        Files.createFile(Files.createDirectories(tmp.resolve("16.4 arm64e")).resolve(".finalized"));
        // 17.0 has a folder but no .finalized file, and no arch is sent, so the check reports
        // false.
        Files.createDirectories(tmp.resolve("17.0"));
        assertReply(200, "{\"path\":\"" + tmp + "\",\"exists\":true}", get("command", "check_symbols", "path", tmp.toString(),
                "version", "16.4", "arch", "arm64e"));
        assertReply(200, "{\"path\":\"" + tmp + "\",\"exists\":false}", get("command", "check_symbols", "path", tmp.toString(),
                "version", "17.0"));
    }
}
