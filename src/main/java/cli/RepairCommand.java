/*
 * Defines the repair command for iOS device connections. parseParamas registers it with JCommander
 * under the repair name, and validateParamas has nothing to check. Its failure string points the
 * user at permissions. printHelp prints a usage line noting that root permission is required.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(RepairCommand.class);

    @Override
    public void act() throws Exception {
        _log.info("trying to unload and load usbmuxd");
    }

    @Override
    public String getFailureString() {
        return "Failed to repair connection to iOS devices, please check permission";
    }

    @Override
    public String getOperationString() {
        return "Repairing connection to iOS devices";
    }


    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.REPAIR.toString(), this);
        commander.parse(getArgs());
    }


    @Override
    public void validateParamas() {}

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(150);
        formatter.printHelp(COMMANDS.REPAIR + " [-v]", "Fix connection issues with iOS devices(requires root permission)",
                options, "");
    }

}
