package cli;

import org.slf4j.LoggerFactory;

/**
 * This class is supposed to use in automation tests.
 */

public class DummyConnectToServerCommand extends StartRDBSession {
	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent callers share one
	 * instance.
	 */
	private static DummyConnectToServerCommand msInstance = null;

	public synchronized static DummyConnectToServerCommand getInstance() {
		if (msInstance == null) {
			msInstance = new DummyConnectToServerCommand();
		}
		return msInstance;
	}


	private DummyConnectToServerCommand() {
		LoggerFactory.getLogger(DummyConnectToServerCommand.class).warn("Attenzione! Command dummy_connect should be called only in a test");
	}


	@Override
	public void parseParamas() {
		String[] params = this.getArgs();
		// Overwrites the first argument in place with the start-remote-debug command name, which
		// the parent parser registers.
		params[0] = COMMANDS.START_REMOTE_DEBUGGING.getDescription();
		super.parseParamas();
	}

	public boolean isDebugAgentRunning() {
		return debugOnAgent != null && debugOnAgent.isDebugging();
	}


}
