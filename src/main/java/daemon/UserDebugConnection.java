/*
 * Serves one accepted local connection from a debugging client: startRead deserializes a single
 * DaemonData command from the socket and dispatches on it. A symbols-fetch command streams a zip
 * from the agent to disk, reporting progress as text on the same socket, then unpacks it; a test
 * command answers with a status object. Any other command opens a remote debugging session through
 * the iOS or Android forwarder singleton, optionally stages LLDB files and symlinks on the agent,
 * and then hands the socket and its object stream to a HeartBeatMonitor. If setup throws, the
 * catch block removes the device from the matching forwarder, or stops the Android forwarder when
 * it holds exactly one device.
 */
package daemon;

import com.experitest.cloudagent.api.AgentManagementService;
import com.experitest.service.common.BearerCredentials;
import com.experitest.service.common.Credentials;
import com.google.common.base.Strings;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.IosForwarderHandlerBase;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;
import altavio.RemoteDebuggingSessionWithToken;

import utils.Utils;

public class UserDebugConnection {

    private static Logger _log = LoggerFactory.getLogger(UserDebugConnection.class);
    /**
     * Connection accepted from the client; it is closed by the symbols download, by an early
     * rejection or by the error path, and otherwise passed on to the heartbeat monitor.
     */
    private Socket socket;
    /**
     * Separate local connection to the LLDB progress port, opened only when remote LLDB is enabled
     * for an iOS session; closing its object stream at the end of the try block also closes this
     * socket.
     */
    private Socket lldbProgressSocket;

    public UserDebugConnection(Socket acceptedSocket) {
        socket = acceptedSocket;
    }

    /**
     * Downloads the archive named by the response's file-name header into destDir and unzips it
     * into a sibling directory. Once the transfer starts, the zip is deleted and the client socket
     * closed whatever happens. I/O failures are logged, not thrown, so the caller gets no error.
     */
    private void downloadSymbolsWithProgressFeedback(URL url, String destDir, Credentials credentials,
                                                     BufferedWriter bufferedWriter) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Headers go on before the header read below, because reading a response header sends
            // the request.
            credentials.applyHttpHeadersTo(connection::setRequestProperty);

            String filename = connection.getHeaderField("file-name");

            Path symbolsZipPath = Paths.get(destDir, filename);
            long completeFileSize = connection.getContentLength();
            long downloadedFileSize = 0;
            long oneMegaByteReset = 0;
            // Progress is reported every 256 reads, which is 1 MB when each read fills the
            // 4096-byte buffer; e.g. for a 10 MB archive the first report is 1048576 / 10485760 *
            // 100 = Completed: 10.00%.
            int chunksInMegaByte = 256;

            try (InputStream is = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(symbolsZipPath.toFile())) {

                writeProgressToConsole(bufferedWriter, String.format(
                        "Started to download %s with size of %d[MB]%n", filename, completeFileSize / (1024 * 1024)));
                int len;
                while ((len = is.read(buffer)) > 0) {
                    downloadedFileSize += len;
                    fos.write(buffer, 0, len);
                    oneMegaByteReset += 1;
                    // The counter wraps to zero on every 256th read, and only that triggers a
                    // report.
                    oneMegaByteReset = oneMegaByteReset % chunksInMegaByte;
                    if (oneMegaByteReset == 0) {
                        double currentProgress = ((double) downloadedFileSize / (double) completeFileSize) * 100;
                        writeProgressToConsole(bufferedWriter, String.format("Completed: %.2f%%%n", currentProgress));
                    }
                }
                // Sent once the stream ends, since periodic reports fall only on 256-read
                // boundaries.
                writeProgressToConsole(bufferedWriter, "Completed: 100%");
                // For file-name App.dSYM.zip the archive is unpacked into destDir/App.dSYM, which
                // is created first if absent.
                Path symbolsDirPath = Paths.get(destDir, filename.substring(0, filename.indexOf(".zip")));
                if (!Files.exists(symbolsDirPath)) {
                    Files.createDirectories(symbolsDirPath);
                }
                Utils.unzipArchive(symbolsZipPath.toFile(), symbolsDirPath.toFile());
            } finally {
                // Runs whether or not the unzip succeeded, so only the extracted directory
                // remains; closing the socket ends the client's progress stream.
                Files.delete(symbolsZipPath);
                socket.close();
            }
        } catch (IOException e) {
            _log.error("Failed to fetch symbols", e);
        }
    }

    /**
     * Synchronized, so one connection object handles one command at a time. Reads exactly one
     * command object, and the same input stream is later given to the heartbeat monitor.
     */
    synchronized public void startRead() {
        DaemonData data = null;
        try {
            ObjectInputStream inputStream = new ObjectInputStream(socket.getInputStream());
            // Set before the first read: a filter can't be set on a stream that has been read.
            inputStream.setObjectInputFilter(HeartBeatMonitor.DAEMON_DATA_FILTER);
            data = (DaemonData) inputStream.readObject();
            if (data.getCommand() == DaemonData.DaemonCommand.FETCH_IOS_SYMBOLS) {

                try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),
                        StandardCharsets.UTF_8))) {
                    // Both the agent URL and the token are required; otherwise the client gets a
                    // plain-text error and the socket is closed.
                    if (Strings.isNullOrEmpty(data.getAgentUrl()) || Strings.isNullOrEmpty(data.getToken())) {
                        _log.warn("expected start command ");
                        writeProgressToConsole(bufferedWriter, "Null or empty parameters");
                        socket.close();
                        return;
                    }
                    // The symbols are requested by session id from the agent, and the directory
                    // carried as appSrc receives them.
                    String urlPath = data.getAgentUrl() + "/remoting/downloadSymbols/" + data.getId();

                    URL url = new URL(urlPath);
                    downloadSymbolsWithProgressFeedback(url, data.getAppSrc(), new BearerCredentials(data.getToken()),
                            bufferedWriter);
                }
                return;
            }

            // Only a non-START command whose host is present but empty is rejected here; a null
            // host passes on to the checks below.
            if (data.getCommand() != DaemonData.DaemonCommand.START && data.getHost() != null &&
                    data.getHost().isEmpty()) {
                socket.close();
                _log.warn("expected start command ");
                return;
            }

            // A test command gets back a status object carrying the inter-process port and the
            // client's secured flag; no session or heartbeat is started.
            if (data.getCommand() == DaemonData.DaemonCommand.TEST) {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
                DaemonData status = DaemonData.createTestCommand(null, Daemon.INTER_PROCESS_PORT, "",
                        data.isSecured(), null, null);
                objectOutputStream.writeObject(status);
                return;
            }

            String deviceType = data.getDeviceType();
            // The device type is compared case-insensitively, and anything other than ios is
            // treated as Android.
            if (deviceType.equalsIgnoreCase("ios")) {
                // iOS sessions forward to the usbmuxd remote port, while Android sessions pass -1
                // for it.
                RemoteDebuggingSessionWithToken rdbSession = new RemoteDebuggingSessionWithToken(
                        "ios", data.getHost(), data.getPort(), IosForwarderHandlerBase.USBMUXD_REMOTE_PORT, data.getAgentUrl(),
                        data.getId(), data.getToken(), data.isSecured(), data.getAccessKey());
                IosNettyForwarder.getInstance().start(rdbSession);
                // Remote LLDB staging reports its progress over a separate local socket, not the
                // client socket.
                if (Daemon.useRemoteLLDBProp()) {
                    lldbProgressSocket = new Socket("localhost", Daemon.INTER_PROCESS_PORT_LLDB_PROGRESS);

                    try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(lldbProgressSocket.getOutputStream())) {
                        _log.debug("Running lldb on agent side, preparing the session");
                        writeProgressToConsole(objectOutputStream, "Preparing session, please wait until done");
                        objectOutputStream.flush();
                        // Returns null when the source directory or the binary target is missing.
                        // Then no hook is installed, but the client is still told the session is
                        // prepared.
                        AppCodeTransfer appCodeTransfer = prepareLLDBOnAgentSession(data.getAppSrc(), data.getAppBinaryTarget(), rdbSession,
                                data.getAgentUrl());
                        writeProgressToConsole(objectOutputStream, "Preparing session, please wait until done");
                        if (appCodeTransfer == null) {
                            _log.debug("Cant prepare the session for remote lldb");
                        } else {
                            writeProgressToConsole(objectOutputStream, "Preparing session, please wait until done");
                            prepareLldbSession(data, appCodeTransfer, rdbSession);
                        }
                        writeProgressToConsole(objectOutputStream, "Finished Preparing session, please run app in xcode");
                    }
                }
            } else {
                RemoteDebuggingSessionWithToken rdbSession = new RemoteDebuggingSessionWithToken(
                        "android", data.getHost(), data.getPort(), -1, data.getAgentUrl(),
                        data.getId(), data.getToken(), data.isSecured(), data.getAccessKey());
                ADBForwarderHandler.getInstance().start(rdbSession);
            }

            // Reached for every iOS or Android session that started without error; the monitor
            // takes over the client socket and the already-open object stream.
            new HeartBeatMonitor(socket, inputStream, data.getId()).startMonitoring(deviceType);
        } catch (Exception e) {
            _log.error("Failed to start remote debugging ", e);
            if (data == null) {
                _log.warn("Data is null, can't close forwarding");
                return;
            }

            if (data.getDeviceType().equalsIgnoreCase("android")) {
                // With exactly one device the whole Android forwarder is stopped, which also
                // restarts the local adb server; otherwise only this device is dropped.
                if (ADBForwarderHandler.getInstance().getmState().getDevicesCount() == 1) {
                    ADBForwarderHandler.getInstance().stop();
                    IOUtils.closeQuietly(socket);
                } else {
                    ADBForwarderHandler.getInstance().removeDevice(data.getId());
                    IOUtils.closeQuietly(socket);
                }
            } else {
                IosNettyForwarder.getInstance().removeDevice(data.getId());
                IOUtils.closeQuietly(socket);
            }
        }
    }

    /**
     * writeBytes writes one byte per char and drops each high byte, so messages must stay ASCII.
     * Failures are logged and ignored, so a progress problem does not abort LLDB setup.
     */
    private void writeProgressToConsole(ObjectOutputStream objectOutputStream, String message) {
        try {
            objectOutputStream.writeBytes(message);
            objectOutputStream.flush();
        } catch (Exception e) {
            _log.error("cant write progress", e);
        }
    }

    /**
     * Unlike the object-stream variant, this one passes write failures up to the caller.
     */
    private void writeProgressToConsole(BufferedWriter bufferedWriter, String message) throws IOException {
        bufferedWriter.write(message);
        bufferedWriter.flush();
    }

    /**
     * Builds the binary path inside the agent's build products directory, writes the hook
     * configuration, creates the agent symlinks, then installs the LLDB hook; the install result
     * is only logged.
     */
    private void prepareLldbSession(DaemonData data, AppCodeTransfer appCodeTransfer, RemoteDebugSession remoteDebugSession)
            throws IOException, TimeoutException, InterruptedException {
        String binaryPath = appCodeTransfer.getBuildProductsOnAgent() + ConfigHook.parseBinaryPath(data.getAppBinaryTarget());
        ConfigHook configHook = new ConfigHook(binaryPath, appCodeTransfer.getBuildProductsOnAgent(), appCodeTransfer.getModuleIndexOnAgent());
        configHook.prepareConfig();
        prepareSymlinksOnAgent(appCodeTransfer, remoteDebugSession);
        _log.debug("Installed lldb hook, result: " + LldbHookInstaller.performInstall());
    }

    /**
     * Asks the agent to link three local paths to their uploaded copies under the session name:
     * clang modules to the module index, build products to build products, and app source to app
     * code.
     */
    private void prepareSymlinksOnAgent(AppCodeTransfer appCodeTransfer, RemoteDebugSession remoteDebugSession)
            throws IOException {
        String sessionId = getSessionName(remoteDebugSession);
        AgentManagementService service = ForwarderHandler.createServiceExporter(
                remoteDebugSession.getAgentUrl(), 60000, "AgentService", AgentManagementService.class);
        service.prepareSymlinkForLLDB(appCodeTransfer.getLocalClangModules(),
                appCodeTransfer.getModuleIndexOnAgent(), sessionId);
        service.prepareSymlinkForLLDB(appCodeTransfer.getLocalBuildProducts(),
                appCodeTransfer.getBuildProductsOnAgent(), sessionId);
        service.prepareSymlinkForLLDB(appCodeTransfer.getApplicationSrcCode(),
                appCodeTransfer.getAppCodeOnAgent(), sessionId);
    }

    /**
     * Returns null when either path is null, when the source is not an existing directory, or when
     * the binary target does not exist. Otherwise it uploads the files and returns the transfer
     * with the local and agent-side paths.
     */
    private AppCodeTransfer prepareLLDBOnAgentSession(String appSourceCode, String binaryTargetPath,
                                                      RemoteDebugSession remoteDebugSession, String url) throws IOException {
        if (appSourceCode == null || binaryTargetPath == null) {
            _log.warn("appSourceCode and binary target must exist");
            return null;
        }

        File appSourceCodeAsFile = new File(appSourceCode);
        File binaryTarget = new File(binaryTargetPath);

        if (!appSourceCodeAsFile.exists() || !appSourceCodeAsFile.isDirectory()) {
            _log.warn("App source code must be a directory");
            return null;
        }

        if (!binaryTarget.exists()) {
            _log.warn("Binary target must exist");
            return null;
        }

        String session = getSessionName(remoteDebugSession);
        AppCodeTransfer appCodeTransfer = new AppCodeTransfer(appSourceCode, binaryTargetPath, remoteDebugSession, url, session);
        appCodeTransfer.uploadFiles();
        return appCodeTransfer;
    }

    /**
     * Device id abc gives LLDB-abc; the upload and the symlink calls use this same name.
     */
    private static String getSessionName(RemoteDebugSession remoteDebugSession) {
        return "LLDB-" + remoteDebugSession.getDeviceId();
    }
}
