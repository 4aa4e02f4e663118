/*
 * Downloads iOS symbols from a cloud device through the local daemon. validateParamas parses the
 * cloud URL and checks its host, port and the udid. act confirms the device has a reservation
 * token, reserves it and checks for a live remote debugging session. It then sends a serialized
 * DaemonData request over a local socket. The daemon's text replies are streamed to the console:
 * the first line is printed normally and later lines overwrite each other in place to show
 * progress.
 */
package cli;

import com.beust.jcommander.Parameter;
import com.experitest.commons.os.OsType;
import com.experitest.image.agent.InternalException;
import com.experitest.service.common.ServiceUri;

import daemon.Daemon;
import daemon.DaemonData;
import daemon.RemoteDebuggingHttpCommandsHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

import altavio.RemoteDebuggingRequests;
import altavio.RemoteDebuggingResponse;

public class FetchIOSSymbolsCommand extends Command {

    @Parameter(names = "--udid", description = "Udid of iOS device to fetch symbols", required = true) public String udid;
    @Parameter(names = "--url", description = "Url of cloud server", required = true) public String url = null;
    @Parameter(names = "--access-key", description = "accessKey", required = true) public String accessKey = null;
    @Parameter(names = "-dest", description = "Destination folder to save symbols to", required = false) public String destDir;


    @Override
    public void act() throws Exception {
        validateMacOS();
        URI uri = new URI(url);
        // The https scheme, compared without case, decides whether the session check and the
        // daemon request use a secured connection.
        boolean isSecured = "https".equalsIgnoreCase(uri.getScheme());
        // A failure to get the reservation token is read as "not reserved": the exception is
        // swallowed, a message is printed and the command returns without error.
        try {
            RemoteDebuggingRequests.getReservationAuthToken(new ServiceUri(uri), udid, accessKey);
        } catch (Exception e) {
            System.out.println("Device is not reserved, please reserve first.");
            return;
        }
        RemoteDebuggingResponse rdbResponse = RemoteDebuggingRequests.reserveDevice(uri, udid, OsType.current(),
                accessKey);
        boolean remoteDebuggingSessionAlive = RemoteDebuggingRequests.isRemoteDebuggingSessionAlive(rdbResponse.getUrl(),
                rdbResponse.getToken(), isSecured);
        // Reservation status is examined before session state, and either failure prints a message
        // and returns instead of throwing.
        if (!rdbResponse.getRemoteDebuggingResponseStatus().isReservationSuccess()) {
            System.out.println(rdbResponse.getRemoteDebuggingResponseStatus().getFailureString());
            return;
        }
        if (!remoteDebuggingSessionAlive) {
            System.out.println("No Remote debugging session active, please run start-remote-debug command first.");
            return;
        }
        // Only a null destination falls back to the default symbols path; a given path is passed
        // on exactly as typed.
        String dir = destDir!=null? destDir: RemoteDebuggingHttpCommandsHandler.IOS_SYMBOLS_PATH;

        DaemonData fetchSymbols = DaemonData.FetchIosSymbolsCommand(null, -1, rdbResponse.getUrl(),isSecured,
                udid, "ios", rdbResponse.getToken(),dir, null);
        // local daemon port for symbol fetching
        try (Socket socket = new Socket("localhost", Daemon.INTER_PROCESS_PORT)) {
            // The request goes out as a Java-serialized object, so the receiving side must read it
            // with ObjectInputStream; replies come back on the same socket as UTF-8 text lines.
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream());

            objectOutputStream.writeObject(fetchSymbols);
            objectOutputStream.flush();
            System.out.println("Will start downloading shortly." );
            System.out.println("This may take few minutes, please wait." );
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                if (line != null) {
                    System.out.println(line);
                }
                // Each later line ends with a carriage return instead of a newline, so the next
                // one overwrites it on the terminal; the loop ends when the daemon closes the
                // stream.
                while ((line = reader.readLine()) != null) {
                    System.out.print(line+"\r");
                }
            }
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to fetch to iOS symbols";
    }

    @Override
    public String getOperationString() {
        return "Fetching iOS symbols";
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.FETCH_IOS_SYMBOLS.toString(), this);
        commander.parse(getArgs());
    }

    @Override
    public void validateParamas() {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // A malformed URL is rethrown as an InternalException tagged as a user input error.
            throw new InternalException(e, "Failed to parse cloud url", "USER_INPUT_ERROR");
        }
        int port;
        if (uri.getPort() == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        } else {
            port = uri.getPort();
        }
        validateIpAndPort(uri.getHost(), port);
        validateUdid(udid);
    }

    /**
     * The Options object stays empty, so only the usage line and description are printed.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(150);
        formatter.printHelp(COMMANDS.FETCH_IOS_SYMBOLS
                + " --url <Url of cloud server> --access-key <access key of cloud user> --udid <Udid of iOS device to fetch symbols>"
                + " -dest <(optional) Destination folder to save symbols to> [-v]", "", options, "");
    }
}
