package utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import com.experitest.commons.globaltrustconf.GlobalTrustConf;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Shared helpers of the tool and the daemon: the app properties file, logging, console input,
 * processes and the daemon's HTTP port.
 */
public class Utils {
    /** Folder of the app properties file and the logs, shared by the tool and the daemon. */
    static final File HOME = new File(System.getProperty("user.home"), ".seetest-remote-debugging");
    /**
     * Fixed port on localhost. The tool and the daemon must agree on it.
     */
    private static final String DAEMON_URL = "http://localhost:29186/";
    private static final String LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n";
    private static final Logger log = LoggerFactory.getLogger(Utils.class);
    /**
     * Shared prompt reader and the stream it wraps. Both are used only under readStdinLine's lock.
     */
    private static BufferedReader stdin;
    private static InputStream stdinSource;

    /** The file named by -DappPropFilePath, else app.properties in HOME. */
    static File appPropFile() {
        String path = System.getProperty("appPropFilePath");
        // A relative path is resolved against the working directory.
        return path != null ? new File(path) : new File(HOME, "app.properties");
    }

    private static Properties loadAppProps() throws IOException {
        Properties props = new Properties();
        File file = appPropFile();
        // A missing file gives empty properties, so every key reads as null.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /** Read from the file on every call, so a change applies without a restart; null if not set. */
    public static String getAppProp(AppPropConst key) {
        try {
            return loadAppProps().getProperty(key.toString());
        } catch (IOException e) {
            log.warn("Cannot read app properties file {}", appPropFile(), e);
            return null;
        }
    }

    public static void storePropertyAtAppPropFile(String key, String value) throws IOException {
        // Loads first so storing one key keeps the others, because the whole file is rewritten.
        Properties props = loadAppProps();
        props.setProperty(key, value);
        File file = appPropFile();
        // getAbsoluteFile gives a bare file name a parent to create. A failed mkdirs shows up when
        // the file is opened.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // With a null comment, store still writes a timestamp comment line before the entries.
            props.store(out, null);
        }
    }

    public static void storeUserNameAtAppPropFile(String userName) throws IOException {
        storePropertyAtAppPropFile(AppPropConst.USER_NAME.toString(), userName);
    }

    public static void storePaswordAtAppPropFile(String password) throws IOException {
        storePropertyAtAppPropFile(AppPropConst.USER_PASSWORD.toString(), password);
    }

    public static void cleanAllStoredData() throws IOException {
        // Removes the whole file, not just the credentials. No error is raised if the file is
        // absent.
        Files.deleteIfExists(appPropFile().toPath());
    }

    /** Traffic logging per the LOG_TRAFFIC app property; fallback when it is not set. */
    public static boolean readLogTraffic(boolean fallback) {
        String value = getAppProp(AppPropConst.LOG_TRAFFIC);
        // Only "true", in any case, reads as true. "yes" or "1" read as false, not as the
        // fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Logs to logPath, through the given logback file when it exists (its ${LOG_FILE} is logPath),
     * else through a plain file appender at INFO. Verbose logs DEBUG, to the console too.
     */
    public static void initLogger(String logPath, boolean verbose, File logbackConfig) throws JoranException {
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops earlier appenders and levels, so a second call replaces the old setup
        // instead of adding to it.
        ctx.reset();
        // Set before doConfigure so the config file can refer to ${LOG_FILE}.
        ctx.putProperty("LOG_FILE", logPath);
        ch.qos.logback.classic.Logger root = ctx.getLogger(Logger.ROOT_LOGGER_NAME);
        // A path that is not an existing file falls back to the plain file appender.
        if (logbackConfig != null && logbackConfig.isFile()) {
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(ctx);
            configurator.doConfigure(logbackConfig);
        } else {
            FileAppender<ILoggingEvent> file = new FileAppender<>();
            file.setFile(logPath);
            root.setLevel(Level.INFO);
            root.addAppender(startAppender(ctx, file));
        }
        if (verbose) {
            // Applied after either branch, so verbose also overrides a level set by the config
            // file.
            root.setLevel(Level.DEBUG);
            root.addAppender(startAppender(ctx, new ConsoleAppender<>()));
        }
    }

    private static OutputStreamAppender<ILoggingEvent> startAppender(LoggerContext ctx, OutputStreamAppender<ILoggingEvent> appender) {
        // The encoder is configured and started first, because the appender needs it when it
        // starts.
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(ctx);
        encoder.setPattern(LOG_PATTERN);
        encoder.start();
        appender.setContext(ctx);
        appender.setEncoder(encoder);
        // An appender that is not started drops every event.
        appender.start();
        return appender;
    }

    public static void loadTrustStore(String path) {
        // This sets a JVM-wide system property, not just a setting of this tool.
        System.setProperty("javax.net.ssl.trustStore", path);
        GlobalTrustConf.instance().readTrustStore();
    }

    public static void loadTrustStoreFromAppProp() {
        String path = getAppProp(AppPropConst.TRUST_STORE_PATH);
        // Without the property nothing is loaded, and the JVM's default trust settings remain.
        if (path != null) {
            loadTrustStore(path);
        }
    }

    public static void unzipArchive(File zip, File destDir) throws IOException {
        ZipUtil.unpack(zip, destDir);
    }

    /** The adb executable found on PATH, else plain "adb". */
    public static String getAdbPath() {
        String adb = SystemUtils.IS_OS_WINDOWS ? "adb.exe" : "adb";
        // An unset PATH reads as empty, so nothing is found and the bare name is returned, e.g.
        // "adb.exe" on Windows.
        for (String dir : Objects.toString(System.getenv("PATH"), "").split(File.pathSeparator)) {
            File file = new File(dir, adb);
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return adb;
    }

    /** Runs the command and returns its standard output. */
    public static String getProcessOutput(String[] command, File workDir, int timeoutSec) throws IOException {
        // The exit value is not checked. Going past timeoutSec raises IOException.
        return ShellExecution.run(new ProcessExecutor(command).directory(workDir).timeout(timeoutSec, TimeUnit.SECONDS));
    }

    /**
     * Sends the params as a query to the daemon's HTTP port and returns the reply body, whatever
     * its status (the daemon answers with 400 for most replies).
     */
    public static String sendRequestToDaemon(Map<String, String> params) throws IOException {
        List<NameValuePair> query = new ArrayList<>();
        params.forEach((key, value) -> query.add(new BasicNameValuePair(key, value)));
        HttpGet request = new HttpGet(DAEMON_URL + "?" + URLEncodedUtils.format(query, StandardCharsets.UTF_8));
        // 5 s to connect, then up to 120 s of silence allowed while waiting for the reply.
        request.setConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(120000).build());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The handler reads the body before the client closes. A reply with no body gives "".
            // The status code is never checked.
            return client.execute(request,
                    response -> response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
        }
    }

    public static String readUserNameFromConsole() {
        Console console = System.console();
        // Without a console, such as when input is piped, this reads from the shared stdin reader.
        // It returns null at end of input.
        return console != null ? console.readLine() : readStdinLine();
    }

    public static char[] readPasswordFromConsole() {
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword();
            // readPassword returns null at end of input. Both paths give an empty array instead,
            // so callers never get null.
            return password == null ? new char[0] : password;
        }
        String line = readStdinLine();
        return line == null ? new char[0] : line.toCharArray();
    }

    /** One reader for all prompts, so lines it buffered ahead are not lost; a new one if System.in is replaced. */
    private static synchronized String readStdinLine() {
        try {
            if (stdin == null || stdinSource != System.in) {
                stdinSource = System.in;
                stdin = new BufferedReader(new InputStreamReader(System.in));
            }
            return stdin.readLine();
        } catch (IOException e) {
            // Wrapped as unchecked so the prompt methods need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
