/*
 * Runs daemon commands end to end against processes started through Rig: one on a free port that
 * answers device reservations for access key KEY, and the daemon. Each test starts that process,
 * reserves the device to get the session URL and token, then sends a command. One sends
 * FETCH_IOS_SYMBOLS over the inter-process socket and reads plain-text progress lines back. The
 * other starts an iOS session with remoteLLDB set and checks the resulting uploads, symlinks, hook
 * config and installer log.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.experitest.commons.os.OsType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebuggingRequests;
import altavio.RemoteDebuggingResponse;
import testsupport.Rig;

class UserDebugConnectionTest {

    private static RemoteDebuggingResponse reserve(int port, String udid) {
        return RemoteDebuggingRequests.reserveDevice(URI.create("http://127.0.0.2:" + port), udid, OsType.current(), "KEY");
    }

    /** FETCH_IOS_SYMBOLS to the daemon process's CLI socket, as FetchIOSSymbolsCommand sends it on a Mac. */
    @Test
    void fetchIosSymbolsDownloadsAndUnzipsTheDevicesSymbols() throws Exception {
        String udid = "00008030-001A2D3E3C02802E";
        // The folder is named after the version and build; that name also names the zip and the
        // unzipped folder checked below.
        Path symbols = Files.createDirectories(Files.createTempDirectory("agent").resolve("17.0 (21A329)"));
        // 3 << 20 is 3145728 bytes, which is why the first line reports 3[MB]. Seed 7 makes the
        // content repeatable, and random bytes barely compress.
        byte[] library = new byte[3 << 20];
        new Random(7).nextBytes(library);
        Files.write(Files.createDirectories(symbols.resolve("Symbols/usr/lib")).resolve("libobjc.A.dylib"), library);
        int port = Rig.freePort();
        // -symbols pairs the device with the folder whose contents the daemon downloads as a zip.
        Rig.standIn(port, "-accesskey", "KEY", "-device", "ios:" + udid, "-symbols", udid + ":" + symbols, "-reservation", "60");
        Rig.daemon();
        RemoteDebuggingResponse reserved = reserve(port, udid);
        Path dest = Files.createTempDirectory("DeviceSupport");

        List<String> lines;
        try (Socket socket = new Socket("localhost", Daemon.INTER_PROCESS_PORT)) {
            // A 30-second read timeout makes a silent daemon fail the test rather than hang it.
            socket.setSoTimeout(30000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(DaemonData.FetchIosSymbolsCommand(null, -1, reserved.getUrl(), false, udid, "ios",
                    reserved.getToken(), dest.toString(), null));
            out.flush();
            // The command goes as one serialized object, but the replies are plain UTF-8 text
            // lines, read until the daemon closes the socket.
            lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).lines().toList();
        }
        assertTrue(lines.get(0).matches("Started to download 17\\.0 \\(21A329\\)\\.zip with size of 3\\[MB\\]"), lines.toString());
        // Every line between the first and the last must be a percentage with two decimals, using
        // either . or , as the separator.
        assertTrue(lines.subList(1, lines.size() - 1).stream().allMatch(Pattern.compile("Completed: \\d+[.,]\\d\\d%").asMatchPredicate()),
                lines.toString());
        assertTrue(lines.size() > 2, lines.toString());
        assertEquals("Completed: 100%", lines.get(lines.size() - 1));
        // The unzipped library must match byte for byte, and the next line checks the zip itself
        // was removed.
        assertArrayEquals(library, Files.readAllBytes(dest.resolve("17.0 (21A329)/Symbols/usr/lib/libobjc.A.dylib")));
        assertFalse(Files.exists(dest.resolve("17.0 (21A329).zip")));
    }

    /** Remote LLDB: an iOS session with app source and binary, served in this JVM as with -DremoteLLDB=true. */
    @Test
    void remoteLldbUploadsTheAppWritesTheHookConfigAndInstallsTheHook() throws Exception {
        String udid = "00008110-001C3D5E7F901A2B";
        Path home = Files.createTempDirectory("mac");
        Path derivedData = home.resolve("Library/Developer/Xcode/DerivedData");
        Path binary = derivedData.resolve("App-abc/Build/Products/Debug-iphoneos/App.app/App");
        // binary.getParent().resolve("App") is binary itself.
        Files.writeString(Files.createDirectories(binary.getParent()).resolve("App"), "binary");
        Files.writeString(Files.createDirectories(derivedData.resolve("ModuleCache.noindex/3T")).resolve("UIKit.pcm"), "module");
        Path src = Files.createDirectories(home.resolve("src/App"));
        Files.writeString(src.resolve("main.swift"), "print(1)");
        int port = Rig.freePort();
        // The process is kept so its log can be read after the session ends.
        Process cloud = Rig.standIn(port, "-accesskey", "KEY", "-device", "ios:" + udid, "-reservation", "60");
        RemoteDebuggingResponse reserved = reserve(port, udid);
        // A Logback ListAppender collects LldbHookInstaller messages. It must be started before it
        // records anything, and it is detached in finally.
        Logger installerLog = (Logger) LoggerFactory.getLogger(LldbHookInstaller.class);
        ListAppender<ILoggingEvent> installed = new ListAppender<>();
        installed.start();
        installerLog.addAppender(installed);
        // The daemon code in this JVM reads this property. It is cleared in finally so later tests
        // run without it.
        System.setProperty("remoteLLDB", "true");
        String progress;
        // the tool's side of the LLDB progress port
        try (ServerSocket tool = new ServerSocket(Daemon.INTER_PROCESS_PORT_LLDB_PROGRESS, 0, InetAddress.getByName(null));
             Socket session = Rig.daemonSession(DaemonData.createStartDebuggingCommand("127.0.0.2", port, reserved.getUrl(), false,
                     udid, "ios", reserved.getToken(), "KEY", src.toString(), binary.toString()))) {
            tool.setSoTimeout(30000);
            try (Socket progressSocket = tool.accept()) {
                progressSocket.setSoTimeout(30000);
                // Reads every byte the daemon writes after the object stream header, until it
                // closes the connection.
                progress = new String(new ObjectInputStream(progressSocket.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            System.clearProperty("remoteLLDB");
            installerLog.detachAppender(installed);
        }
        assertTrue(progress.startsWith("Preparing session, please wait until done"), progress);
        assertTrue(progress.endsWith("Finished Preparing session, please run app in xcode"), progress);

        String log = Rig.standInLog(cloud);
        // There is one "Stored upload" line per upload, in the order build products, app source,
        // module cache.
        List<String> stored = Pattern.compile("Stored upload of session LLDB-" + udid + " at (.*)").matcher(log).results()
                .map(m -> m.group(1)).toList();
        assertEquals(3, stored.size(), log);
        String products = stored.get(0), appCode = stored.get(1), modules = stored.get(2);
        assertTrue(new File(products, "App.app/App").isFile() && new File(appCode, "main.swift").isFile()
                && new File(modules, "3T/UIKit.pcm").isFile(), log);
        // The hook config lists the module cache, the products folder and the binary path, the
        // last one under the stored products.
        assertEquals(List.of("clang_modules_cache_path=" + modules, "build_products_path=" + products,
                "target_binary_path=" + products + "/App.app/App"), Files.readAllLines(Path.of("/tmp/lldb-hook.conf")));
        assertTrue(log.contains("AgentManagementService.prepareLldbServerSession[" + udid + "]"), log);
        List<String> symlinks = Pattern.compile("AgentManagementService\\.prepareSymlinkForLLDB\\[.*]").matcher(log).results()
                .map(m -> m.group()).toList();
        String session = ", LLDB-" + udid + "]";
        // Each symlink call pairs a local folder with its upload and the session LLDB-udid. The
        // products folder is Debug-iphoneos, the parent of App.app.
        assertEquals(List.of("AgentManagementService.prepareSymlinkForLLDB[" + derivedData.resolve("ModuleCache.noindex") + ", " + modules + session,
                "AgentManagementService.prepareSymlinkForLLDB[" + derivedData.resolve("App-abc/Build/Products/Debug-iphoneos") + ", " + products + session,
                "AgentManagementService.prepareSymlinkForLLDB[" + src + ", " + appCode + session), symlinks);
        // Exactly one install message must appear, naming ./bin/lldb-rpc-launcher/darwin/client
        // made absolute against the working directory, and the Xcode app.
        assertEquals(List.of("lldb hook stand-in: install the client of " + new File("./bin/lldb-rpc-launcher/darwin/client").getAbsolutePath()
                + " into the lldb of /Applications/Xcode.app"), installed.list.stream().map(ILoggingEvent::getFormattedMessage)
                .filter(m -> m.startsWith("lldb hook stand-in: install")).toList());
    }
}
