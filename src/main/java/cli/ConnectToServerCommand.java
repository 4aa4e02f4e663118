/*
 * Deprecated connect command that still parses and validates its options before refusing to run.
 * Missing credentials, server IP, port and project are filled in order from the flags, then stored
 * Configuration values, then console prompts, with credentials skipped when an access key is
 * given. Because performCommand runs parseParamas and validateParamas before act, the user can be
 * prompted and shown parameter errors before reaching act, which always throws an
 * InternalException that points to start-remote-debug. performCommand logs that exception and does
 * not rethrow it.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.image.agent.InternalException;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Configuration;
import utils.Utils;

@Deprecated
class ConnectToServerCommand extends Command {

	private static Logger _log = LoggerFactory
			.getLogger(ConnectToServerCommand.class);

	private AgentManagementService service = null;

	@Parameter(names = "-udid", description = "The UDID of the device", required = true)
	public String udid = null;

	@Parameter(names = "-ip", description = "IP of server machine", required = false)
	public String ip = null;

	/**
	 * -1 means the port was not given; parseParamas replaces it with the stored port when one
	 * exists, and checkPort rejects it if it is still -1.
	 */
	@Parameter(names = "-port", description = "Port", required = false)
	public int port = -1;

	@Parameter(names = "-agentPath", description = "Agent Path", required = false)
	public String agentPath = null;

	@Parameter(names = "-username", description = "User name", required = false)
	public String userName = null;

	@Parameter(names = "-password", description = "Password", required = false)
	public String password = null;

	@Parameter(names = "-accesskey", description = "Access Key (alternative to user/password/project)", required = false)
	public String accessKey = null;

	@Parameter(names = "-project", description = "Project Name", required = false)
	public String projectname = null;

	@Override
	public void act() {
		// performCommand catches this, so it appears in the log rather than as an exit code.
		throw new InternalException(null, "This command is deprecated, please use start-remote-debug", "USER_INPUT_ERROR");
	}

	@Override
	public String getFailureString() {
		// This string is built from ip and port after their defaults are applied, so an unset port
		// shows as -1.
		return "Failed to connect to server with IP: " + ip + " and port: "
				+ port;
	}

	@Override
	public String getOperationString() {
		return "connecting to server and remote debugging";
	}

	@Override
	public void parseParamas() {

		commander.addCommand(Command.COMMANDS.CONNECT_TO_SERVER.toString(),
				this);
		commander.parse(getArgs());

		// With an access key, the user name and password are neither looked up nor prompted for.
		if (accessKey == null || accessKey.isEmpty()) {
			if (userName == null || userName.isEmpty()) {
				userName = Configuration.getInstance().getUserName();
			}
			if (userName == null || userName.isEmpty()) {
				System.out.println("UserName:");
				// Empty console input fails at once with InvalidParameterException, which runCli
				// reports as an invalid parameter.
				userName = Utils.readUserNameFromConsole();
				validateNullOrEmpty(userName, "User name is empty");
			}
			if (password == null || password.isEmpty()) {
				password = Configuration.getInstance().getPassword();
			}
			if (password == null || password.isEmpty()) {
				System.out.println("Password:");
				password = String.valueOf(Utils.readPasswordFromConsole());
				validateNullOrEmpty(password, "Password is empty");
			}
		}
		if (ip == null || ip.isEmpty()) {
			// The IP may still be null if nothing is stored; validateIpAndPort then fails when it
			// builds the socket address.
			ip = Configuration.getInstance().getServerIp();
		}
		if (port == -1) {
			String portAsString = Configuration.getInstance().getServerPort();
			// For example, a stored "8090" gives port 8090, "abc" becomes a RuntimeException
			// wrapping the NumberFormatException, and a missing or empty value leaves -1.
			if (portAsString != null && !portAsString.isEmpty()) {
				try {
					port = Integer.parseInt(portAsString);
				} catch (NumberFormatException nfe) {
					throw new RuntimeException("Failed to parse stored port", nfe);
				}
			}
		}
		if (projectname == null || projectname.isEmpty()) {
			projectname = Configuration.getInstance().getProjectName();
		}

	}

	@Override
	public void validateParamas() {
		checkPort(port);
		validateIpAndPort(ip, port);
		// JCommander already requires -udid, but this also rejects an empty value such as -udid
		// "".
		validateUdid(udid);
		if (accessKey == null || accessKey.isEmpty()) {
			// credentials are required only when no access key is given
			validateNullOrEmpty(userName, "User Name is empty");
			validateNullOrEmpty(password, "Password is empty");
		}
	}

	public static void printHelp() {
		System.out.println();
		Options options = new Options();

		// OptionBuilder keeps static builder state, and create consumes it, so each option's calls
		// must stay together immediately before its create.
		OptionBuilder.withDescription("Device UDID");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("device udid ");
		options.addOption(OptionBuilder.create("udid"));

		OptionBuilder.withDescription("Cloud server IP");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("cloud server ip");
		options.addOption(OptionBuilder.create("ip"));

		OptionBuilder.withDescription("Port");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("port");
		options.addOption(OptionBuilder.create("port"));
		
		OptionBuilder.withDescription("Project Name");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("project name");
		options.addOption(OptionBuilder.create("project"));

		OptionBuilder.withDescription("Secure");
		options.addOption(OptionBuilder.create("secure"));

		OptionBuilder
				.withDescription("Truststore path, if the cloud is secured");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("path to trust store");
		options.addOption(OptionBuilder.create("trustStorePath"));

		OptionBuilder.withDescription("Agent path, for single port cloud");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("agentPath");
		options.addOption(OptionBuilder.create("agentPath"));

		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));

		OptionBuilder.withDescription("Timeout in sec");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("timeout in sec");
		options.addOption(OptionBuilder.create("timeout"));

		OptionBuilder
				.withDescription("Connect to the device using the access key");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("accesskey");
		options.addOption(OptionBuilder.create("accesskey"));

		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(180);

		formatter.printHelp(
				Command.COMMANDS.CONNECT_TO_SERVER + " -udid <device udid> "
						+ "[-ip <ip>] [-port <port>] [-project <project name>] [-secure] "
						+ "[-trustStorePath <path to trust store>] [-agentPath <agentPath>] "
						+ "[-v] [-timeout <timeout in sec>] [-accesskey <accesskey>]",
				"Connecting to cloud server and Starting remote debugging. Deprecated - instead use start-remote-debug", options, "");
	}

}
