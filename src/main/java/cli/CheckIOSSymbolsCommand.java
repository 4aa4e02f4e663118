/*
 * Asks another process, through Utils.sendRequestToDaemon, whether iOS symbols for a given OS
 * version exist, and prints the answer; it refuses to run anywhere but macOS.
 * Command.performCommand drives it: parseParamas registers this object under "check_symbols" and
 * fills -version and -dir, validateParamas insists on a version, then act builds a string map of
 * command word, version and optional absolute path and sends it. An empty reply is reported as
 * success and any other reply is printed as it came back.
 */
package cli;

import com.beust.jcommander.Parameter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utils;

public class CheckIOSSymbolsCommand extends Command {

	private static Logger _log = LoggerFactory
			.getLogger(CheckIOSSymbolsCommand.class);

	@Parameter(names = "-dir", description = "Symbols dir", required = false)
	public String dir;

	@Parameter(names = "-version", description = "Full OS version", required = true)
	public String version;

	@Override
	public void act() throws Exception {
		validateMacOS();

		Map<String, String> map = new HashMap<String, String>();
		// When -dir is absent or empty no "path" key is sent at all; otherwise a relative path
		// such as "syms" is resolved against the CLI's working directory before it leaves this
		// process.
		if (dir != null && !dir.isEmpty()) {
			map.put("path", new File(dir).getAbsolutePath());
		}
		map.put("version", version);
		map.put("command", Command.COMMANDS.CHECK_IOS_SYMBOLS.toString());

		String result = Utils.sendRequestToDaemon(map);
		// A null or empty reply means the symbols were found; any non-empty text is printed
		// unchanged instead of the success line.
		if (result == null || result.isEmpty()) {
			System.out.println("iOS symbols exist");
		} else {
			System.out.println(result);
		}

	}

	@Override
	public String getFailureString() {
		return "Failed to check if ios symbols exist";
	}

	@Override
	public String getOperationString() {
		return "Check if ios symbols exist";
	}

	/**
	 * Registering this object as the command lets JCommander accept args[0] as the command word
	 * and bind the remaining flags to this object's fields, including the inherited -v, -timeout,
	 * -secure and -trustStorePath.
	 */
	@Override
	public void parseParamas() {
		commander.addCommand(Command.COMMANDS.CHECK_IOS_SYMBOLS.toString(),
				this);
		commander.parse(getArgs());
	}

	@Override
	public void validateParamas() {
		validateNullOrEmpty(version, "OS version  is null");
	}

	public static void printHelp() {
		System.out.println();
		Options options = new Options();

		OptionBuilder
				.withDescription("Full Operating System version, including build number, e.g. 10.0.2 (14A456)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("version");
		options.addOption(OptionBuilder.create("version"));

		OptionBuilder
				.withDescription("Path to symbols dir [defaults to ~/Library/Developer/Xcode/iOS DeviceSupport]");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("dir");
		options.addOption(OptionBuilder.create("dir"));

		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));

		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(120);

		formatter.printHelp(Command.COMMANDS.CHECK_IOS_SYMBOLS
				+ "  -version <o.s version> [-dir <path to symbols dir>] [-v]",
				"Check if ios symbols existing", options, "");
	}

}
