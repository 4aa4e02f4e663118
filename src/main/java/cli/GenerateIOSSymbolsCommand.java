/*
 * Asks the local daemon to generate iOS symbols for a given OS version into a destination folder.
 * parseParamas fills the annotated fields through JCommander, and validateParamas requires a
 * non-empty OS version. act sends a map of command, absolute destination, version and optional
 * Xcode version through Utils.sendRequestToDaemon. It then prints the daemon's reply or a success
 * line. printHelp only prints usage text.
 */
package cli;

import com.beust.jcommander.Parameter;

import daemon.RemoteDebuggingHttpCommandsHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utils;

public class GenerateIOSSymbolsCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(GenerateIOSSymbolsCommand.class);

    @Parameter(names = "-dest", description = "Destination symbols dir", required = false) public String destDir;

    @Parameter(names = "-os_version", description = "iOS version string", required = true) public String iOSVersion;

    @Parameter(names = "-xcode_version", description = "Xcode version string", required = false) public String xcodeVersion;

    @Override
    public void act() throws Exception {
        validateMacOS();
        Map<String, String> map = new HashMap<>();
        map.put("command", COMMANDS.GENERATE_IOS_SYMBOLS.toString());
        String actualDir;
        // A relative -dest is resolved against this process's working directory. Null and empty
        // both fall back to the default symbols path, which is then logged.
        if (destDir != null && !destDir.isEmpty()) {
            actualDir = new File(destDir).getAbsolutePath();
        } else {
            actualDir = RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH;
            _log.info("No directory specified. Will use " + actualDir );
        }
        map.put("dest", actualDir );
        map.put("version", iOSVersion);
        // When -xcode_version was not given, the xcodeVersion key is left out of the map entirely
        // rather than sent with a null value.
        if (xcodeVersion != null) {
            map.put("xcodeVersion", xcodeVersion);
        }
        // A null or empty reply counts as success, and any other text is printed verbatim, whether
        // it reports success or an error.
        String result = Utils.sendRequestToDaemon(map);
        if (result != null && !result.isEmpty()) {
            System.out.println(result);
        } else {
            System.out.println("Generated ios symbols");
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to generate to ios symbols";
    }

    @Override
    public String getOperationString() {
        return "Generating ios symbols";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.GENERATE_IOS_SYMBOLS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(iOSVersion, "OS version string  is null");
    }


    /**
     * These Options only describe the flags for HelpFormatter. The option names here have to match
     * the JCommander annotations above for the listing to be accurate.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Full Operating System version, including build number, e.g. 10.0.2 (14A456)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("os_version");
        options.addOption(OptionBuilder.create("os_version"));

        OptionBuilder.withDescription("Xcode version on this machine");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("xcode version");
        options.addOption(OptionBuilder.create("xcode_version"));

        OptionBuilder.withDescription("Path to symbols dir");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("destination symbols path");
        options.addOption(OptionBuilder.create("dest"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(150);
        formatter.printHelp(
                COMMANDS.GENERATE_IOS_SYMBOLS
                        + "  -os_version <OS version string> -xcode_version [xcode version] [-dest <path to symbols dir - defaults to ~/Library/Developer/Xcode/iOS DeviceSupport>] [-v]",
                "Generate ios symbols", options, "");
    }
}
