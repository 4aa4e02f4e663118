package utils;

/**
 * Keys of the app properties file shared by the tool and the daemon.
 */
public enum AppPropConst {
    /**
     * The constant names are the keys in the file, so renaming one, SEEVER_PORT included, loses
     * values already stored.
     */
    USER_NAME, USER_PASSWORD, SERVER_IP, SEEVER_PORT, PROJECT_NAME,
    DAEMON_ADB_SERVER_PORT, DAEMON_UNDERLYING_LOCAL_ADB_PORT, RDB_KILL_ADB_WITH_COMMAND,
    TRUST_STORE_PATH, LOG_TRAFFIC
}
