/*
 * Serves a local HTTP control API in which the "command" query parameter picks a handler, and each
 * handler returns null on success or an error text that handle turns into a 400 reply.
 * Remote-debugging sessions are kept per udid in a concurrent map. Starting a session opens
 * Android or iOS forwarding and starts a monitoring thread. That thread, or a STOP request, tears
 * down the forwarding, stops the thread and removes the map entry. The remaining commands check,
 * generate, copy and delete iOS device-support symbol folders under users' home directories, using
 * macOS shell commands and a canonical-path check that confines writes and deletes to those
 * folders. A handler that sends its own headers makes handle skip sending them.
 */
package daemon;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.experitest.commons.os.OsType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.HttpHeaders;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;
import altavio.RemoteDebuggingRequests;
import altavio.RemoteDebuggingResponse;
import altavio.RemoteDebuggingSessionWithToken;

import utils.ShellExecution;
import utils.Utils;

/**
 * One instance serves every request, so the session map and the isSecure flag are shared by all
 * request handling and by every heartbeat monitoring thread it starts.
 */
public class RemoteDebuggingHttpCommandsHandler implements HttpHandler {

    private static Logger _log =
            LoggerFactory.getLogger(RemoteDebuggingHttpCommandsHandler.class);
    /**
     * Twenty seconds in milliseconds. A monitoring thread wakes every ten seconds, so a silent
     * session is torn down roughly 20 to 30 seconds after its last heartbeat.
     */
    private static final long MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT = 20l * 1000;

    /**
     * Query values map to these constants in getCommandFromRequest, so a wire name can differ from
     * its constant ("upload_symbols" gives COPY_IOS_SYMBOLS). START_RDB and START_REMOTE_DEBUGGING
     * take the same handler.
     */
    public enum Command {START, HEARTBEAT, STOP, TEST, UNKNOWN, CHECK_IF_DEVICE_RUNNING,
        CHECK_IOS_SYMBOLS, GENERATE_IOS_SYMBOLS, DELETE_IOS_SYMBOLS, COPY_IOS_SYMBOLS, GET_VERSION, IS_ALIVE, STOP_RDB, START_RDB, START_REMOTE_DEBUGGING}

    private final static Gson gson = new Gson();
    /**
     * Keyed by udid; an entry exists exactly while a session is running. It is concurrent because
     * monitoring threads remove entries while requests read and add them.
     */
    private Map<String, RemoteDebugSession> deviceRemoteDebuggingSessionsMap =
            null;
    /**
     * Passed only to sessions built by the START command; START_REMOTE_DEBUGGING reads its own
     * isSecure query parameter instead.
     */
    private final boolean isSecure;
    /**
     * Relative to a home folder. It is joined with the daemon's own home below and with each
     * logged-in user's home in the symbol checks.
     */
    public static final String IOS_SYMBOLS__BASIC_PATH = "/Library/Developer/Xcode/iOS DeviceSupport";

    /**
     * Only this architecture changes the expected folder name (see getExpectedDirName); any other
     * arch value, or none, is ignored.
     */
    private static final String IOS_ARCH_ARM64E_SUFFIX = "arm64e";

    /**
     * Computed once at class load from the home of the user running the daemon; GENERATE, COPY and
     * DELETE fall back to it when no folder is given.
     */
    public static final String IOS_SYMBOLS_PATH = System.getProperty("user.home") + IOS_SYMBOLS__BASIC_PATH;

    public RemoteDebuggingHttpCommandsHandler(boolean isSecure) {
        _log.info("Starting RemoteDebuggingHttpCommandsHandler");
        deviceRemoteDebuggingSessionsMap = new ConcurrentHashMap<>();
        this.isSecure = isSecure;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        _log.info("Got HTTP request: " + httpExchange.getRequestURI());
        String response = null;
        int returnCode = HttpURLConnection.HTTP_OK;
        // Runs for every request, unknown commands included, before the command is parsed.
        RDBLastAccessMonitor.getInstance().updateLastCommandTime();
        // Handlers follow one contract: null means success and a string means an error.
        // CHECK_IOS_SYMBOLS is the exception, since it returns its JSON result after sending its
        // own headers.
        switch (getCommandFromRequest(httpExchange)) {
            case START: {
                response = handleStartCommand(httpExchange);
                break;
            }
            case HEARTBEAT: {
                response = handleHeartbeatCommand(httpExchange);
                break;
            }
            case STOP: {
                response = handleStopCommand(httpExchange);
                break;
            }
            case TEST: {
                response = "test";
                break;
            }
            case CHECK_IF_DEVICE_RUNNING: {
                response = handleCheckIfDeviceRunningCommand(httpExchange);
                break;
            }
            case CHECK_IOS_SYMBOLS: {
                response = handleCheckIOSSymbolsCommand(httpExchange);
                break;
            }
            case GENERATE_IOS_SYMBOLS: {
                response = handleGenerateSymbolsCommand(httpExchange);
                break;
            }
            case DELETE_IOS_SYMBOLS: {
                response = handleDeleteSymbolsCommand(httpExchange);
                break;
            }
            case COPY_IOS_SYMBOLS: {
                response = handleCopyIOSSymbolsCommand(httpExchange);
                break;
            }
            case GET_VERSION: {
                response = Daemon.getVersion();
                break;
            }
            case IS_ALIVE: {
                response = ALIVE;
                break;
            }
            case STOP_RDB: {
                _log.debug("Got request to stop daemon");
                // Exits on another thread: the shutdown hook stops this server, which waits for
                // the thread that runs this handler.
                new Thread(() -> System.exit(0)).start();
                break;
            }
            case START_RDB:
            case START_REMOTE_DEBUGGING:{
                response = handleStartRemoteDebugging(httpExchange);
                break;
            }
            case UNKNOWN:
            default: {
                response = "Unknown Command";
                break;
            }

        }

        // Status rule: null (success, or STOP_RDB) becomes an empty 200 body, and "test", the
        // version text and ALIVE are 200. Any other text is treated as an error and gets 400, for
        // example "Unknown Command" or a CHECK_IF_DEVICE_RUNNING "not running" message.
        if (response == null) {
            response = "";
        } else {
            if (response.equals("test")) {
                response =
                        "Connection to website is now approved in your browser!";
            } else if (!response.equals(Daemon.getVersion()) && !response.equals(ALIVE)) {
                returnCode = HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }

        httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin","*");

        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        // getResponseCode stays -1 until headers are sent. The check skips a second send when the
        // handler already sent its own status, as CHECK_IOS_SYMBOLS does with 200, 400 or 542.
        if(100 > httpExchange.getResponseCode()) {
            httpExchange.sendResponseHeaders(returnCode, body.length);
        }

        OutputStream os = httpExchange.getResponseBody();
        os.write(body);
        // Closing the body stream completes the exchange; the length given with the headers must
        // match the UTF-8 byte count written here.
        os.close();

    }

    /**
     * Returns the decoded value of the first pair whose name matches without regard to case, or
     * null when the query is null or no pair has a value. For "UDID=abc&udid=def", "abc" is
     * returned.
     */
    String getQueryParameterValueIgnoreCase(String query, String parameterName){
        if(query == null) {
            return null;
        }

        String[] paramsAndValues = query.split("&");
        for(String paramAndValue : paramsAndValues) {
            String[] fragments = paramAndValue.split("=");
            // Only the second fragment is used, so an unencoded '=' cuts the value short
            // ("url=a=b" gives "a"). A bare name or "name=" splits into one fragment and is
            // skipped.
            if(fragments[0] != null && fragments[0].equalsIgnoreCase(parameterName) && fragments.length > 1){
                try {
                    return URLDecoder.decode(fragments[1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    _log.error("Failed to decode: " + fragments[1], e);
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * A missing "command" parameter and an unrecognised value both give UNKNOWN, which handle
     * answers with "Unknown Command" and 400.
     */
    Command getCommandFromRequest(HttpExchange httpExchange) {
        String commandValue = getQueryParameterValueIgnoreCase(httpExchange.getRequestURI().getQuery(), "command");
        if(commandValue == null) {
            return Command.UNKNOWN;
        }

        switch (commandValue.toLowerCase()) {

            // Daemon commands
            case "start":
                return Command.START;
            case "stop":
                return Command.STOP;
            case "heartbeat":
                return Command.HEARTBEAT;
            case "test":
                return Command.TEST;
            case "check_if_device_running":
                return Command.CHECK_IF_DEVICE_RUNNING;
            case "check_symbols":
                return Command.CHECK_IOS_SYMBOLS;
            case "generate_symbols":
                return Command.GENERATE_IOS_SYMBOLS;
            case "delete_symbols":
                return Command.DELETE_IOS_SYMBOLS;
            case "upload_symbols":
                return Command.COPY_IOS_SYMBOLS;
            case "get_version":
                return Command.GET_VERSION;
            case "is_alive":
                return Command.IS_ALIVE;
            case "stop_rdb":
                return Command.STOP_RDB;
            case "start_rdb":
                return Command.START_RDB;
            case "start_remote_debugging":
                return Command.START_REMOTE_DEBUGGING;

            default:
                return Command.UNKNOWN;
        }
    }

    /**
     * A session counts as running only while its udid is in the map; the map entry is added last
     * when a session starts and removed last when it stops.
     */
    boolean isRemoteDebuggingRunning(String deviceId) {
        return deviceRemoteDebuggingSessionsMap.containsKey(deviceId);
    }

    /**
     * Reserves the device on the server named by the url parameter, then builds a session from the
     * reservation's URL and token. A validation failure, a refused reservation or any exception
     * becomes the returned error text.
     */
    String handleStartCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String deviceType = getQueryParameterValueIgnoreCase(query, "type");
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String serverUrl = getQueryParameterValueIgnoreCase(query, "url");
        String accessKey = getQueryParameterValueIgnoreCase(query, "accessKey");
        String response = validateParameter(deviceType, deviceId, serverUrl);

        if(response != null) {
            return response;
        }

        try {
            URI serverRemoteAddress =
                    new URI(serverUrl);

            // The udid, the current OS type and the access key go to the server, and the call
            // returns a status, a URL and a token.
            RemoteDebuggingResponse rdbResponse =
                    RemoteDebuggingRequests.reserveDevice(serverRemoteAddress,
                            deviceId, OsType.current(), accessKey);

            if (!rdbResponse.getRemoteDebuggingResponseStatus().isReservationSuccess()) {
                _log.error("Failed to reserve device for debugging");
                _log.error(rdbResponse.getRemoteDebuggingResponseStatus().getFailureString());
                return "Failed to reserve device for debugging";
            }

            // The server URL's port is passed for both port arguments. A URL without an explicit
            // port gives -1 from URI.getPort.
            RemoteDebuggingSessionWithToken session = new RemoteDebuggingSessionWithToken(
                    deviceType, serverUrl,
                    serverRemoteAddress.getPort(),
                    serverRemoteAddress.getPort(),
                    rdbResponse.getUrl(), deviceId,
                    rdbResponse.getToken(), isSecure, accessKey);
            // Forwarding starts before monitoring and before the map entry. If forwarding throws,
            // the catch returns before the session is registered or watched.
            startForwarding(session);
            startHeartbeatMonitoringThread(session);
            deviceRemoteDebuggingSessionsMap.put(deviceId, session);
            _log.info("START command for device " + session.getDeviceId());

        } catch (Exception e) {
            _log.error("Error starting forwarding for rdb session ", e);
            return e.getMessage();
        }

        return null;
    }

    /**
     * Shared by both start commands. It returns the first failing rule's message, or null when the
     * type is android or ios (any case), iOS is requested on macOS, and the udid has no running
     * session.
     */
    private String validateParameter(String deviceType, String deviceId, String serverUrl) {
        String response;
        if (deviceType == null || serverUrl == null || deviceId == null) {
            response = "Missing parameter in START command";
            _log.error(response);
            return response;
        }

        if (!deviceType.equalsIgnoreCase("android") && !deviceType.equalsIgnoreCase("ios")) {
            response = "Unsupported device type in START command";
            _log.error(response);
            return response;
        }

        // iOS sessions are refused on any other OS, so iOS forwarding is only started on macOS.
        if (deviceType.equalsIgnoreCase("ios") && !SystemUtils.IS_OS_MAC) {
            response = "iOS remote debugging is only supported on Mac machine";
            _log.error(response);
            return response;
        }

        // Together with the next check, this rejects a second start for any udid already in the
        // map, whatever the device type.
        if (!deviceType.equalsIgnoreCase("ios") && isRemoteDebuggingRunning(deviceId)) {
            response = "START command is invalid as remote debugging is already running";
            _log.error(response);
            return response;
        }

        if (deviceType.equalsIgnoreCase("ios") && isRemoteDebuggingRunning(deviceId)) {
            response = "START command is invalid as remote debugging is already running";
            _log.error(response);
            return response;
        }

        return null;
    }

    /**
     * Builds a session directly from query values (host, port, token, agent URL) without a
     * reservation call. The access key is empty, and the agentUrl value is what validateParameter
     * checks for null.
     */
    String handleStartRemoteDebugging(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String deviceType = getQueryParameterValueIgnoreCase(query, "type");
        String host = getQueryParameterValueIgnoreCase(query, "host");
        String token = getQueryParameterValueIgnoreCase(query, "token");
        String agentPort = getQueryParameterValueIgnoreCase(query, "port");
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String agentUrl = getQueryParameterValueIgnoreCase(query, "agentUrl");
        // This local string shadows the isSecure field; only this request's value affects the
        // session built here.
        String isSecure = getQueryParameterValueIgnoreCase(query, "isSecure");
        String response = validateParameter(deviceType, deviceId, agentUrl);

        if (response != null) {
            return response;
        }

        int port = 0;
        try{
            // A missing port reaches parseInt as null, which also throws NumberFormatException, so
            // it gets the same "Invalid port" reply.
            port = Integer.parseInt(agentPort);
        } catch (NumberFormatException e) {
            response = "Invalid port parameter in START command";
            _log.error(response);
            return response;
        }
        try {
            // The same parsed port fills both port arguments. Boolean.parseBoolean gives true only
            // for "true" in any case, so a missing isSecure means false.
            RemoteDebuggingSessionWithToken session = new RemoteDebuggingSessionWithToken(deviceType, host, Integer.parseInt(agentPort), port,
                    agentUrl, deviceId, token, Boolean.parseBoolean(isSecure), "");
            startForwarding(session);
            startHeartbeatMonitoringThread(session);
            deviceRemoteDebuggingSessionsMap.put(deviceId, session);
            _log.info("START command for device " + session.getDeviceId());
        } catch (Exception e) {
            _log.error("Error starting forwarding for rdb session ", e);
            return e.getMessage();
        }
        return null;
    }

    /**
     * Keeps a session alive by stamping the current time, which the monitoring thread compares
     * against MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT.
     */
    String handleHeartbeatCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String response = null;


        if (deviceId == null) {
            response = "Missing deviceId parameter in HEARTBEAT command";
            _log.error(response);
            return response;
        }

        RemoteDebugSession session =
                deviceRemoteDebuggingSessionsMap.get(deviceId);
        if (session == null) {
            response =
                    "Invalid HEARTBEAT command: " + "Remote debugging session has not started yet for device " + deviceId;
            _log.error(response);
            return response;
        }

        // Clients must send this well inside the 20 second limit, for example every few seconds,
        // or the session is torn down.
        session.setLastHeartbeatTime(System.currentTimeMillis());
        return null;
    }

    /**
     * Performs the same teardown as a heartbeat timeout: stop forwarding, flag the monitoring
     * thread to end, then drop the map entry so the udid can be started again.
     */
    String handleStopCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String response = null;


        if (deviceId == null) {
            response = "Missing deviceId parameter in STOP command";
            _log.error(response);
            return response;
        }

        RemoteDebugSession session =
                deviceRemoteDebuggingSessionsMap.get(deviceId);
        if (session == null) {
            response = "Invalid STOP command: No remote debugging session running for device " + deviceId;
            _log.error(response);
            return response;
        }


        try {
            // stopping forwarding and heartbeat monitoring thread
            stopForwarding(session);
            stopHeartbeatMonitoringThread(session);
            deviceRemoteDebuggingSessionsMap.remove(deviceId);
            _log.info("STOP command for device " + session.getDeviceId());
        } catch (Exception e) {
            _log.error("Error starting forwarding for rdb session " + session,
                    e);
            return e.getMessage();
        }

        return null;
    }


    /**
     * The answer lies in the status code: a running session yields null and so an empty 200. A
     * missing session yields a message and so a 400.
     */
    String handleCheckIfDeviceRunningCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
        String response = null;


        if (deviceId == null) {
            response =
                    "Missing deviceId parameter in CHECK_IF_DEVICE_RUNNING command";
            _log.error(response);
            return response;
        }

        _log.info("CHECK_IF_DEVICE_RUNNING command for device " + deviceId);

        RemoteDebugSession session =
                deviceRemoteDebuggingSessionsMap.get(deviceId);
        if (session == null) {
            response = "CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device " + deviceId;
            _log.info(response);
            return response;
        }

        return null;
    }

    @VisibleForTesting
    String getCurrentConsoleOwner() throws IOException {
        // stat prints "<uid> <name>" for the console device and cut keeps the second field, so the
        // result is the user name alone.
        return ShellExecution.runMacCommand("stat -f '%u %Su' /dev/console | cut -d\" \" -f2").trim();
    }

    @VisibleForTesting
    Stream<String> getLoggedInUsers() throws IOException {
        String consoleOwner = getCurrentConsoleOwner();

        // Keeps the first space-separated column of each line of last that still shows "logged
        // in", so a user with several open sessions appears once after distinct.
        String loggedInUsers = ShellExecution.runMacCommand("last | grep \"logged in\" | cut -f 1 -d \" \"");

        // the current console owner, if logged in, is sorted to the front of the list
        return Arrays
                .stream(loggedInUsers.split(System.lineSeparator()))
                .map(String::trim)
                .distinct()
                .filter(un -> !un.isEmpty())
                .sorted((a,b) -> consoleOwner.equals(b) ? 1 : (consoleOwner.equals(a) ? -1 : 0));
    }


    /**
     * Same as getLoggedInUsers but without duplications and with active user moved to front
     */
    @VisibleForTesting
    Stream<String> getLoggedInUsersOrdered() throws IOException {
        // Reads the console owner a second time and re-applies distinct and the same front-sorting
        // to getLoggedInUsers' output. Because sorted is stable on this ordered stream, the other
        // users keep their order.
        String consoleOwner = getCurrentConsoleOwner();
        return getLoggedInUsers()
                .distinct()
                .sorted((a,b) -> consoleOwner.equals(b) ? 1 : (consoleOwner.equals(a) ? -1 : 0));
    }

    @VisibleForTesting
    String getUserHomeFolder(String userName) throws IOException {
        // The user name is put into the shell command as given. The dir line looks like "dir:
        // /Users/name", and after cut and trim only the path remains; an unknown user gives an
        // empty string.
        final String path = ShellExecution.runMacCommand("dscacheutil -q user -a name " +userName + " | grep ^dir | cut -d\":\" -f2");
        return path.trim();
    }

    /**
     * One result per logged-in user whose home lookup succeeds and names an existing directory.
     * Each result pairs that user's symbols root with whether "<version>/.finalized" exists under
     * it.
     */
    private List<PathExistsResult> checkSymbolsForVersionExistsForAllUsers(String version) throws IOException {
        return getLoggedInUsersOrdered()
                .map(n -> {
                    try {
                        return getUserHomeFolder(n);
                    } catch (IOException e) {
                        _log.warn("Cannot get user home folder for " + n, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .filter(p -> new File(p).isDirectory())
                .map(userHomePath -> Paths.get(userHomePath, IOS_SYMBOLS__BASIC_PATH).toAbsolutePath())
                    .map(path -> new PathExistsResult(path.toFile().toString(),
                    Paths.get(path.toString(), version, ".finalized").toFile().exists()))
                .collect(Collectors.toList());
    }

    /**
     * Example: version "15.4" with arch "arm64e" gives "15.4 arm64e", while arch "arm64" or null
     * gives "15.4".
     */
    String getExpectedDirName(String version, String arch) {
        if(IOS_ARCH_ARM64E_SUFFIX.equals(arch)) {
            return version + " " + arch;
        } else {
            return version;
        }
    }

    /**
     * With a path parameter the reply is one JSON result for that path; without one it is a JSON
     * list for every logged-in user. This handler sends its own headers on every path, so handle
     * only writes the body.
     */
    String handleCheckIOSSymbolsCommand(HttpExchange httpExchange) throws IOException {
        String query = httpExchange.getRequestURI().getQuery();
        String path = getQueryParameterValueIgnoreCase(query, "path");
        String version = getQueryParameterValueIgnoreCase(query, "version");
        String arch = getQueryParameterValueIgnoreCase(query, "arch");
        // The arch suffix applies to the existence check here.
        String iosVersionDirectory = getExpectedDirName(version, arch);
        String response;

        if (version == null) {
            response = "Missing parameter in CHECK_IOS_SYMBOLS command";
            _log.error(response);
            // The length given here is the character count of this ASCII message, which equals its
            // byte count.
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, response.length());
            return response;
        }

        if (path != null && !path.trim().isEmpty()) { // user provided custom path
            _log.info("CHECK_IOS_SYMBOLS command at path:" + path + " version: " + version);
            response = gson.toJson(new PathExistsResult(path, Paths.get(path, iosVersionDirectory, ".finalized").toFile().exists()));
        } else {
            try {
                _log.info("CHECK_IOS_SYMBOLS command in all users folders. iOS version: " + iosVersionDirectory);
                response = gson.toJson(checkSymbolsForVersionExistsForAllUsers(iosVersionDirectory));
            } catch (IOException e) {
                response = "CHECK_IOS_SYMBOLS command - unable to find user home directory";
                _log.error(response);
                // A custom status code, used only when listing users or their home folders fails.
                httpExchange.sendResponseHeaders(542, response.length());
                return response;
            }
        }

        httpExchange.getResponseHeaders().add(HttpHeaders.ACCESS_CONTROL_ALLOW_HEADERS, HttpHeaders.CONTENT_TYPE);
        httpExchange.getResponseHeaders().add(HttpHeaders.ACCESS_CONTROL_ALLOW_METHODS, "GET, POST");
        httpExchange.getResponseHeaders().add(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "*");

        // The length is the UTF-8 byte count so it matches the body handle writes; handle then
        // skips its own header send and its 400 rule.
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.getBytes(StandardCharsets.UTF_8).length);

        return response;
    }

    /**
     * Builds symbols for one iOS version from a bundled template. It first clears any partial
     * folder, then unzips the template into a temporary folder, stamps the Xcode version into its
     * Info.plist, copies it into place and opens its permissions.
     */
    String handleGenerateSymbolsCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String dir = getQueryParameterValueIgnoreCase(query, "dest");
        String version = getQueryParameterValueIgnoreCase(query, "version");
        String xcodeVersion = getQueryParameterValueIgnoreCase(query, "xcodeVersion");
        String arch = getQueryParameterValueIgnoreCase(query, "arch");
        String iosVersionDirectory = getExpectedDirName(version, arch);

        String response = null;
        if (version == null) {
            response = "Missing deviceId parameter in GENERATE_IOS_SYMBOLS command";
            _log.error(response);
            return response;
        }

        // Without an xcodeVersion parameter the installed Xcode version is read; only an
        // IOException rejects the request.
        if (xcodeVersion == null || xcodeVersion.trim().isEmpty()) {
            try {
                xcodeVersion = getXcodeVersion();
                _log.info("Using Xcode version " + xcodeVersion);
            } catch (IOException e) {
                response = "GENERATE_IOS_SYMBOLS: can't find Xcode installation. Request rejected.";
                _log.error(response);
                return response;
            }
        }

        // if the specific version already exists
        if (dir == null || dir.trim().isEmpty()) {
            // The default is the daemon user's own symbols folder.
            dir = IOS_SYMBOLS_PATH;
        }

        // The target is "<dest>/<version or version arch>". It must fall inside an allowed symbols
        // folder before anything is deleted or written.
        File directory = new File(dir, iosVersionDirectory);
        if (!isInsideIosSymbolsPath(directory)) {
            response = "GENERATE_IOS_SYMBOLS : Destination path is not valid: " + dir;
            _log.error(response);
            return response;
        }
        // A finalized folder is left untouched and reported. An unfinalized one is treated as a
        // partial copy and deleted before regenerating.
        boolean exist = directory.exists();
        if (exist) {
            boolean finalized = new File(directory, ".finalized").exists();
            if (finalized) {
                response = "GENERATE_IOS_SYMBOLS: symbols already exist at path:" + dir + " - didn't generate symbols";
                return response;
            } else {
                try {
                    FileUtils.deleteDirectory(directory);
                } catch (IOException e) {
                    _log.debug("GENERATE_IOS_SYMBOLS: un-finalised dir exists, failed to delete it", e);
                    response = "GENERATE_IOS_SYMBOLS: partially downloaded symbols already exist at path:" + dir + " and cannot be deleted - didn't generate symbols";
                    return response;
                }
            }
        }

        File temp = null;
        try {
            // A fresh temporary folder per request keeps concurrent generations apart; the finally
            // block removes it whether or not generation succeeds.
            temp = Files.createTempDirectory("seetest-remote-debugging-daemon").toFile();

            // copy the resource of ios DeviceSupport
            File folder = new File(temp, "ios-symbols-template");
            // The archive path is relative to the daemon's working directory.
            Utils.unzipArchive(new File("./bin/native/ios-symbols-template.zip"), folder);

            // rename the "ios-symbols-template" folder to ios version
            folder.renameTo(new File(folder.getAbsoluteFile() + version));

            // The new name is the old absolute path with the version appended and no separator,
            // e.g. ".../ios-symbols-template15.4". Next, the Info.plist in that folder gets the
            // Xcode version, the folder's contents are copied to the target, and the target is
            // made world-writable.
            folder = new File(folder.getAbsoluteFile() + version);

            // change the version at Info.plist
            changeVersionAtInfoPlist(folder, xcodeVersion);

            // copy the folder:
            FileUtils.copyDirectory(folder, directory);

            // chmod 777
            chmod777(directory);

            _log.info("GENERATE_IOS_SYMBOLS command at path:" + dir + " version: " + iosVersionDirectory);

        } catch (Exception e) {
            response = "GENERATE_IOS_SYMBOLS : Failed with exception: " + e;
            _log.error(response);
            return response;
        } finally {
            // deleteQuietly accepts null, which covers a failure before the temporary folder
            // exists.
            FileUtils.deleteQuietly(temp);
        }

        return null;
    }

    /**
     * Whether the file is at or inside the iOS symbols folder of the daemon's user or of a logged-in
     * user, once links and ".." are resolved.
     */
    private boolean isInsideIosSymbolsPath(File file) {
        try {
            // The daemon user's home is always allowed, plus the home of each logged-in user as
            // found by dscacheutil.
            List<String> homes = new ArrayList<>(Collections.singletonList(System.getProperty("user.home")));
            for (String user : getLoggedInUsersOrdered().collect(Collectors.toList())) {
                homes.add(getUserHomeFolder(user));
            }
            // Canonical form resolves symbolic links and ".." first, so
            // "<home>/Library/Developer/Xcode/iOS DeviceSupport/../x" is refused.
            Path canonical = file.getCanonicalFile().toPath();
            for (String home : homes) {
                // Empty homes are skipped because new File("", child) resolves against the
                // filesystem root, which would allow "/Library/Developer/Xcode/iOS DeviceSupport".
                // Path.startsWith compares whole name elements, so a sibling such as "iOS
                // DeviceSupportX" does not match, while the root folder itself does.
                if (!home.isEmpty() && canonical
                        .startsWith(new File(home, IOS_SYMBOLS__BASIC_PATH).getCanonicalFile().toPath())) {
                    return true;
                }
            }
        } catch (IOException e) {
            // refused: the callers log the path
        }
        return false;
    }

    /**
     * Example: the path a'b becomes 'a'\''b', which closes the quote, adds an escaped quote and
     * reopens it, so the shell sees one argument.
     */
    @VisibleForTesting
    void chmod777(File destDir) throws IOException {
        // single quotes inside the path are escaped for the shell
        ShellExecution.runMacCommandThrows("chmod -R 777 '" + destDir.getAbsolutePath().replace("'", "'\\''") + "'");
    }

    /**
     * xcodebuild prints a line such as "Xcode 15.4", and the second space-separated field is kept.
     */
    @VisibleForTesting
    String getXcodeVersion() throws IOException {
        return ShellExecution.runMacCommand("xcodebuild -version | grep ^Xcode | cut -d' ' -f2").trim();
    }

    /**
     * Missing or unreadable plists raise RuntimeException, which the generate handler catches and
     * reports as a failure.
     */
    private void changeVersionAtInfoPlist(File folder, String version) {
        File infoPlist = new File(folder, "Info.plist");
        if (!infoPlist.exists()) {
            throw new RuntimeException("Failed to identify Info.plist");
        }
        NSDictionary rootDict = null;
        try {
            // Reads whichever plist format the file uses; the root must be a dictionary, or the
            // cast throws and is reported the same way.
            rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
            rootDict.put("Version", version);
            // Written back as XML whatever format was read.
            PropertyListParser.saveAsXML(rootDict, infoPlist);

        } catch (Exception e) {
            throw new RuntimeException("Could not parse " + infoPlist.getName(), e);
        }
    }


    /**
     * Copies the contents of src into dest, merging with existing files. A given dest must pass
     * the symbols-folder check; an empty or missing one falls back to the daemon user's symbols
     * folder without that check.
     */
    String handleCopyIOSSymbolsCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String src = getQueryParameterValueIgnoreCase(query, "src");
        String dest = getQueryParameterValueIgnoreCase(query, "dest");

        String response = null;
        if (src == null) {
            response = "Missing parameter in COPY_IOS_SYMBOLS command";
            _log.error(response);
            return response;
        }

        try {
            // Only the source's type is checked here; the thrown messages become the reply text
            // through the catch below.
            if (!new File(src).isDirectory()) {
                throw new Exception("Source path is not directory: " + src);
            }

            if (dest == null || dest.trim().isEmpty()) {
                dest = IOS_SYMBOLS_PATH;
            } else {
                if (!isInsideIosSymbolsPath(new File(dest))) {
                    throw new Exception("Destination path is not valid: " + dest);
                }
            }

            // FileUtils.copyDirectory creates dest if needed and copies src's contents into it
            // rather than nesting a src folder inside.
            FileUtils.copyDirectory(new File(src), new File(dest));
            _log.info("COPY_IOS_SYMBOLS command from:" + src + " to: " +
                    dest);

        } catch (Exception e) {
            response =
                    "COPY_IOS_SYMBOLS : Failed to copy from: " + src + " to: " + dest + " with exception: " + e;
            _log.error(response);
            return response;
        }
        return null;
    }

    /**
     * Deletes "<dir>/<version>" recursively, only when it is an existing directory inside an
     * allowed symbols folder.
     */
    String handleDeleteSymbolsCommand(HttpExchange httpExchange) {
        String query = httpExchange.getRequestURI().getQuery();
        String dir = getQueryParameterValueIgnoreCase(query, "dir");
        String version = getQueryParameterValueIgnoreCase(query, "version");

        String response = null;
        if (version == null) {
            response = "Missing parameter in DELETE_IOS_SYMBOLS command";
            _log.error(response);
            return response;
        }

        File f = null;
        try {
            if (dir == null || dir.trim().isEmpty()) {
                dir = IOS_SYMBOLS_PATH;
            }

            // The version is used as the folder name exactly as sent, so an arm64e folder must be
            // named with its suffix, e.g. "15.4 arm64e".
            f = new File(dir, version);

            // The existence test comes first, so a missing folder fails before the path check
            // runs.
            if (!f.isDirectory() || !isInsideIosSymbolsPath(f)) {
                throw new Exception("delete path is not valid: " + f.getPath());
            }
            FileUtils.deleteDirectory(f);
            _log.info("DELETE_IOS_SYMBOLS at path:" + f);

        } catch (Exception e) {
            response =
                    "DELETE_IOS_SYMBOLS : Failed to delete: " + f + " with exception: " + e;
            _log.error(response);
            return response;
        }

        return null;
    }

    /**
     * Runs one thread per session. It exits when the stop flag is set, or when it finds the
     * heartbeat too old, in which case it performs the same teardown as STOP itself.
     */
    private void startHeartbeatMonitoringThread(final RemoteDebugSession session) {
        // The flag is cleared before the thread starts so the loop is entered even if a flag was
        // set on this session earlier.
        session.setStopHeartbeatThread(false);
        new Thread("Remote Debugging Heartbeat Monitoring Thread for device " + session.getDeviceId()) {
            @Override
            public void run() {


                while (!session.shouldStopHeartbeatThread()) {

                    try {
                        // An interrupt only cuts the sleep short; the loop continues and the flag
                        // is checked next.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                    }

                    // A STOP received during the sleep has already torn the session down, so the
                    // thread exits here rather than tearing it down a second time.
                    if (session.shouldStopHeartbeatThread()) {
                        break;
                    }

                    // No heart beat for a while - stop remote debugging
                    if (System.currentTimeMillis() - session.getLastHeartbeatTime() > MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT){
                        _log.info("Stopping remote debugging session as no heartbeat received for device " + session.getDeviceId());
                        stopForwarding(session);
                        stopHeartbeatMonitoringThread(session);
                        // Removing the entry last lets the udid be started again once forwarding
                        // is already stopped.
                        deviceRemoteDebuggingSessionsMap.remove(session.getDeviceId());
                        break;
                    }
                }

            }
        }.start();
    }

    /**
     * Only sets the flag; the thread notices it after its current sleep, up to ten seconds later.
     */
    private void stopHeartbeatMonitoringThread(RemoteDebugSession session) {
        session.setStopHeartbeatThread(true);
    }

    /**
     * Any type other than "ios" in any case goes to the Android forwarder. validateParameter has
     * already limited the type to android or ios.
     */
    private void startForwarding(RemoteDebuggingSessionWithToken session) {
        if(session.getDeviceType().equalsIgnoreCase("ios")){
            IosNettyForwarder.getInstance().start(session);
        }
        else {
            ADBForwarderHandler.getInstance().start(session);
        }
    }

    /**
     * The type test is the reverse of startForwarding's, and both agree for the two types
     * validateParameter allows.
     */
    private void stopForwarding(RemoteDebugSession session) {
        if(session.getDeviceType().equalsIgnoreCase("android")){

            // When this is the forwarder's only device the whole Android forwarder is stopped;
            // otherwise only this device is removed and the others keep forwarding.
            if(ADBForwarderHandler.getInstance().getmState().getDevicesCount() == 1) {
                ADBForwarderHandler.getInstance().stop();
            }
            else {
                ADBForwarderHandler.getInstance().removeDevice(session.getDeviceId());
            }
        }
        else {
            IosNettyForwarder.getInstance().removeDevice(session.getDeviceId());
        }

    }

    /**
     * Returned by IS_ALIVE and exempted, like the version text, from the 400 rule in handle.
     */
    public static final String ALIVE = "ALIVE";





}
