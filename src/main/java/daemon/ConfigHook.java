/*
 * Derives Xcode build directories from an executable path and writes them as key=value lines into
 * a fixed hook file that an LLDB hook reads. The static parse methods cut the path at the first
 * occurrence of a marker substring and throw IllegalStateException when the marker is absent. An
 * instance holds the three resolved paths. prepareConfig replaces any existing hook file with
 * those paths and adds two logging switches when the debugLldb system property is true.
 */
package daemon;

import daemon.ios.device.RIDDeviceStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHook {
    private static Logger _log = LoggerFactory.getLogger(RIDDeviceStore.class);

    private static final String hookFileLocation = "/tmp/lldb-hook.conf";
    public static final String DERIVED_DATA = "Xcode/DerivedData/";
    public static final String MODULES_INDEX = "ModuleCache.noindex";
    public static final String PRODUCTS_PATH = "Products/Debug-iphoneos";

    public static final String BUILD_PRODUCTS_PROP = "build_products_path";
    public static final String TARGET_BINARY_PROP = "target_binary_path";
    public static final String CLANG_MODULES_PROP = "clang_modules_cache_path";

    private final String binaryPath;
    private final String buildProductsPath;
    private final String clangModulesCachePath;

    ConfigHook(String binaryPath, String buildProductsPath, String clangModulesCachePath) {
        this.buildProductsPath = buildProductsPath;
        this.binaryPath = binaryPath;
        this.clangModulesCachePath = clangModulesCachePath;
    }

    /**
     * Example: "/dev/Xcode/DerivedData/P/Build/Products/Debug-iphoneos/App.app" gives
     * "/dev/Xcode/DerivedData/ModuleCache.noindex". Only the text before the first marker is kept,
     * so the project folder is swapped for the module cache folder.
     */
    public static String parseClangModulesPath(String executableLocation) {
        if(!executableLocation.contains(DERIVED_DATA)) {
            throw new IllegalStateException(String.format("Path %s does not contain derived data string", executableLocation));
        }
        // split treats its argument as a regex. The marker has no regex metacharacters, so it
        // matches literally.
        String[] splitRes = executableLocation.split(DERIVED_DATA);
        return splitRes[0] + DERIVED_DATA + MODULES_INDEX;
    }

    /**
     * The same example path yields "/dev/Xcode/DerivedData/P/Build/Products/Debug-iphoneos", which
     * is everything up to and including the first products marker.
     */
    public static String parseBuildProductsPath(String executableLocation) {
        if(!executableLocation.contains(PRODUCTS_PATH)) {
            throw new IllegalStateException(String.format("Path %s does not contain products path string", executableLocation));
        }
        String[] splitRes = executableLocation.split(PRODUCTS_PATH);
        return splitRes[0] + PRODUCTS_PATH;
    }

    /**
     * Returns the text that follows the first marker, with its leading slash kept; the example
     * path yields "/App.app".
     */
    public static String parseBinaryPath(String executableLocation) {
        if(!executableLocation.contains(PRODUCTS_PATH)) {
            throw new IllegalStateException(String.format("Path %s does not contain products path string", executableLocation));
        }
        String[] splitRes = executableLocation.split(PRODUCTS_PATH);
        return splitRes[1];
    }

    public void prepareConfig() throws IOException {
        _log.debug("Preparing config hook with binary: {}, products dir: {}, and clang module: {}", binaryPath, buildProductsPath, clangModulesCachePath);
        // Deleting and recreating the file makes each call start from an empty file rather than
        // adding to an old one.
        if(new File(hookFileLocation).exists()) {
            Files.delete(new File(hookFileLocation).toPath());
        }
        Files.createFile(new File(hookFileLocation).toPath());
        try (
            FileWriter fileWriter = new FileWriter(hookFileLocation);
            PrintWriter printWriter = new PrintWriter(fileWriter)
        ) {
            printWriter.write(CLANG_MODULES_PROP + "=" + clangModulesCachePath + "\n");
            printWriter.write(BUILD_PRODUCTS_PROP + "=" + buildProductsPath + "\n");
            printWriter.write(TARGET_BINARY_PROP + "=" + binaryPath + "\n");
            // Boolean.parseBoolean returns false for a missing property, so the two lines are
            // written only when debugLldb is "true" in any letter case.
            if(Boolean.parseBoolean(System.getProperty("debugLldb"))) {
                printWriter.write("log_to_file=1\n");
                printWriter.write("packet_debug=1\n");
            }
        }
    }


}
