/*
 * Finds a process's command path via ps under /bin/sh, and a path's file name.
 */
package utils;

import java.io.File;
import java.io.IOException;

public class ProcessUtils {
    public static String getProcPath(int pid) throws IOException {
        return ShellExecution.runMacCommand("ps -o comm= -p " + pid).trim();
    }

    public static String getProcName(String path) {
        return new File(path).getName();
    }
}
