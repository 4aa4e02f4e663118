/*
 * Launcher side that makes sure a daemon of the current version is running, talking to it through
 * Utils.sendRequestToDaemon with a command map. A running daemon of a different version is told to
 * stop and polled until it no longer answers. Then a new JVM is started on this classpath with
 * Daemon as the main class in process mode. StreamGobbler threads drain the child's output into
 * this logger while the launcher polls until the child answers or 30 seconds pass. The two static
 * paths set through the test hooks become system properties of the child when non-null.
 */
package daemon;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.SleepingBeauty;
import utils.Utils;

public class DaemonRunner {

    private static final Logger log = LoggerFactory.getLogger(DaemonRunner.class);

    private static String optionalPropertiesFilePath;
    private static String optionalLogbackProperties;
    public static final String COMMAND = "command";

    /**
     * True only if the reply is exactly "ALIVE". An IOException, such as when no daemon is
     * listening, counts as not running.
     */
    public static boolean findIfProcessRunning() {
        Map<String, String> map = new HashMap<>();
        map.put(COMMAND, RemoteDebuggingHttpCommandsHandler.Command.IS_ALIVE.name());
        String result;
        try {
            result = Utils.sendRequestToDaemon(map);
        } catch (IOException e) {
            return false;
        }
        return "ALIVE".equals(result);
    }

    /**
     * A transport failure and a null or empty reply both give "unknown", so callers never receive
     * null.
     */
    public static String getRDBVersion() {
        Map<String, String> map = new HashMap<>();
        map.put(COMMAND, RemoteDebuggingHttpCommandsHandler.Command.GET_VERSION.name());
        String result;
        try {
            result = Utils.sendRequestToDaemon(map);
        } catch (IOException e) {
            return "unknown";
        }
        if(result == null || result.isEmpty()) {
            return "unknown";
        }
        return result;
    }

    public static void killOldRDB() {
        Map<String, String> map = new HashMap<>();
        map.put(COMMAND, RemoteDebuggingHttpCommandsHandler.Command.STOP_RDB.name());
        try {
            log.trace("About to send 'stop RDB' command");
            Utils.sendRequestToDaemon(map);
        } catch (IOException e) {
            // ignored, the loop below checks whether the daemon stopped
        }
        log.trace("'stop RDB' command was sent - will wait for it to stop");
        long start = System.currentTimeMillis();
        // Polls once a second for up to 15 seconds and stops as soon as the daemon stops
        // answering. The final log reports the elapsed time in either case.
        long stop = System.currentTimeMillis() + Duration.ofSeconds(15).toMillis();
        while (System.currentTimeMillis() < stop) {
            if(!findIfProcessRunning()) {
                break;
            }
            log.debug("Waiting for rdb to stop");
            SleepingBeauty.sleep(1000);
        }
        log.debug("RDB seems to have stopped after {}ms", System.currentTimeMillis() - start);
    }

    private static boolean verifyLatestVersionRunning() {
        String runningVersion = getRDBVersion();
        // If this class's package has no implementation version, as when running outside a jar,
        // the comparison is always false. A running daemon is then always stopped and relaunched.
        if(runningVersion.equals(DaemonRunner.class.getPackage().getImplementationVersion())) {
            log.debug("RDB running with latest version: {}", runningVersion);
            return true;
        }
        log.debug("RDB version: {} not running with latest version: {}", runningVersion, DaemonRunner.class.getPackage().getImplementationVersion());
        return false;
    }

    /**
     * When no daemon answers, the version check is skipped and a new process is launched directly.
     */
    public static void runDaemon() {
        if (findIfProcessRunning()) {
            log.debug("Daemon is already running");
            if(verifyLatestVersionRunning()) {
                log.debug("Daemon is already running with latest version");
                return;
            } else {
                log.debug("Killing a running daemon with an older version");
                killOldRDB();
            }
        }
        log.debug("Start running RDB as process");
        runInDifferentProcess();
    }

    static class StreamGobbler implements Runnable {
        private InputStream inputStream;
        private Consumer<String> consumeInputLine;

        public StreamGobbler(InputStream inputStream, Consumer<String> consumeInputLine) {
            this.inputStream = inputStream;
            this.consumeInputLine = consumeInputLine;
        }

        @Override
        public void run() {
            // Draining the child's streams keeps the child from blocking once an unread pipe
            // buffer fills. The thread ends when the stream closes.
            new BufferedReader(new InputStreamReader(inputStream))
                    .lines()
                    .forEach(consumeInputLine);
        }
    }

    private static void runInDifferentProcess() {
        // The deadline is set before the command is built, so launch time counts toward the 30
        // seconds.
        long timeout = System.currentTimeMillis() + Duration.ofSeconds(30).toMillis();
        Process process = null;
        try {
            String[] commands = {"java"};
            // vmoptions lines are passed as separate arguments in file order, trimmed. Comment
            // lines and blank lines are dropped.
            commands = ArrayUtils.addAll(commands, loadVmOptions("remoteDebugLauncher.vmoptions").toArray(new String[0]));
            if(optionalPropertiesFilePath != null) {
                commands = ArrayUtils.addAll(commands, new String[] { "-DappPropFilePath=" + optionalPropertiesFilePath });
            }
            if(optionalLogbackProperties != null) {
                commands = ArrayUtils.addAll(commands, new String[] { "-Dlogback.configurationFile=" + optionalLogbackProperties });
            }
            // Boolean.getBoolean is true only when the named system property is "true", ignoring
            // case. suspend=y makes the child wait at startup, and server=n makes it connect out
            // to a debugger listening on port 5005.
            if(Boolean.getBoolean("rdb.attach.to.debugger") == true) {
                commands = ArrayUtils.addAll(commands, new String[] { "-agentlib:jdwp=transport=dt_socket,server=n,address=5005,suspend=y" });
            }
            // "RunType process" is read by Daemon.parseRunType, which then skips the forwarder.
            commands = ArrayUtils.addAll(commands, new String[] { "-cp", System.getProperty("java.class.path"), "daemon.Daemon", "RunType", "process"});
            process = Runtime.getRuntime().exec(commands);
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), log::error);
            new Thread(errorGobbler).start();
            StreamGobbler standardGobbler = new StreamGobbler(process.getInputStream(), log::debug);
            new Thread(standardGobbler).start();
            while(System.currentTimeMillis() < timeout) {
                if(findIfProcessRunning()) {
                    log.debug("Process is running, we can start running commands");
                    return;
                }
                // Checks every 5 seconds, so the 30-second window allows about six checks.
                SleepingBeauty.sleep(Duration.ofSeconds(5).toMillis());
            }
            // On timeout the child is left running, and the method returns after this warning.
            log.warn("Could not connect to Daemon after 30 seconds");
        } catch (Exception e) {
            log.error("Failed to start Daemon", e);
            // Any exception while launching or polling kills the child if it was started, then
            // ends the launcher JVM with status 0.
            if(process != null) {
                process.destroyForcibly();
            }
            System.exit(0);
        }
    }

    private static List<String> loadVmOptions(String fileName) {
        // The file name resolves against the working directory. A missing or unreadable file
        // yields an empty list, so the child starts without extra VM options.
        File vmOptionsFile = new File(fileName);
        if(!vmOptionsFile.exists()) {
            log.warn("Could not find file: {}, will not load vmoptions", fileName);
            return Collections.emptyList();
        }
        try {
            return Files.readAllLines(vmOptionsFile.toPath()).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("Failed to read vmoptions file", e);
            return Collections.emptyList();
        }
    }


    @VisibleForTesting
    public static void setPropertiesFilePath(String path) {
        optionalPropertiesFilePath = path;
    }

    @VisibleForTesting
    public static void setOptionalLogbackProperties(String path) {
        optionalLogbackProperties = path;
    }
}
