package testsupport;

import cli.Cli;

import daemon.DaemonData;
import daemon.DaemonRunner;
import daemon.UserDebugConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;

/**
 * What the tests share: one app properties file for the tool and its daemon, the daemon started as
 * the tool starts it, the stand-in cloud as a process, and the output of what they run.
 * The daemon's adb server listens on ADB_PORT, and it stops a running adb server with a command.
 */
public final class Rig {
    /**
     * Kept apart from adb's default port 5037, so the kill-server at exit reaches only the
     * daemon's adb server.
     */
    public static final int ADB_PORT = 15037;
    /**
     * Set at class load, so the first use of Rig writes the file and sets both paths before the
     * tool or daemon reads them.
     */
    public static final File APP_PROPS = initAppProps();

    private Rig() {
    }

    private static File initAppProps() {
        try {
            File file = Files.createTempFile("rdb-test", ".properties").toFile();
            Files.writeString(file.toPath(), "DAEMON_ADB_SERVER_PORT=" + ADB_PORT + "\nRDB_KILL_ADB_WITH_COMMAND=true\n");
            // The tool reads the path from the system property and the daemon runner from its
            // setter, so both point at this one file.
            System.setProperty("appPropFilePath", file.getPath());
            DaemonRunner.setPropertiesFilePath(file.getPath());
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read and written only inside synchronized daemon(), so the exit hook is added once.
     */
    private static boolean stopAtExit;

    /**
     * Starts the daemon as a process the way the tool does, unless one answers; at exit it is
     * stopped, and so is the adb server it leaves on ADB_PORT.
     */
    public static synchronized void daemon() {
        // A daemon that is already running is reused, but it is still stopped at exit.
        if (!DaemonRunner.findIfProcessRunning()) {
            DaemonRunner.runDaemon();
        }
        if (!stopAtExit) {
            stopAtExit = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                DaemonRunner.killOldRDB();
                try {
                    // The daemon's adb server outlives it, so it is stopped separately; a failure
                    // here is ignored.
                    exec(10, "adb", "-P", String.valueOf(ADB_PORT), "kill-server");
                } catch (Exception e) {
                    // nothing left to stop
                }
            }));
        }
    }

    /** Sets the logger that Cli.main sets before Cli.runCli uses it. */
    public static void cliLogger() throws ReflectiveOperationException {
        // _log is a private static field, so it is set by reflection when the tests bypass
        // Cli.main.
        Field log = Cli.class.getDeclaredField("_log");
        log.setAccessible(true);
        log.set(null, LoggerFactory.getLogger(Cli.class));
    }

    /** The stand-in cloud on a free port, with the given options; wait until it listens. */
    public static Process standIn(int port, String... options) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
                "standin.StandInCloud", "-port", String.valueOf(port)));
        cmd.addAll(Arrays.asList(options));
        File log = File.createTempFile("standin", ".log");
        // stdout and stderr both go to one temp file, which standInLog can read while the process
        // runs.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        STAND_IN_LOGS.put(p, log);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
        waitForPort(port, 30);
        return p;
    }

    /**
     * Only processes started by standIn have an entry here; any other process has no log.
     */
    private static final Map<Process, File> STAND_IN_LOGS = new ConcurrentHashMap<>();

    /** What a stand-in cloud started by standIn has logged so far (its requests and the calls it served). */
    public static String standInLog(Process standIn) throws IOException {
        return Files.readString(STAND_IN_LOGS.get(standIn).toPath());
    }

    /**
     * A session as the tool holds it on the daemon's CLI socket, with the daemon side served in this JVM
     * (UserDebugConnection, as Daemon's CLI server runs it): the start message, then a heartbeat a second.
     * Closing the returned socket ends the session.
     */
    public static Socket daemonSession(DaemonData start) throws IOException {
        // The server socket only pairs the two ends; closing it leaves both connected sockets
        // open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket tool = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket daemon = server.accept();
            ObjectOutputStream out = new ObjectOutputStream(tool.getOutputStream());
            // The start message goes out first, before the daemon side begins reading, and waits
            // in the socket buffer.
            out.writeObject(start);
            out.flush();
            new Thread(() -> new UserDebugConnection(daemon).startRead(), "daemon session").start();
            new Thread(() -> {
                try {
                    while (!tool.isClosed()) {
                        // Each heartbeat repeats the start message's fields, with an empty first
                        // argument.
                        out.writeObject(DaemonData.createHeartbeatCommand("", start.getPort(), start.getAgentUrl(),
                                start.isSecured(), start.getId(), start.getDeviceType(), start.getToken()));
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    // the session was closed
                }
            }, "tool heartbeats").start();
            return tool;
        }
    }

    public static void waitForPort(int port, int seconds) throws InterruptedException {
        // Computed as a long, so a large number of seconds cannot overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // A successful connect means something listens; that probe connection is closed at
            // once.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("Nothing listens on port " + port);
    }

    public static int freePort() throws IOException {
        // The port is released on return, so the caller has to bind it itself.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs a program here and returns its output (stdout and stderr). */
    public static String exec(int timeoutSec, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // On timeout the program is killed, and whatever output it had produced is still returned.
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
    }

    public interface Action {
        void run() throws Exception;
    }

    /** What the action prints on standard output and standard error. */
    public static synchronized String output(Action action) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush, so everything printed is in the buffer before it is read.
        PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
