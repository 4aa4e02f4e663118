/*
 * CLI command that starts the daemon through DaemonRunner.runDaemon, and reports its progress and
 * failure with fixed strings. parseParamas registers this command with the inherited commander
 * under the START_RDB name, then parses the arguments. printHelp prints its usage.
 */
package cli;

import daemon.DaemonRunner;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class StartRDB extends Command {
    @Override
    public void act() throws Exception {
        DaemonRunner.runDaemon();
    }

    @Override
    public String getFailureString() {
        return "Failed to start the daemon";
    }

    @Override
    public String getOperationString() {
        return "Starting the daemon";
    }

    @Override
    public void parseParamas() {
        // Registration comes before parse, so the arguments are matched against this command's
        // name.
        commander.addCommand(COMMANDS.START_RDB.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();
        // OptionBuilder keeps static state: this description is consumed by the following create
        // call.
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.START_RDB + " [-v]", "Start the daemon unless one of this version runs", options, "");
    }
}
