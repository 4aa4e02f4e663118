package daemon;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.slf4j.Slf4jStream;

/**
 * Allows installing and uninstalling the LLDB hooks required for remote debugging/breakpoint on the device.
 */
public class LldbHookInstaller {
    private static String xcodePath;
    private static String executablesLocation="./bin/lldb-rpc-launcher/darwin/";
    /**
     * Paths are relative to the working directory, so the scripts are found only when the process
     * starts from the install root.
     */
    private static final String installHookScriptPath = executablesLocation+"install.sh";
    /**
     * The extra slash gives a double separator, which the file system treats as one.
     */
    private static final String uninstallHookScriptPath = executablesLocation+"/uninstall.sh";
    private static final String clientSidePath = executablesLocation+"client";

    /**
     * Performs install with the currently set XCode path
     */
    public static String performInstall() throws IOException, TimeoutException, InterruptedException {
        return performInstall(getXcodePath());
    }

    /**
     * Performs an install of the LLDB client hook using the provided XCode path.
     */
    public static String performInstall(String xcodePath) throws IOException, TimeoutException, InterruptedException {
        // Arguments are the script, the client directory and the Xcode path, all made absolute
        // because the script runs in executablesLocation.
        return new ProcessExecutor()
                .command("sh", new File(installHookScriptPath).getAbsolutePath(), new File(clientSidePath).getAbsolutePath(), new File(xcodePath).getAbsolutePath())
                .readOutput(true)
                .directory(new File(executablesLocation))
                .redirectOutput(Slf4jStream.of(LldbHookInstaller.class).asInfo())
                .execute()
                .outputUTF8();
    }

    /**
     * Uninstalls the LLDB client library/hook using the current XCode path
     */
    public static String performUninstall() throws IOException, TimeoutException, InterruptedException {
        return performUninstall(getXcodePath());
    }

    /**
     * Uninstalls the LLDB client hook using the provided XCode path
     */
    public static String performUninstall(String xcodePath) throws IOException, TimeoutException, InterruptedException {
        return new ProcessExecutor()
                .command("sh", new File(uninstallHookScriptPath).getAbsolutePath(), new File(clientSidePath).getAbsolutePath(), new File(xcodePath).getAbsolutePath())
                .readOutput(true)
                .directory(new File(executablesLocation))
                .redirectOutput(Slf4jStream.of(LldbHookInstaller.class).asInfo())
                .execute()
                .outputUTF8();
    }


    /**
     * @return the currently set XCode path, or the default one if none was set.
     */
    public static String getXcodePath() {
        // Lazy default: if no path was set before the first call, the standard Xcode location is
        // used.
        if (xcodePath == null) {
            xcodePath = "/Applications/Xcode.app";
        }
        return xcodePath;
    }

    public static void main(String[] args) throws IOException, TimeoutException, InterruptedException {
        // Uninstalls first so that install starts from a clean state.
        System.out.println(performUninstall());
        System.out.println(performInstall());
    }

    /**
     * Allows setting a custom XCode path
     */
    public static void setXcodePath(String xcodePath) {
        LldbHookInstaller.xcodePath = xcodePath;
    }

}
