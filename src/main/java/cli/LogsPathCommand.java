/*
 * Prints the configured log file path to standard output and also writes it to the log. Apart from
 * registering with JCommander it takes no options, and printHelp lists only the verbose flag.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Configuration;

/**
 * This command will get the full log file path
 */
public class LogsPathCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(LogsPathCommand.class);

    @Override
    public void act() throws Exception {
        // The console gets the bare path on its own line, while the log entry adds a label; the
        // path is looked up from Configuration separately for each.
        System.out.println(Configuration.getInstance().getLogPath());
        _log.info("log path: " + Configuration.getInstance().getLogPath());
    }

    @Override
    public String getFailureString() {
        return "Failed to get log path";
    }

    @Override
    public String getOperationString() {
        return "Getting log path";
    }


    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.LOG_PATH.toString(), this);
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
        formatter.setWidth(100);
        formatter.printHelp(COMMANDS.LOG_PATH + " [-v]", "Path to log file", options, "");
    }

}
