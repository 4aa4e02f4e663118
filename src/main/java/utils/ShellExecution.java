package utils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Runs shell command lines with /bin/sh and returns their standard output.
 */
public class ShellExecution {
    public static String runMacCommand(String shellCmd) throws IOException {
        // The exit value is not checked, so output from a failing command is still returned.
        return run(new ProcessExecutor("/bin/sh", "-c", shellCmd));
    }

    /**
     * Like runMacCommand, but a non-zero exit value throws IOException.
     */
    public static void runMacCommandThrows(String shellCmd) throws IOException {
        // exitValueNormal makes any exit value other than 0 raise InvalidExitValueException, which
        // run turns into IOException.
        run(new ProcessExecutor("/bin/sh", "-c", shellCmd).exitValueNormal());
    }

    static String run(ProcessExecutor executor) throws IOException {
        try {
            // Standard error is kept separate and discarded, so only standard output is returned.
            return executor.redirectErrorStream(false).readOutput(true).execute().outputUTF8();
        } catch (InterruptedException | TimeoutException | InvalidExitValueException e) {
            // Interrupts, timeouts and bad exit values all surface as IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
