/*
 * Drives the CLI in-process through Cli.runCli after the logging setup Cli.main uses, and collects
 * each call's exit code, console output and root-logger events. The app properties file
 * Rig.APP_PROPS is state shared by all tests. Each test snapshots it before running and writes it
 * back afterwards, and standard input is reset too, so stored values and canned prompt answers
 * never leak between tests. The cases cover exit codes 0, -10, -11 and -100, the store,
 * credentials and clean data commands, and the daemon control commands.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.read.ListAppender;

import daemon.DaemonRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import testsupport.Rig;
import utils.Configuration;

/** The tool's own commands through Cli.runCli, set up as Cli.main sets it up, with Rig's app properties file. */
class CliTest {
    /**
     * Kept so restoreProps can put back the real standard input after a test replaces it.
     */
    private static final InputStream STDIN = System.in;
    /**
     * Snapshot of the properties file for restoreProps; readString throws if the file is missing,
     * so it must exist before each test.
     */
    private String savedProps;

    /**
     * One cli call's result. Each log entry is the event's formatted message, plus a space and the
     * exception's message when one was logged.
     */
    record Run(int code, String out, List<String> log) {
        /**
         * Substring match on any single line, so a message matches even inside a longer line.
         */
        boolean logged(String text) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    @BeforeAll
    static void setUpAsMain() throws Exception {
        initLogging();
        Rig.cliLogger();
    }

    private static void initLogging() {
        // Kept as a method so verboseLogsToTheConsoleToo can reapply this configuration after -v
        // has changed logging.
        Configuration.getInstance().initConfiguration(Cli.PRODUCT_NAME, false, new File("logs/cli-logback.xml"));
    }

    @AfterAll
    static void restoreDefaultLogging() throws Exception {
        // Resetting the logback context and running autoConfig returns later test classes to the
        // default configuration instead of the CLI's file.
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        ctx.reset();
        new ContextInitializer(ctx).autoConfig();
    }

    @BeforeEach
    void saveProps() throws Exception {
        savedProps = Files.readString(Rig.APP_PROPS.toPath());
    }

    @AfterEach
    void restoreProps() throws Exception {
        // Restores standard input, then rewrites the file byte for byte, so anything a test
        // stored, appended or cleaned is undone.
        System.setIn(STDIN);
        Files.writeString(Rig.APP_PROPS.toPath(), savedProps);
    }

    /** Runs the command's words; its exit code, console output and log lines (with their exception's message). */
    static Run cli(String... words) throws Exception {
        // The appender sits on the root logger so events from every class are seen. It is detached
        // in finally so later calls stop collecting into it.
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        root.addAppender(events);
        // A one-element array lets the lambda set the exit code, since captured locals must be
        // effectively final.
        int[] code = new int[1];
        try {
            // The event list is mapped here, before finally detaches the appender.
            String out = Rig.output(() -> code[0] = Cli.runCli(words));
            return new Run(code[0], out, events.list.stream().map(e -> e.getFormattedMessage()
                    + (e.getThrowableProxy() == null ? "" : " " + e.getThrowableProxy().getMessage())).toList());
        } finally {
            root.detachAppender(events);
        }
    }

    private static Properties props() throws Exception {
        Properties props = new Properties();
        // A missing file yields empty Properties rather than an error, so the clean check passes
        // whether the file was emptied or removed.
        if (Rig.APP_PROPS.isFile()) {
            try (InputStream in = new FileInputStream(Rig.APP_PROPS)) {
                props.load(in);
            }
        }
        return props;
    }

    private static void input(String lines) {
        // Prompts consume these lines in order, one line per answer.
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void versionPrintsTheVersionWhateverTheCaseOfItsWord() throws Exception {
        // Capital V shows the command word is matched ignoring case.
        Run run = cli("Version");
        assertEquals(0, run.code());
        assertEquals(Cli.VERSION, run.out().trim());
    }

    @Test
    void helpPrintsEveryCommandsUsage() throws Exception {
        Run run = cli("help");
        assertEquals(0, run.code());
        for (String word : new String[] {"help", "version", "connect", "projects", "repair", "log", "credentials", "store",
                "clean", "check_symbols", "upload_symbols", "generate_symbols", "delete_symbols", "fetch-ios-symbols",
                "status", "stop_rdb", "start_rdb", "start-remote-debug"}) {
            // (?m) makes ^ match at each line start, and the word must be followed by a space or
            // line end. A word that only prefixes a longer command's usage line therefore does not
            // count.
            assertTrue(Pattern.compile("(?m)^usage: " + Pattern.quote(word) + "( |$)").matcher(run.out()).find(), word);
        }
        assertTrue(run.out().contains("start-remote-debug --serial-number <serial number> --url <cloud url> --access-key <access key>"));
    }

    @Test
    void unknownOrMissingCommandPrintsHelpAndReturnsMinus10() throws Exception {
        // An unknown word with an option and an empty argument list must take the same path.
        for (String[] words : new String[][] {{"bogus", "-v"}, {}}) {
            Run run = cli(words);
            assertEquals(-10, run.code());
            assertTrue(run.out().contains("usage: start_rdb"), run.out());
            assertTrue(run.logged("Error: invalid command."));
        }
    }

    @Test
    void logPrintsThePathThatLoggingWritesTo() throws Exception {
        Run run = cli("log");
        assertEquals(0, run.code());
        String path = run.out().trim();
        assertEquals(Configuration.getInstance().getLogPath(), path);
        // The file at the printed path already contains a line naming that same path, so the
        // printed path and the log file agree.
        assertTrue(Files.readString(Path.of(path)).contains("log path: " + path));
    }

    @Test
    void repairOnlyLogsThatItWouldReloadUsbmuxd() throws Exception {
        Run run = cli("repair");
        assertEquals(0, run.code());
        assertTrue(run.logged("trying to unload and load usbmuxd"), run.log().toString());
    }

    @Test
    void storeWritesIpPortAndProjectChecksIpAndPortOnlyTogetherAndEmptyValuesKeepStoredOnes() throws Exception {
        assertEquals(0, cli("store", "-ip", "10.0.0.7", "-port", "8090", "-project", "ProjA").code());
        Properties props = props();
        assertEquals("10.0.0.7", props.getProperty("SERVER_IP"));
        assertEquals("8090", props.getProperty("SEEVER_PORT"));
        assertEquals("ProjA", props.getProperty("PROJECT_NAME"));

        // The range check fails here because an IP is given along with the port. The result is
        // -100, and the stored 8090 is untouched.
        Run bad = cli("store", "-ip", "10.0.0.7", "-port", "70000");
        assertEquals(-100, bad.code());
        assertTrue(bad.out().contains("-- Error: Failed to store default data"), bad.out());
        assertTrue(bad.out().contains("Port out of range:70000"), bad.out());
        assertEquals("8090", props().getProperty("SEEVER_PORT"));

        // Empty values count as not given, so the stored IP and project survive.
        assertEquals(0, cli("store", "-ip", "", "-project", "").code());
        assertEquals("10.0.0.7", props().getProperty("SERVER_IP"));
        assertEquals("ProjA", props().getProperty("PROJECT_NAME"));

        // With the port given alone, no range check runs and 70000 is stored as is.
        assertEquals(0, cli("store", "-port", "70000").code());
        assertEquals("70000", props().getProperty("SEEVER_PORT"));
    }

    @Test
    void credentialsReadsUserNameAndPasswordFromStandardInputAndStoresThem() throws Exception {
        // The two lines answer the UserName and Password prompts, in that order.
        input("alice\nsecret\n");
        Run run = cli("credentials");
        assertEquals(0, run.code());
        // \r is stripped so the exact match also holds where lines end in CRLF.
        assertEquals("UserName:\nPassword:\n", run.out().replace("\r", ""));
        assertEquals("alice", props().getProperty("USER_NAME"));
        assertEquals("secret", props().getProperty("USER_PASSWORD"));
    }

    /** The failure inside the command's work is logged, not rethrown: exit 0. */
    @Test
    void credentialsWithEmptyUserNameStopsBeforeThePasswordAndStoresNothing() throws Exception {
        // The empty first line answers UserName, and the failure comes before the password line is
        // read.
        input("\nsecret\n");
        Run run = cli("credentials");
        assertEquals(0, run.code());
        assertEquals("UserName:\n", run.out().replace("\r", ""));
        assertTrue(run.logged("User name is empty"), run.log().toString());
        assertNull(props().getProperty("USER_NAME"));
        assertNull(props().getProperty("USER_PASSWORD"));
    }

    @Test
    void cleanRemovesAllStoredDataCredentialsIncluded() throws Exception {
        input("alice\nsecret\n");
        assertEquals(0, cli("credentials").code());
        assertEquals(0, cli("store", "-ip", "10.0.0.7", "-port", "8090", "-project", "ProjA").code());
        assertEquals(0, cli("clean").code());
        assertTrue(props().isEmpty(), props().toString());
    }

    @Test
    void connectFallsBackToStoredValuesThenPromptsThenFailsAsDeprecated() throws Exception {
        assertEquals(0, cli("store", "-ip", "10.0.0.7", "-port", "8090").code());
        // Appending USER_NAME lets connect take the name from the file, so only the password is
        // prompted before the deprecation message.
        Files.writeString(Rig.APP_PROPS.toPath(), "USER_NAME=alice\n", StandardOpenOption.APPEND);
        input("secret\n");
        Run run = cli("connect", "-udid", "emulator-5554");
        assertEquals(0, run.code());
        assertEquals("Password:\n", run.out().replace("\r", ""));
        assertTrue(run.logged("This command is deprecated, please use start-remote-debug"), run.log().toString());

        // An explicit empty -udid fails with -11, and the error line names the IP and port taken
        // from storage.
        Run empty = cli("connect", "-udid", "", "-accesskey", "KEY");
        assertEquals(-11, empty.code());
        assertTrue(empty.out().contains("-- Error: Failed to connect to server with IP: 10.0.0.7 and port: 8090"), empty.out());
        assertTrue(empty.out().contains("Device UDID (serial number) is empty"), empty.out());
    }

    @Test
    void statusSaysTheDaemonIsRunning() throws Exception {
        // A running daemon is needed for status to report one.
        Rig.daemon();
        Run run = cli("status");
        assertEquals(0, run.code());
        assertEquals("Daemon is running", run.out().trim());
    }

    /** Leaves a daemon running, started by start_rdb. */
    @Test
    void stopRdbStopsTheDaemonAndStartRdbStartsIt() throws Exception {
        Rig.daemon();
        assertEquals(0, cli("stop_rdb").code());
        assertFalse(DaemonRunner.findIfProcessRunning());
        // Its HTTP port closes first; the CLI socket that status asks closes as the process ends.
        long end = System.currentTimeMillis() + 10000;
        String status;
        while (!(status = cli("status").out()).startsWith("Daemon is not running.") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(status.startsWith("Daemon is not running."), status);

        assertEquals(0, cli("start_rdb").code());
        assertTrue(DaemonRunner.findIfProcessRunning());
    }

    @Test
    void parameterErrorsPrintTheFailureLineAndReturnMinus11() throws Exception {
        // The three arrays line up by index: a non-numeric port, then a negative timeout.
        String[][] cases = {{"store", "-port", "abc"}, {"version", "-timeout", "-1"}};
        String[] messages = {"couldn't convert \"abc\" to an integer", "Timeout is not a valid number: -1"};
        String[] failures = {"Failed to store default data", "Failed to get version"};
        for (int i = 0; i < cases.length; i++) {
            Run run = cli(cases[i]);
            assertEquals(-11, run.code(), cases[i][0]);
            // The output must begin with the failure line, then a tab-indented invalid-parameter
            // line.
            assertTrue(run.out().startsWith("-- Error: " + failures[i] + "\n\tError: invalid parameter.\n"), run.out());
            assertTrue(run.out().contains(messages[i]), run.out());
        }
    }

    @Test
    void otherFailureBeforeTheWorkReturnsMinus100() throws Exception {
        // A non-numeric stored port fails while stored values are read. That gives -100, not the
        // -11 of parameter errors.
        Files.writeString(Rig.APP_PROPS.toPath(), "SEEVER_PORT=abc\n", StandardOpenOption.APPEND);
        Run run = cli("connect", "-udid", "emulator-5554", "-ip", "10.0.0.7", "-accesskey", "KEY");
        assertEquals(-100, run.code());
        assertTrue(run.out().contains("Error: operation failed.\n\tFailed to parse stored port"), run.out());
    }

    @Test
    void timeoutBoundsTheWorkWhichIsLoggedAndNotRethrown() throws Exception {
        // The pipe's writing end never writes, so the credentials prompt blocks until -timeout 1
        // ends the work.
        try (PipedOutputStream never = new PipedOutputStream()) {
            System.setIn(new PipedInputStream(never));
            long start = System.currentTimeMillis();
            Run run = cli("credentials", "-timeout", "1");
            // Returning within 5 s shows the blocked read was cut off. The failure is logged, and
            // the exit code stays 0.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertEquals(0, run.code());
            assertTrue(run.logged("Command execution failed with exception"), run.log().toString());
        }
    }

    @Test
    void verboseLogsToTheConsoleToo() throws Exception {
        try {
            Run run = cli("version", "-v");
            assertEquals(0, run.code());
            // With -v, log lines carrying the logger name appear on the console.
            assertTrue(run.out().contains("cli.VersionCommand - version: " + Cli.VERSION), run.out());
        } finally {
            // -v changes logging, so the file configuration is reapplied for the tests that
            // follow.
            initLogging();
        }
    }
}
