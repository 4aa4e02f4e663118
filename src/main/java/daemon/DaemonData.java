/*
 * Serializable command message that carries one DaemonCommand with the target host, port, device
 * and app details, stamped with its creation time. Instances are built only through the static
 * factories. Each factory fixes the command and fills the fields that command does not use with
 * empty strings or null. The class offers getters only.
 */
package daemon;

import java.io.Serializable;

public class DaemonData implements Serializable {
	/**
	 * A serialized instance deserializes only into a class with the same serialVersionUID, so this
	 * value must stay the same across compatible field changes.
	 */
	private static final long serialVersionUID = 8464999049016572972L;

	private final DaemonCommand command;
	private String host;
	private int port;
	private final long time;
	private String id;
	private String deviceType;
	private boolean isSecured;
	private String agentPath;
	private String agentUrl;
	private String token;
	private String appSrc;
	private String appBinaryTarget;
	private String accessKey;

	public String getId() {
		return id;
	}

	public String getAgentPath() {
		return agentPath;
	}

	public String getAgentUrl() {
		return agentUrl;
	}

	public enum DaemonCommand {
		START, STOP, HEARTBEAT, TEST, START_REMOTE_DEBUGGING, FETCH_IOS_SYMBOLS
	}

	private DaemonData(DaemonCommand command, String address, int port, String agentPath, boolean isSecured, String id, String deviceType, String token, String agentUrl, String accessKey,
					   String appSrc, String appBinaryTarget) {
		this.command = command;
		this.host = address;
		// Creation time in epoch milliseconds, readable through getTime.
		time = System.currentTimeMillis();
		this.id = id;
		this.port = port;
		this.agentPath = agentPath;
		this.agentUrl = agentUrl;
		this.deviceType = deviceType;
		this.isSecured = isSecured;
		this.token = token;
		this.accessKey = accessKey;
		this.appBinaryTarget = appBinaryTarget;
		this.appSrc = appSrc;
	}

	public long getTime() {
		return time;
	}

	public boolean isSecured() {
		return isSecured;
	}

	/**
	 * The access key is an empty string and agentPath is null. The appDerivedData argument is
	 * stored as the app binary target.
	 */
	public static DaemonData FetchIosSymbolsCommand(String address, int port,
													String agentUrl, boolean isSecured,
													String id, String deviceType,
													String token,
													String appSrc,
													String appDerivedData) {
		return new DaemonData(DaemonCommand.FETCH_IOS_SYMBOLS, address, port, null, isSecured, id, deviceType, token, agentUrl, "", appSrc, appDerivedData);
	}

	/**
	 * Same layout as the fetch-symbols command, except that it carries the access key.
	 */
	public static DaemonData createStartDebuggingCommand(String address, int port,
														 String agentUrl, boolean isSecured, String id,
														 String deviceType, String token, String accessKey,
														 String appSrc, String appDerivedData) {
		return new DaemonData(DaemonCommand.START_REMOTE_DEBUGGING, address, port, null, isSecured, id, deviceType, token, agentUrl, accessKey, appSrc, appDerivedData);
	}

	/**
	 * Token and agent URL are empty strings for this command.
	 */
	public static DaemonData createStartCommand(String address, int port,
												String agentPath, boolean isSecured, String id,
												String deviceType, String accessKey, String appSrc, String appDerivedData) {
		return new DaemonData(DaemonCommand.START, address, port, agentPath, isSecured, id, deviceType, "", "", accessKey, appSrc, appDerivedData);
	}

	public DaemonCommand getCommand() {
		return command;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getToken() {
		return token;
	}

	/**
	 * A stop command carries no token, agent URL or access key; each is an empty string.
	 */
	public static DaemonData createStopCommand(String address, int port, String agentPath, boolean isSecured, String id, String deviceType, String appSrc, String appDerivedData) {
		return new DaemonData(DaemonCommand.STOP, address, port, agentPath, isSecured, id, deviceType, "", "", "", appSrc, appDerivedData);
	}

	/**
	 * Heartbeat and test commands leave app source and binary target null rather than empty,
	 * unlike the other factories.
	 */
	public static DaemonData createHeartbeatCommand(String address, int port, String agentPath, boolean isSecured, String id, String deviceType, String token) {
		return new DaemonData(DaemonCommand.HEARTBEAT, address, port, agentPath, isSecured, id, deviceType, token, "", "", null, null);
	}

	public static DaemonData createTestCommand(String address, int port, String agentPath, boolean isSecured, String id, String deviceType) {
		return new DaemonData(DaemonCommand.TEST, address, port, agentPath, isSecured, id, deviceType, "", "", "", null, null);
	}

	public String getAppSrc() {
		return appSrc;
	}

	public String getAppBinaryTarget() {
		return appBinaryTarget;
	}

	public String getAccessKey() {
		return accessKey;
	}
}
