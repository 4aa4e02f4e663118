/*
 * Prints the help text of every command through PrintOuts.printHelp. It takes no options, so
 * validateParamas does nothing. printHelpHelp supplies this command's own entry in that combined
 * listing.
 */
package cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints help-commands
 */
public class HelpCommand extends Command {
	private static Logger _log = LoggerFactory.getLogger(HelpCommand.class);

	@Override
	public void act() throws Exception {
		PrintOuts.printHelp();
	}

	@Override
	public String getFailureString() {
		return "Failed to print help";
	}

	@Override
	public String getOperationString() {
		return "Printing help";
	}


	@Override
	public void parseParamas() {
		commander.addCommand(COMMANDS.HELP.toString(), this);
		commander.parse(getArgs());
	}


	@Override
	public void validateParamas() {}

	public static void printHelpHelp() {
		System.out.println("usage: help");
		System.out.println("Print the descriptions of available commands\n");
	}


}
