/*
 * Wraps the cloud calls used for remote debugging. reserveDevice POSTs the client OS and device
 * udid with a Bearer access key, then turns the reply into a status and a response object.
 * getRemoteDebugStatus GETs a session's status by token and requires HTTP 200;
 * isRemoteDebuggingSessionAlive reads that status. The remaining helpers fetch a reservation JWT
 * through the cloud server client and use it to call the agent's iOS device service, closing
 * Safari and the web inspector. Failures in the HTTP calls reach callers as InternalException
 * wrapping the cause.
 */
package altavio;

import com.experitest.cloudagent.api.IosDevicesService;
import com.experitest.cloudserver.api.CloudServerClientFactory;
import com.experitest.cloudserver.api.CloudServerFacade;
import com.experitest.commons.os.OsType;
import com.experitest.commons.outcome.Value;
import com.experitest.image.agent.InternalException;
import com.experitest.service.common.BearerCredentials;
import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;

import daemon.ForwarderHandler;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteDebuggingRequests {

    private static final Logger log = LoggerFactory.getLogger(RemoteDebuggingRequests.class);

    public static final String RESERVE_ENDPOINT = "/api/v1/remote-debug/reserve";
    public static final String STATUS = "/remote-debug/status";
    public static final String CLIENT_OS = "client-os";
    public static final String DEVICE = "device";
    public static final String RESERVATION = "reservation_left_in_seconds";
    public static final String URL = "url";
    public static final String TOKEN = "token";
    public static final String UTF_8 = "utf-8";
    public static final String WEB_INSPECTOR = "webinspectord";

    private RemoteDebuggingRequests() {}

    public static RemoteDebuggingResponse reserveDevice(URI uri, String deviceUdid, OsType clientOS, String accessKey) {

        // The comparison ignores case; any other scheme, or none, is treated as plain HTTP.
        boolean secured = "https".equalsIgnoreCase(uri.getScheme());

        try (CloseableHttpClient httpClient = CloudRequestBuilder.getHttpClient(secured)) {

            // uri.getPort() is -1 when the URI has no explicit port, and that value is passed on
            // unchanged.
            URI url = CloudRequestBuilder.buildURL(secured, uri.getHost(), uri.getPort(),  RESERVE_ENDPOINT);
            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair(CLIENT_OS, clientOS.name()));
            params.add(new BasicNameValuePair(DEVICE, deviceUdid));
            // This yields "client-os=<enum name>&device=<udid>", with values percent-encoded as
            // UTF-8.
            String paramString = URLEncodedUtils.format(params, UTF_8);

            HttpPost httpPostAPICall = new HttpPost(url.toString() + "?" + paramString );
            CloudRequestBuilder.addAuthorization(httpPostAPICall, accessKey);

		    log.info("Reserving device for remote debugging: + " + deviceUdid );
            CloseableHttpResponse response = httpClient.execute(httpPostAPICall);

            // The status is built first. It reads the body only on a non-200 reply, and the
            // response object reads it only on 200, so the single body stream is consumed at most
            // once.
            RemoteDebuggingResponseStatus remoteDebuggingResponseStatus = RemoteDebuggingResponseStatus.of(response);
            return RemoteDebuggingResponse.of(response, remoteDebuggingResponseStatus);

        } catch (Exception e) {
            log.error("Got exception while trying to reserve device");
            throw new InternalException(e, "Got exception while trying to reserve device", "INTERNAL_ERROR" );
        }

    }

    // Passing user token and getting remote debugging status
    // API: /remote-debug/status?token

    public static RemoteDebuggingStatus getRemoteDebugStatus(String url, String token, boolean secured) {

        try (CloseableHttpClient httpClient = CloudRequestBuilder.getHttpClient(secured)) {

            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair(TOKEN, token));
            String paramString = URLEncodedUtils.format(params, UTF_8);
            // The URL is joined as plain text, so url must carry the scheme and host, and a
            // trailing slash would produce "//".
            HttpGet httpGetAPICall = new HttpGet(url + STATUS + "?" + paramString);
            log.trace("Verifying device remote debugging status");
            CloseableHttpResponse response = httpClient.execute(httpGetAPICall);
            // A non-200 reply throws inside the try, so the caller receives it wrapped in a second
            // InternalException.
            verifyResponse(response);
            return RemoteDebuggingStatus.of(response);
        } catch (Exception e) {
            String errorMsg = "Got exception while trying to get session status";
            log.error(errorMsg);
            throw new InternalException(e, errorMsg, "INTERNAL_ERROR" );
        }
    }

    private static void verifyResponse(CloseableHttpResponse response) {
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != HttpStatus.SC_OK) {
             String errorMessage = "Response: " + response.getStatusLine();
             log.error(errorMessage);
             throw new InternalException(null, errorMessage, "INTERNAL_ERROR" );
        }
    }

    public static boolean isRemoteDebuggingSessionAlive(String url, String token, boolean secured) {
        // Only the exact status "RESERVATION_ENDED" counts as ended; any other value, including
        // null, counts as alive. A failed status call throws rather than returning false.
        boolean isRemoteDebuggingSessionEnded =
                "RESERVATION_ENDED".equals(getRemoteDebugStatus(url, token, secured).getStatus());

        if (isRemoteDebuggingSessionEnded) {
            log.info("Remote debugging status is RESERVATION_ENDED");
            System.out.println("Remote debugging status is RESERVATION_ENDED");
        }

        return (!isRemoteDebuggingSessionEnded);
    }

    /**
     * @return CloudServerFacade for communication with cloud server
     */
    public static CloudServerFacade getCloudServerFacade(String serverHost,
                                                         int nServerPort,
                                                         boolean isSecure,
                                                         String accessKey) {
        // The access key goes to the factory through a separate static call made before create,
        // not as an argument to it.
        CloudServerClientFactory.setCredentials(accessKey);
        return CloudServerClientFactory.create(serverHost, nServerPort, 30000, 30000, isSecure);
    }

    /**
     * @throws IllegalStateException if cannot get jwt from server
     */
    public static Credentials getReservationAuthToken(ServiceUri uri, String deviceUdid, String accessKey) {

        CloudServerFacade cloudServerFacade = getCloudServerFacade(uri.getHost(), uri.getPort(), uri.isSecure(), accessKey);
        Value<String> authToken = cloudServerFacade.getReservationAuthToken(deviceUdid);
        // An empty value means no token; the message carried by the Value is added to the
        // exception text.
        if (authToken.isEmpty()) {
            throw new IllegalStateException("Cannot get jwt from server " + authToken.getMessage());
        }
        log.debug("Return jwt from server for device " + deviceUdid);
        return new BearerCredentials(authToken.get());
    }
    public static void closeSafariClients(ServiceUri agentUri, ServiceUri serverUri, String deviceUdid, String accessKey) {
        Credentials credentials = getReservationAuthToken(serverUri, deviceUdid, accessKey);
        // Each helper fetches a fresh JWT and builds a new service proxy; the empty lambda leaves
        // the factory unchanged.
        IosDevicesService service = ForwarderHandler.createService(IosDevicesService.class, "/remoting/IosServices",
                factory -> {},
                credentials, agentUri);
        log.info("Closing safari client for device: + " + deviceUdid);
        // The web inspector is closed first, then Safari is killed.
        service.webinspectorClose(deviceUdid);
        service.killApplication("com.apple.mobilesafari", deviceUdid);
    }

    public static void closeRDBSafariConnection(ServiceUri agentUri, ServiceUri serverUri, String deviceUdid, String accessKey) {
        Credentials credentials = getReservationAuthToken(serverUri, deviceUdid, accessKey);
        IosDevicesService service = ForwarderHandler.createService(IosDevicesService.class, "/remoting/IosServices",
                factory -> {},
                credentials, agentUri);
        log.info("Closing RDB safari client for device: + " + deviceUdid);
        // Both webinspectord and Safari are killed before a new web inspector connection is
        // opened, so the new connection starts with neither process left running.
        service.killApplication(WEB_INSPECTOR, deviceUdid);
        service.killApplication("com.apple.mobilesafari", deviceUdid);
        service.createWebinspectorConnection(deviceUdid);
    }

}
