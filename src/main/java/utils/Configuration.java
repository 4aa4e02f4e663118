package utils;

import java.io.File;

/**
 * Set up once per process: logging to getLogPath(), and the stored values of the app properties
 * file that the tool and the daemon share.
 */
public class Configuration {
    /**
     * Created eagerly. logPath stays null until initConfiguration runs.
     */
    private static final Configuration INSTANCE = new Configuration();
    private String logPath;

    public static Configuration getInstance() {
        return INSTANCE;
    }

    public void initConfiguration(String productName, boolean isDaemon) {
        initConfiguration(productName, isDaemon, null);
    }

    /**
     * Logs to logs/<productName>.log in the shared folder, through logbackXml when it exists (or
     * the file named by -Dlogback.configurationFile), else through a plain file appender.
     */
    public void initConfiguration(String productName, boolean isDaemon, File logbackXml) {
        // For example, productName "rdb" gives <user.home>/.seetest-remote-debugging/logs/rdb.log.
        logPath = new File(Utils.HOME, "logs" + File.separator + productName + ".log").getPath();
        String logbackProp = System.getProperty("logback.configurationFile");
        // An explicit logbackXml argument takes precedence over the system property.
        if (logbackXml == null && logbackProp != null) {
            logbackXml = new File(logbackProp);
        }
        try {
            // Not verbose here: no console output, and INFO level unless the logback file sets a
            // level.
            Utils.initLogger(logPath, false, logbackXml);
        } catch (Exception e) {
            // The message names the config file, which is null when none was given.
            throw new IllegalStateException("Cannot configure logging from " + logbackXml, e);
        }
    }

    public String getLogPath() {
        return logPath;
    }

    /**
     * Each getter rereads the properties file, so values changed after startup are seen.
     */
    public String getUserName() {
        return Utils.getAppProp(AppPropConst.USER_NAME);
    }

    public String getPassword() {
        return Utils.getAppProp(AppPropConst.USER_PASSWORD);
    }

    public String getServerIp() {
        return Utils.getAppProp(AppPropConst.SERVER_IP);
    }

    public String getServerPort() {
        return Utils.getAppProp(AppPropConst.SEEVER_PORT);
    }

    public String getProjectName() {
        return Utils.getAppProp(AppPropConst.PROJECT_NAME);
    }
}
