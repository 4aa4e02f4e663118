// Stand-in replacement for the outside commons library: written from this project's callers.
package com.experitest.commons.os;

import java.util.Locale;

public enum OsType {
    WINDOWS, MAC, LINUX, OTHER;

    /** The OS this JVM runs on, from the os.name property. */
    public static OsType current() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MAC;
        }
        return name.startsWith("linux") ? LINUX : OTHER;
    }
}
