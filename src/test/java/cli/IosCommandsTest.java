/*
 * Runs each iOS command in-process and collects the exception messages logged by Command's logger,
 * expecting exactly one macOS refusal per command. The exit code stays SUCCESS because the refusal
 * is logged rather than returned.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import testsupport.Rig;

/** Off macOS every iOS command stops at its macOS check, before anything is sent to the daemon. */
class IosCommandsTest {

    @Test
    void iosCommandsRefuseOffMacOS() throws Exception {
        Rig.cliLogger();
        // Only Command's logger is watched, so exceptions logged by other classes are not counted.
        Logger commandLog = (Logger) LoggerFactory.getLogger(Command.class);
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        commandLog.addAppender(events);
        String[][] commands = {
                {"check_symbols", "-version", "17.0 (21A329)"},
                {"generate_symbols", "-os_version", "17.0 (21A329)"},
                {"delete_symbols", "-version", "17.0 (21A329)"},
                {"upload_symbols", "-src", "/tmp"},
                {"fetch-ios-symbols", "--udid", "00008030-001A2D3E3C02802E", "--url", "http://127.0.0.2:" + Rig.freePort(),
                        "--access-key", "KEY"}};
        try {
            for (String[] args : commands) {
                // Cleared for each command, so the list holds only that command's failures.
                events.list.clear();
                Rig.output(() -> assertEquals(Command.Status.SUCCESS.getCode(), Cli.runCli(args)));
                List<String> failures = events.list.stream().filter(e -> e.getThrowableProxy() != null)
                        .map(e -> e.getThrowableProxy().getMessage()).toList();
                // Each command must log exactly this one exception, and args[0] names the command
                // in the failure message.
                assertEquals(List.of("iOS remote debugging is only supported on Mac machine"), failures, args[0]);
            }
        } finally {
            commandLog.detachAppender(events);
        }
    }
}
