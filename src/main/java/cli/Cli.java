/*
 * Entry point of the command-line tool. It initializes configuration and logging, optionally
 * starts the daemon in the same process, then runs one command and exits with that command's
 * numeric status. runCli normalizes the command word, builds the matching Command through
 * Command.create and runs performCommand. Each exception type that reaches it is mapped to a
 * Status code, and most of them also print a message.
 */
package cli;

import com.beust.jcommander.ParameterException;
import com.google.common.annotations.VisibleForTesting;

import daemon.DaemonRunner;

import java.io.File;
import java.net.ConnectException;
import java.security.InvalidParameterException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Configuration;

public final class Cli {
	private static Logger _log;
	public static final String VERSION = initVersion();
	public static final String PRODUCT_NAME = "seetest-remote-debugging-cli";

	public static void main(String[] args) {
		Configuration.getInstance().initConfiguration(PRODUCT_NAME, false,
				new File("logs/cli-logback.xml"));
		// _log is assigned only here, after configuration is initialized; runRdbProcessIfNeeded
		// and handleInvalidCommand both use it.
		_log = LoggerFactory.getLogger(Cli.class);
		runRdbProcessIfNeeded();
		System.exit(runCli(args));
	}

	static void runRdbProcessIfNeeded() {
		// The marker path is relative to the working directory, so whether the daemon starts here
		// depends on where the CLI is launched from.
		File runAsProcess = new File("./bin/runAsProcess.txt");
		if (!runAsProcess.exists()) {
			_log.debug("Not running rdb as a process");
			return;
		}
		DaemonRunner.runDaemon();
	}

	@VisibleForTesting
	static int runCli(String[] args) {
		Command cmd = null;
		try {
			// This also rejects unknown words, since find returns NOT_SUPPORTED for anything it
			// does not list.
			if (emptyParams(args)) {
				throw new UnSupportedCommandException();
			}

			// The command's parser matches its word case-sensitively, so it gets the listed name.
			args[0] = Command.COMMANDS.find(args[0]).getDescription();
			// For example, "CHECK_SYMBOLS" matches CHECK_IOS_SYMBOLS ignoring case, args[0]
			// becomes "check_symbols", and create builds a CheckIOSSymbolsCommand.
			cmd = Command.create(args[0]);
			cmd.performCommand(args);

		} catch (UnSupportedCommandException ucmd) {
			handleInvalidCommand();
			return Command.Status.ERR_INVALID_COMMAND.getCode();
		} catch (ParameterException | InvalidParameterException pe) {
			PrintOuts.printParameterException(cmd, pe);
			return Command.Status.ERR_INVALID_PARAMETER.getCode();
		} catch (ConnectException e) {
			return Command.Status.ERR_OPERATION_FAILED.getCode();
		} catch (TimeoutException te) {
			PrintOuts.printTimeOutException(cmd, te);
			return Command.Status.ERR_TIMEOUT.getCode();
		} catch (Exception e) {
			PrintOuts.printException(cmd, e);
			return Command.Status.ERR_OPERATION_FAILED.getCode();
		}
		return Command.Status.SUCCESS.getCode();
	}

	private static boolean emptyParams(final String[] args) {
		return (args == null || args.length == 0 || Command.COMMANDS.find(args[0]) == Command.COMMANDS.NOT_SUPPORTED);
	}

	private static void handleInvalidCommand() {
		_log.error(Command.Status.ERR_INVALID_COMMAND.getDescription());
		PrintOuts.printHelp();
	}

	private static String initVersion() {
		// The implementation version comes from the JAR manifest; when it is absent, for example
		// when running from loose classes, it is null.
		String version = Cli.class.getPackage().getImplementationVersion();
		return version == null ? "unknown version" : version;
	}
}
