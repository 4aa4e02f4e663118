/*
 * Base class for every CLI command, holding the flags they all share and the fixed lifecycle that
 * performCommand runs. That lifecycle stores the arguments, lets the subclass parse them, turns on
 * verbose logging if asked, validates the parameters and the timeout, loads a trust store for
 * secure runs, and then runs act either directly or on a worker thread with a time limit; onFinish
 * always runs last. The nested enums supply exit codes (Status), the command words (COMMANDS) and
 * the stored-setting keys (StoredData). The static helpers give subclasses shared validators and
 * turn a command word into an instance.
 */
package cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.net.InetSocketAddress;
import java.security.InvalidParameterException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.AppPropConst;
import utils.Configuration;
import utils.Utils;

public abstract class Command {
	private static Logger _log = LoggerFactory.getLogger(Command.class);

	/**
	 * Each command has its own JCommander; subclasses register this object with it, so the
	 * annotated fields here and in the subclass are filled by the same parse.
	 */
	JCommander commander = new JCommander();

	@Parameter(names = { "-v" }, description = "Verbose")
	boolean verbose = false;

	/**
	 * Zero means no time limit, and a negative value is rejected by validateTimeout.
	 */
	@Parameter(names = { "-timeout" }, description = "timeoutInSec")
	long timeout = 0;

	@Parameter(names = "-secure", description = "Secure Connection", required = false)
	public boolean secured = false;

	/**
	 * This path is used only when -secure is also given.
	 */
	@Parameter(names = "-trustStorePath", description = "Trust Store Path", required = false)
	public String trustStorePath = null;

	public enum Status {

		SUCCESS(0, "done."), ERR_INVALID_COMMAND(-10, "Error: invalid command."), ERR_INVALID_PARAMETER(
				-11, "Error: invalid parameter."), ERR_TIMEOUT(-12,
				"Error: operation timeout."), ERR_OPERATION_FAILED(-100,
				"Error: operation failed.");

		private final int mValue;
		private final String mDesc;

		private Status(int value, String desc) {
			mValue = value;
			mDesc = desc;
		}

		public final int getCode() {
			return mValue;
		}

		public final String getDescription() {
			return mDesc;
		}

		@Override
		public String toString() {
			return mDesc;
		}

		/**
		 * Any unlisted code maps to ERR_INVALID_COMMAND; for example, find(5) returns it.
		 */
		public static Status find(int errorCode) {
			for (Status s : Status.values()) {
				if (s.getCode() == errorCode) {
					return s;
				}
			}
			return ERR_INVALID_COMMAND;
		}

	}

	public enum COMMANDS {
		VERSION("version"), HELP("help"), CONNECT_TO_SERVER("connect"), DUMMY_CONNECT_TO_SERVER(
				"dummy_connect"), PROJECTS_LIST("projects"), REPAIR("repair"), LOG_PATH(
				"log"), SET_CREDENTIALS("credentials"), STORE("store"), CLEAN_STORED_DATA(
				"clean"), CHECK_IOS_SYMBOLS("check_symbols"), GENERATE_IOS_SYMBOLS(
				"generate_symbols"), DELETE_IOS_SYMBOLS("delete_symbols"), COPY_IOS_SYMBOLS(
				"upload_symbols"), STATUS("status"), STOP_RDB("stop_rdb"), START_RDB(
				"start_rdb"), START_REMOTE_DEBUGGING("start-remote-debug"), FETCH_IOS_SYMBOLS(
				"fetch-ios-symbols"), NOT_SUPPORTED("not_supported");

		private final String mDesc;

		private COMMANDS(String desc) {
			mDesc = desc;
		}

		public final String getDescription() {
			return mDesc;
		}

		@Override
		public String toString() {
			return mDesc;
		}

		/**
		 * The match ignores case, and toString returns the same word, so string concatenation such
		 * as COMMANDS.HELP + " ..." yields "help ...".
		 */
		public static COMMANDS find(String description) {
			for (COMMANDS cmd : COMMANDS.values()) {
				if (cmd.getDescription().equalsIgnoreCase(description)) {
					return cmd;
				}
			}
			// Unknown words and null both end here, because equalsIgnoreCase(null) is false.
			return COMMANDS.NOT_SUPPORTED;
		}
	}

	/**
	 * Each constant's text is the toString of the AppPropConst key with the same role.
	 */
	public enum StoredData {
		USER_NAME(AppPropConst.USER_NAME.toString()), USER_PASSWORD(
				AppPropConst.USER_PASSWORD.toString()), SERVER_IP(
				AppPropConst.SERVER_IP.toString()), SEEVER_PORT(
				AppPropConst.SEEVER_PORT.toString()), PROJECT_NAME(
				AppPropConst.PROJECT_NAME.toString());

		private final String data;

		private StoredData(String sdata) {
			this.data = sdata;
		}

		@Override
		public String toString() {
			return data;
		}
	}

	private String args[] = null;

	private void setArgs(final String args[]) {
		this.args = args;
	}

	public String[] getArgs() {
		return this.args;
	}

	public abstract void act() throws Exception;

	public abstract String getFailureString();

	public abstract String getOperationString();

	public abstract void parseParamas();

	public abstract void validateParamas();

	final void performCommand(final String[] args) throws Exception {
		setArgs(args);
		// Parsing must come before the verbose check and validation, because it is what sets
		// verbose, timeout and the subclass fields.
		parseParamas();

		if (verbose) {
			Utils.initLogger(Configuration.getInstance().getLogPath(), true,
					null);
		}
		validateParamas();
		validateTimeout(timeout);
		_log.info("Started " + this.getOperationString());
		try {
			// The trust store is loaded only when -secure and -trustStorePath are both given.
			if (secured && trustStorePath != null) {
				Utils.loadTrustStore(trustStorePath);
			}

			if (timeout > 0) {
				actWithTimeout();
			} else {
				act();
			}
		} catch (Exception e) {
			_log.error("Command execution failed with exception", e);
		} finally {
			_log.info("Finished " + this.getOperationString());
			// onFinish runs whether act succeeded or not, and any exception it throws does
			// propagate to the caller.
			onFinish();
		}
	}

	private void actWithTimeout() throws InterruptedException,
			ExecutionException, TimeoutException {
		// A new single-thread executor is created per run, and the shutdownNow in the finally
		// block releases it on every path.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Callable<Void> actionCallable = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				act();
				return null;
			}
		};

		Future<Void> future = executor.submit(actionCallable);
		try {
			// This waits at most timeout seconds, for example 30 for -timeout 30; an exception
			// thrown by act arrives wrapped in an ExecutionException.
			future.get(timeout, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker thread, but act stops only if it responds to
			// interruption.
			future.cancel(true);
			throw e;
		} finally {
			executor.shutdownNow();
		}
	}

	public void onFinish() throws Exception {
	}

	private static void validateTimeout(final long timeOutInSec) {
		if (timeOutInSec < 0) {
			throw new InvalidParameterException("Timeout is not a valid number: " + timeOutInSec);
		}
	}

	public static void validateIpAndPort(final String ip, final int port) {
		// Primitive validation via the InetSocketAddress creation
		checkPort(port);
		new InetSocketAddress(ip, port);
	}

	public static void validateUdid(final String udid) {
		if (udid == null || udid.isEmpty()) {
			throw new InvalidParameterException("Device UDID (serial number) is empty");
		}
	}

	public static void validateNullOrEmpty(final String value,
			final String failureMessage) {
		if (value == null || value.isEmpty()) {
			throw new InvalidParameterException(failureMessage);
		}
	}

	public static int checkPort(final int port) {
		// -1 is the default for a port that was never given; for example, 65536 passes this test
		// but then fails the range check with an IllegalArgumentException.
		if (port == -1) {
			throw new InvalidParameterException("Port is empty");
		}
		if (port < 0 || port > 0xFFFF) {
			throw new IllegalArgumentException("Port out of range:" + port);
		}
		return port;
	}

	public static void validateMacOS() {
		// SystemUtils.IS_OS_MAC is derived from the os.name system property.
		if (!SystemUtils.IS_OS_MAC) {
			_log.error("(iOS remote debugging is only supported on Mac machine");
			throw new RuntimeException(
					"iOS remote debugging is only supported on Mac machine");
		}
	}

	public static Command create(String firstParam) {
		Command cmd;
		// Matching ignores case, so "HELP" and "help" build the same command; NOT_SUPPORTED and
		// any unlisted word fall through to UnSupportedCommand.
		switch (COMMANDS.find(firstParam)) {
		case VERSION:
			cmd = new VersionCommand();
			break;
		case HELP:
			cmd = new HelpCommand();
			break;
		case CONNECT_TO_SERVER:
			cmd = new ConnectToServerCommand();
			break;
		case DUMMY_CONNECT_TO_SERVER:
			// This is the only case that obtains its instance through getInstance instead of a
			// constructor.
			cmd = DummyConnectToServerCommand.getInstance();
			break;
		case PROJECTS_LIST:
			cmd = new ProjectsListCommand();
			break;
		case REPAIR:
			cmd = new RepairCommand();
			break;
		case LOG_PATH:
			cmd = new LogsPathCommand();
			break;
		case SET_CREDENTIALS:
			cmd = new SetCredentialsCommand();
			break;
		case STORE:
			cmd = new StoreCommand();
			break;
		case CLEAN_STORED_DATA:
			cmd = new CleanAllStoredDataCommand();
			break;
		case STATUS:
			cmd = new StatusCommand();
			break;
		case CHECK_IOS_SYMBOLS:
			cmd = new CheckIOSSymbolsCommand();
			break;
		case GENERATE_IOS_SYMBOLS:
			cmd = new GenerateIOSSymbolsCommand();
			break;
		case COPY_IOS_SYMBOLS:
			cmd = new CopyIOSSymbolsCommand();
			break;
		case DELETE_IOS_SYMBOLS:
			cmd = new DeleteIOSSymbolsCommand();
			break;
		case STOP_RDB:
			cmd = new StopRDB();
			break;
		case START_RDB:
			cmd = new StartRDB();
			break;
		case START_REMOTE_DEBUGGING:
			cmd = new StartRDBSession();
			break;
		case FETCH_IOS_SYMBOLS:
			cmd = new FetchIOSSymbolsCommand();
			break;
		default:
			cmd = new UnSupportedCommand();
		}
		return cmd;
	}
}
