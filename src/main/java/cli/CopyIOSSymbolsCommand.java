/*
 * Has another process copy an iOS symbols folder from -src to -dest by sending a request through
 * Utils.sendRequestToDaemon, and runs only on macOS. validateParamas requires that the source path
 * exists locally before act runs. act sends the command word "upload_symbols" together with
 * absolute source and destination paths, using RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH
 * when no destination is given. An empty reply is printed as success, and any other reply is
 * printed as it came back.
 */
package cli;

import com.beust.jcommander.Parameter;

import daemon.RemoteDebuggingHttpCommandsHandler;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Utils;

public class CopyIOSSymbolsCommand extends Command {

	private static Logger _log = LoggerFactory
			.getLogger(CopyIOSSymbolsCommand.class);

	@Parameter(names = "-src", description = "Path to symbols folder", required = true)
	public String src;

	@Parameter(names = "-dest", description = "Path to destination folder", required = false)
	public String dest;



	@Override
	public void act() throws Exception {
		validateMacOS();

		Map<String, String> map = new HashMap<String, String>();

		map.put("command", COMMANDS.COPY_IOS_SYMBOLS.toString());
		String actualDir;
		if (dest != null && !dest.isEmpty()) {
			// A relative -dest such as "out" is resolved against the CLI's working directory
			// before it is sent.
			actualDir = new File(dest).getAbsolutePath();
		} else{
			// The default comes from RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH, and the
			// log records which directory was chosen.
			actualDir = RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH;
			_log.info("No directory specified. Will use "+actualDir);
		}
		map.put("dest", actualDir);
		// src is made absolute in the same way, so the receiver gets the path that validateParamas
		// has just checked.
		map.put("src", new File(src).getAbsolutePath());
		
		String result = Utils.sendRequestToDaemon(map);

		// A null or empty reply counts as a completed copy, and any other text is printed
		// unchanged.
		if (result == null || result.isEmpty()) {
			System.out.println("Copied ios symbols");
		} else {
			System.out.println(result);
		}

	}

	@Override
	public String getFailureString() {
		return "Failed to copy ios symbols";
	}

	@Override
	public String getOperationString() {
		return "Copy ios symbols";
	}

	@Override
	public void parseParamas() {
		commander.addCommand(Command.COMMANDS.COPY_IOS_SYMBOLS.toString(), this);
		commander.parse(getArgs());
	}

	@Override
	public void validateParamas() {
		validateNullOrEmpty(src, "Source path of symbols is null");
		// Only existence is tested here, against the CLI's working directory, so a plain file
		// passes as well as a folder.
		if (!new File(src).exists()){
			throw new InvalidParameterException("symbols folder does not exist");
		}
	}

	public static void printHelp() {
		System.out.println();
		Options options = new Options();

		OptionBuilder.withDescription("Path to symbols folder");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("src");
		options.addOption(OptionBuilder.create("src"));

		OptionBuilder.withDescription("Path to destination folder");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("dest");
		options.addOption(OptionBuilder.create("dest"));

		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));

		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(120);

		// The usage line uses the word "upload_symbols", which is what COPY_IOS_SYMBOLS prints as.
		formatter.printHelp(
				Command.COMMANDS.COPY_IOS_SYMBOLS
						+ "  -src <path to symbols folder> [-dest <path to destination folder - defaults to ~/Library/Developer/Xcode/iOS DeviceSupport>] [-v]",
				"Upload ios symbols", options, "");
	}

}
