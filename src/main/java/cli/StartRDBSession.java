/*
 * Starts a remote debugging session against a cloud device from the command line. Once the base
 * command has parsed and validated the options, act reserves the device and stops there if the
 * reservation fails. Otherwise it builds a token-based session and starts debugging on the agent,
 * then blocks until debugging stops or the remote session is no longer alive. validateParamas sets
 * the port that act passes to the session, so validation must run before act. Two shutdown hooks
 * run cleanup on exit: one stops the debugger through onFinish, and with --debug-safari another
 * closes the Safari connection.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.commons.os.OsType;
import com.experitest.image.agent.InternalException;
import com.experitest.service.common.ServiceUri;

import daemon.RemoteDebuggingHttpCommandsHandler;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.DebugOnAgentWithToken;
import altavio.RemoteDebuggingRequests;
import altavio.RemoteDebuggingResponse;
import altavio.RemoteDebuggingSessionWithToken;

import utils.SleepingBeauty;

class StartRDBSession extends Command {
    private static final Logger _log = LoggerFactory.getLogger(StartRDBSession.class);
    /**
     * Kept as a field because the Safari shutdown hook and the monitor loop read its URL and token
     * after act has moved on; the hook lambda reads the field when it runs, not when it is
     * created.
     */
    private RemoteDebuggingResponse rdbResponse = null;

    @Parameter(names = "--serial-number", description = "The serial number of the device", required = true)
    public String udid = null;

    @Parameter(names = "--url", description = "Url of cloud server", required = true)
    public String url = null;

    @Parameter(names = "--debug-safari", description = "clear safari connections before starting to debug")
    public boolean debugSafari = false;

    @Parameter(names = "--access-key", description = "accessKey", required = true)
    public String accessKey = null;

    @Parameter(names = "--app-src", description = "application source code")
    public String appSrc = null;

    @Parameter(names = "--app-binary", description = "app binary file")
    public String appBinaryFile = null;


    /**
     * Stays null until reservation succeeds and the session is built, so onFinish skips stopping
     * when act returned early.
     */
    protected DebugOnAgentWithToken debugOnAgent = null;
    /**
     * Set from the URL scheme in act, then passed to the session and to every liveness check.
     */
    boolean isSecured = false;

    @Override
    public void act() throws Exception {

        URI uri = new URI(url);
        isSecured = "https".equalsIgnoreCase(uri.getScheme());


        // Runs before the reservation, so bad local paths fail without a device being reserved.
        verifyAppCodeParams();

        // Sends the operating system of the machine running the CLI, not the device's.
        rdbResponse = RemoteDebuggingRequests.reserveDevice(uri, udid, OsType.current(), accessKey);
        if (!rdbResponse.getRemoteDebuggingResponseStatus().isReservationSuccess()) {
            System.err.println("Failed to reserve device for debugging");
            System.err.println(rdbResponse.getRemoteDebuggingResponseStatus().getFailureString());
            // Returns before any shutdown hook or monitor is set up, so nothing is left to stop.
            return;
        }

        if(debugSafari) {
            // Closes existing Safari clients first, using the agent URL from the reservation
            // response together with the cloud URI. The hook closes the debugging Safari
            // connection again when the JVM exits.
            RemoteDebuggingRequests.closeSafariClients(new ServiceUri(rdbResponse.getUrl()),new ServiceUri(uri),udid,accessKey);
            Runtime.getRuntime().addShutdownHook(new Thread(()->RemoteDebuggingRequests.closeRDBSafariConnection(new ServiceUri(rdbResponse.getUrl()),new ServiceUri(uri),udid,accessKey)));

            System.out.println("Please make sure device support folder exists under: " + RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH);
            System.out.println("If such folder does not exist, please open xcode, and wait for it to fetch device symbols");
        }

        // Only an "ios" device type triggers the macOS check; "android" and any other type skip
        // it.
        if (!"android".equalsIgnoreCase(rdbResponse.getDeviceType())) {
            if ("ios".equalsIgnoreCase(rdbResponse.getDeviceType())) {
                validateMacOS();
            }
        }

        // this.port is still 0 unless validateParamas ran first; it is passed for both port
        // arguments.
        RemoteDebuggingSessionWithToken rdbSession = new RemoteDebuggingSessionWithToken(rdbResponse.getDeviceType(),
                uri.getHost(), this.port, this.port, rdbResponse.getUrl(),
                rdbResponse.getDeviceudid(), rdbResponse.getToken(), this.isSecured, accessKey, appSrc, appBinaryFile);

        debugOnAgent = new DebugOnAgentWithToken(rdbSession);
        debugOnAgent.startDebug();

        // Registered only after startDebug, so the hook's onFinish finds a non-null agent to stop.
        addShutDownHook();

        _log.trace("Monitor reservation and debug session");
        monitorStatusReservationAndDebugging();
    }

    /**
     * Checks nothing unless both --app-binary and --app-src are given; if only one is set, it is
     * passed on unchecked.
     */
    private void verifyAppCodeParams() {
        if(this.appBinaryFile==null || this.appSrc==null) return;

        File appDerivedDataFile = new File(this.appBinaryFile);
        File appSrcFile = new File(this.appSrc);
        // The binary path only has to exist, as a file or a directory; the source path must be an
        // existing directory.
        if(!appDerivedDataFile.exists()){
            throw new IllegalStateException("--derived-data should point to valid file");
        }
        if(!appSrcFile.exists() || !appSrcFile.isDirectory()){
            throw new IllegalStateException("--app-src should point to valid directory");
        }

    }

    /**
     * The hook calls onFinish when the JVM exits, including on Ctrl+C. Exceptions are logged
     * inside the hook thread rather than left to escape it.
     */
    private void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread("seetest-remote-debugging-cli app-shutdown-hook") {
            @Override
            public void run() {
                try {
                    onFinish();
                } catch (Exception e) {
                    _log.error("Failed to shutdown", e);
                }
            }
        });

    }

    /**
     * Returns only when the agent reports it is no longer debugging or the server says the session
     * is dead. Because isDebugging is tested first, no liveness request is sent once debugging has
     * stopped. For example, if debugging stops at the third second, the inner loop breaks, the
     * condition fails at once, and no network call is made.
     */
    private void monitorStatusReservationAndDebugging() {
        // Checks debugging every second and the remote session about every ten seconds
        do {
            for(int i=0 ; i < 10 ; ++i) {
                SleepingBeauty.sleep(1000);
                if (!debugOnAgent.isDebugging()) {
                    // This break leaves only the for loop; the do-while condition then ends the
                    // monitor, because isDebugging is now false.
                    break;
                }
                _log.trace("monitorStatusReservationAndDebugging - still debugging");
            }
        } while (debugOnAgent.isDebugging() && RemoteDebuggingRequests.isRemoteDebuggingSessionAlive(
                rdbResponse.getUrl(), rdbResponse.getToken(), isSecured));

        _log.trace("monitorStatusReservationAndDebugging - monitor loop ended");
        _log.info("Session with the device has ended");
        System.out.println("Session with the device has ended");
    }

    @Override
    public void onFinish() {
        // Also reached through the shutdown hook, so it can run after act has already returned.
        if (debugOnAgent != null) {
            debugOnAgent.stopDebug();
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to connect to server : " + url;
    }

    @Override
    public String getOperationString() {
        return "connecting to server and remote debugging";
    }

    @Override
    public void parseParamas() {
        // Registering this object as the JCommander subcommand lets parse fill the @Parameter
        // fields above.
        commander.addCommand(StartRDBSession.COMMANDS.START_REMOTE_DEBUGGING.toString(), this);
        commander.parse(getArgs());
    }

    /**
     * Effective cloud port, 0 until validateParamas derives it.
     */
    int port;

    @Override
    public void validateParamas()
    {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // A malformed URL is reported as a user input error before act ever runs.
            throw new InternalException(e, "Failed to parse cloud url", "USER_INPUT_ERROR");
        }

        if (uri.getPort() == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        } else {
            port = uri.getPort();
        }

        validateIpAndPort(uri.getHost(), port);
        validateUdid(udid);
    }

    /**
     * Builds help with commons-cli only for display; the options shown are the flags this command
     * parses.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        // SERIAL NUMBER
        OptionBuilder.withDescription("The serial number of the device");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("serial number");
        OptionBuilder.withLongOpt("serial-number");
        options.addOption(OptionBuilder.create());

        // URL
        OptionBuilder.withDescription("Url of cloud server");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("cloud url");
        OptionBuilder.withLongOpt("url");
        options.addOption(OptionBuilder.create());

        // ACCESS KEY
        OptionBuilder.withDescription("Connect to the device using the access key");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("access key");
        OptionBuilder.withLongOpt("access-key");
        options.addOption(OptionBuilder.create());

        // SECURE
        OptionBuilder.withDescription("Secure");
        // -secure, -trustStorePath, -v and -timeout are created with short names only, so the help
        // shows them with a single dash.
        options.addOption(OptionBuilder.create("secure"));

        // TRUST STORE
        OptionBuilder.withDescription("Truststore path, if the cloud is secured");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("path to trust store");
        options.addOption(OptionBuilder.create("trustStorePath"));

        // Verbose
        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));

        // Timeout
        OptionBuilder.withDescription("Timeout in sec");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("timeout in sec");
        options.addOption(OptionBuilder.create("timeout"));

        OptionBuilder.withDescription("clear safari connections before starting to debug");
        OptionBuilder.withLongOpt("debug-safari");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withDescription("application source code");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("app source folder");
        OptionBuilder.withLongOpt("app-src");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withDescription("app binary file");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("app binary file");
        OptionBuilder.withLongOpt("app-binary");
        options.addOption(OptionBuilder.create());

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(180);
        formatter.printHelp(COMMANDS.START_REMOTE_DEBUGGING + " --serial-number <serial number> --url <cloud url> --access-key <access key>" +
                        " [--debug-safari] [--app-src <app source folder>] [--app-binary <app binary file>]" +
                        " [-secure] [-trustStorePath <path to trust store>] [-v] [-timeout <timeout in sec>]",
                "Connecting to cloud server and Starting remote debugging",
                options, "");
    }
}
