/*
 * Reports whether the daemon is running by creating an InterProcessForwarder on port 29185 and
 * then calling the static status check. A DaemonIsNotRunningException is printed as "not running";
 * any other exception leaves act. The command takes no parameters, so parsing and validation do
 * nothing.
 */
package cli;

import forwarder.InterProcessForwarder;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class StatusCommand extends Command {
    @Override
    public void act() throws Exception {
        // The instance is thrown away; only its construction has to happen before the static
        // check.
        new InterProcessForwarder(29185, false);
        try {
            InterProcessForwarder.validateDaemonStatus();
            System.out.println("Daemon is running");
        }catch (DaemonIsNotRunningException ex){
            System.out.println("Daemon is not running. The daemon is required for the proper functionality of the Remote Debugging tool");
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to retrieve status from daemon";
    }

    @Override
    public String getOperationString() {
        return "retrieving status from daemon";
    }

    @Override
    public void parseParamas() {
    }

    @Override
    public void validateParamas() {
    }

    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("Status");
        options.addOption(OptionBuilder.create("v"));

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.STATUS + " [-v]", "Get daemon status ", options, "");
    }
}
