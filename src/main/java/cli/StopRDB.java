/*
 * CLI command that stops the running daemon through DaemonRunner.killOldRDB. It registers under
 * the STOP_RDB name before parsing its arguments. printHelp prints usage showing a single -v
 * option.
 */
package cli;

import daemon.DaemonRunner;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class StopRDB extends Command {
    @Override
    public void act() throws Exception {
        DaemonRunner.killOldRDB();
    }

    @Override
    public String getFailureString() {
        return "Failed to stop the daemon";
    }

    @Override
    public String getOperationString() {
        return "Stopping the daemon";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.STOP_RDB.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        // The static builder state set here is picked up by the create on the next line, which
        // produces the -v option.
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.STOP_RDB + " [-v]", "Stop the running daemon", options, "");
    }
}
