/*
 * Lists the cloud server projects available to a user. parseParamas parses the flags and fills any
 * missing username, password, IP and port from stored configuration or console prompts.
 * validateParamas checks the port and address, and also the credentials when there is no access
 * key. act connects through CloudServerCom and prints the project names. Exactly one of password
 * and access key must be set by the time act runs.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.cloudserver.api.CloudServerProjectInfo;

import java.util.Collection;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CloudServerCom;
import utils.Configuration;
import utils.Utils;

public class ProjectsListCommand extends Command {
	private static Logger _log = LoggerFactory.getLogger(ProjectsListCommand.class);
	@Parameter(names = "-ip", description = "IP of server machine", required = false) public String ip;
	/**
	 * -1 marks a port that was not given; parseParamas replaces it with the stored port when one
	 * exists.
	 */
	@Parameter(names = "-port", description = "Port", required = false) public int port = -1;
	@Parameter(names = "-username", description = "User name", required = false) public String userName;
	@Parameter(names = "-password", description = "Password", required = false) public String password;
	@Parameter(names = "-accesskey", description = "Access Key (alternative to user/password/project)", required = false) public String accessKey = null;


	@Override
	public void act() throws Exception {
		// The check fails when both are null or both are set, because the two null tests then
		// match. For example, an access key with no password makes the comparison false, so the
		// command proceeds.
		if ((accessKey == null) == (password == null)) {
			_log.error("Must provide either password or access key");
			throw new Exception("Must provide either password or access key");
		}
		// The secret passed is the password when there is one, otherwise the access key. The last
		// argument selects access-key mode when there is no password, and secured is inherited
		// from Command.
		CloudServerCom cloudServerCom = new CloudServerCom(ip, port, userName,
				password != null ? password : accessKey, null, secured, password == null);

		Collection<CloudServerProjectInfo> cloudServerProjectInfo = cloudServerCom.getUserProjects();
		StringBuilder projectsText;
		// An empty collection yields a message naming the user. In access-key mode without
		// -username, that name prints as null.
		if (cloudServerProjectInfo.size() >= 1) {
			projectsText = new StringBuilder("Available projects are: ");
			projectsText.append(" \n ");

			for (CloudServerProjectInfo info : cloudServerProjectInfo) {
				projectsText.append(info.getName());
				projectsText.append(" \n ");
			}
		} else {
			projectsText = new StringBuilder("No available projects for user: " + userName);
		}

		System.out.println(projectsText);
		_log.info(String.valueOf(projectsText));

	}

	@Override
	public String getFailureString() {
		return "Failed to get projects list from server";
	}

	@Override
	public String getOperationString() {
		return "Connecting to server, will get projects for user: " + userName;
	}

	@Override
	public void parseParamas() {
		commander.addCommand(COMMANDS.PROJECTS_LIST.toString(), this);
		commander.parse(getArgs());
		// Credentials are resolved only when there is no access key. Username falls back first to
		// stored configuration, then to a console prompt.
		if (accessKey == null || accessKey.isEmpty()) {
			if (userName == null || userName.isEmpty()) {
				userName = Configuration.getInstance().getUserName();
			}
			if (userName == null || userName.isEmpty()) {
				System.out.println("UserName:");
				userName = Utils.readUserNameFromConsole();
				validateNullOrEmpty(userName, "User name is empty");
			}

			// Password falls back to stored configuration, then to a console prompt.
			if (password == null || password.isEmpty()) {
				password = Configuration.getInstance().getPassword();
			}
			if (password == null || password.isEmpty()) {
				System.out.println("Password:");
				password = String.valueOf(Utils.readPasswordFromConsole());
				validateNullOrEmpty(password, "Password is empty");
			}
		}

		// The server IP is filled from configuration in both modes, unlike the credentials, which
		// are filled only when there is no access key.
		if (ip == null || ip.isEmpty()) {
			ip = Configuration.getInstance().getServerIp();
		}
		// A port of -1 (not given) falls back to the stored port.
		if (port == -1) {
			String portAsString = Configuration.getInstance().getServerPort();
			if (portAsString != null && !portAsString.isEmpty()) {
				// A non-numeric stored port throws NumberFormatException here.
				port = Integer.parseInt(portAsString);
			}
		}
	}


	@Override
	public void validateParamas() {
		// A port still -1 at this point means neither the flag nor the stored configuration
		// supplied one.
		checkPort(port);
		validateIpAndPort(ip, port);
		if (accessKey == null || accessKey.isEmpty()) {
			validateNullOrEmpty(userName, "User Name is empty");
			validateNullOrEmpty(password, "Password is empty");
		}
	}


	public static void printHelp() {
		System.out.println();
		Options options = new Options();
		OptionBuilder.withDescription("Cloud server IP");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("cloud server ip");
		options.addOption(OptionBuilder.create("ip"));
		OptionBuilder.withDescription("Port");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("port");
		options.addOption(OptionBuilder.create("port"));
		OptionBuilder.withDescription("Secure");
		options.addOption(OptionBuilder.create("secure"));
		OptionBuilder.withDescription("Trust Store Path");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("path to trust store");
		options.addOption(OptionBuilder.create("trustStorePath"));
		OptionBuilder.withDescription("Verbose");
		options.addOption(OptionBuilder.create("v"));

		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(120);
		formatter.printHelp(COMMANDS.PROJECTS_LIST + " [-ip <ip>] [-port <port>] [-secure] [-trustStorePath <path to trust store>] [-v]",
				"Connecting to server for getting projects for current user", options, "");
	}

}
