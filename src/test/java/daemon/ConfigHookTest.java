/*
 * Checks ConfigHook's path parsers on a sample build path. Each parser cuts at a fixed marker, and
 * a path without the marker is refused.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConfigHookTest {
    private static final String DD = "/Users/u/Library/Developer/Xcode/DerivedData/";
    private static final String APP = DD + "App-abc/Build/Products/Debug-iphoneos/App.app";

    @Test
    void pathsAreCutAtTheDerivedDataAndProductsMarkers() {
        // The module path is the DerivedData folder plus ModuleCache.noindex. The products path
        // ends at Debug-iphoneos, and the binary path keeps everything from the .app folder on.
        assertEquals(DD + "ModuleCache.noindex", ConfigHook.parseClangModulesPath(APP));
        assertEquals(DD + "App-abc/Build/Products/Debug-iphoneos", ConfigHook.parseBuildProductsPath(APP));
        assertEquals("/App.app/App", ConfigHook.parseBinaryPath(APP + "/App"));
    }

    @Test
    void pathsWithoutTheMarkersAreRefused() {
        // A Release build path lacks the Debug products marker, so both parsers that need it throw
        // IllegalStateException.
        String release = DD + "App-abc/Build/Products/Release-iphoneos/App.app";
        assertThrows(IllegalStateException.class, () -> ConfigHook.parseBuildProductsPath(release));
        assertThrows(IllegalStateException.class, () -> ConfigHook.parseBinaryPath(release));
        // Without the DerivedData part, the module cache path cannot be formed.
        assertThrows(IllegalStateException.class, () -> ConfigHook.parseClangModulesPath("/tmp/Build/Products/Debug-iphoneos/App.app"));
        // a path that ends at the products folder names no binary
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> ConfigHook.parseBinaryPath(DD + "App-abc/Build/Products/Debug-iphoneos"));
    }
}
