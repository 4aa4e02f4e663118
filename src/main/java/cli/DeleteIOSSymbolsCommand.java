/*
 * Asks the local daemon to delete stored iOS symbols for one OS version. parseParamas registers
 * this object with JCommander under the delete command name and parses the arguments into the
 * annotated fields. validateParamas then requires a non-empty version. act builds a string map of
 * command, directory and version and hands it to Utils.sendRequestToDaemon. printHelp is static
 * and only prints usage text built with Commons CLI.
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

public class DeleteIOSSymbolsCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(DeleteIOSSymbolsCommand.class);

    /**
     * Optional. act makes a relative path absolute against this process's working directory, and
     * null or empty selects the handler's default symbols path, which is logged.
     */
    @Parameter(names = "-dir", description = "Symbols dir", required = false) public String dir;

    @Parameter(names = "-version", description = "Version string", required = true) public String version;

    @Override
    public void act() throws Exception {
        validateMacOS();
        Map<String, String> map = new HashMap<>();
        map.put("command", COMMANDS.DELETE_IOS_SYMBOLS.toString());
        String actualDir;
        if (dir != null && !dir.isEmpty()) {
            actualDir = new File(dir).getAbsolutePath();
        } else {
            actualDir = RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH;
            _log.info("No directory specified. Will use " + actualDir );
        }
        map.put("dir", actualDir);
        map.put("version", version);
        // A non-empty reply from the daemon is printed as is, and a null or empty reply is
        // reported as success.
        String result = Utils.sendRequestToDaemon(map);
        if (result != null && !result.isEmpty()) {
            System.out.println(result);
        } else {
            System.out.println("Deleted ios symbols");
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to delete to ios symbols";
    }

    @Override
    public String getOperationString() {
        return "Deleting ios symbols";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.DELETE_IOS_SYMBOLS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(version, "Version string  is null");
    }

    /**
     * These Options only feed HelpFormatter's listing, while the real parsing uses the JCommander
     * annotations above, so a new option needs an entry in both places.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Full Operating System version, including build number, e.g. 10.0.2 (14A456)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("version string");
        options.addOption(OptionBuilder.create("version"));

        OptionBuilder.withDescription("Path to symbols dir");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create("dir"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);
        formatter.printHelp(
                COMMANDS.DELETE_IOS_SYMBOLS
                        + "  -version <version string> [-dir <path to symbols dir - defaults to ~/Library/Developer/Xcode/iOS DeviceSupport>] [-v]",
                "delete ios symbols", options, "");
    }
}
