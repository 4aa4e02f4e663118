/*
 * Clears all stored data, including credentials, through Utils.cleanAllStoredData. It has no
 * options of its own: parsing only registers the word "clean" so that inherited flags such as -v
 * can be read.
 */
package cli;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utils;

public class CleanAllStoredDataCommand extends Command {

	private static Logger _log = LoggerFactory
			.getLogger(CleanAllStoredDataCommand.class);

	@Override
	public void act() throws Exception {
		Utils.cleanAllStoredData();
	}

	@Override
	public String getFailureString() {
		return "Failed to clean stored data";
	}

	@Override
	public String getOperationString() {
		return "Cleaning stored data";
	}

	@Override
	public void parseParamas() {
		commander
				.addCommand(Command.COMMANDS.CLEAN_STORED_DATA.toString(), this);
		commander.parse(getArgs());
	}

	/**
	 * Nothing to check, since this command declares no parameters of its own.
	 */
	@Override
	public void validateParamas() {

	}

	public static void printHelp() {
		System.out.println();
		Options options = new Options();

		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));

		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(100);

		formatter.printHelp(Command.COMMANDS.CLEAN_STORED_DATA
				+ " [-v]",
				"Clean all stored data(including credentials) ", options, "");
	}
}
