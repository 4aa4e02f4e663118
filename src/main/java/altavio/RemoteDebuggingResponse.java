/*
 * Holds the result of a reservation request: the debug URL, the seconds left on the reservation,
 * the session token, the device OS and serial number, and the parsed status. of() builds it from
 * the HTTP reply. A non-200 reply gives placeholder values plus the status, while a 200 reply is
 * read from the JSON body's "data" object.
 */
package altavio;

import com.experitest.image.agent.InternalException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;

public class RemoteDebuggingResponse {

    private static final String DEVICE = "device";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String OS = "os";

    private final String url;
    private final long reservationLeftInSeconds;
    private final String token;
    private final String deviceudid;
    private final String deviceType;
    private final RemoteDebuggingResponseStatus remoteDebuggingResponseStatus;

    /**
     * deviceType is the fourth parameter and deviceUdid the fifth; of() passes device.os and
     * device.serialNumber in that order.
     */
    RemoteDebuggingResponse(String url, long reservationLeftInSeconds, String token, String deviceType, String deviceUdid, RemoteDebuggingResponseStatus remoteDebuggingResponseStatus) {
        this.reservationLeftInSeconds = reservationLeftInSeconds;
        this.url = url;
        this.token = token;
        this.deviceType = deviceType;
        this.deviceudid = deviceUdid;
        this.remoteDebuggingResponseStatus = remoteDebuggingResponseStatus;
    }

    public String getUrl() {
        return url;
    }

    public long getReservationLeftInSeconds() {
        return reservationLeftInSeconds;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceudid() {
        return deviceudid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public RemoteDebuggingResponseStatus getRemoteDebuggingResponseStatus() {
        return remoteDebuggingResponseStatus;
    }

    @Override
    public String toString() {
        // The reservation status is not included in this text.
        return "RemoteDebuggingResponse{" +
                "url='" + url + '\'' +
                ", reservation_left_in_seconds=" + reservationLeftInSeconds +
                ", token='" + token + '\'' +
                ", deviceudid='" + deviceudid + '\'' +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }

    private static boolean isValidResponse(CloseableHttpResponse response) {
        return (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
    }

    public static RemoteDebuggingResponse of(CloseableHttpResponse response, RemoteDebuggingResponseStatus remoteDebuggingResponseStatus) throws IOException {

        if (!isValidResponse(response)) {
            // Placeholder values: empty strings and -1 seconds. Only the status carries
            // information here.
            return new RemoteDebuggingResponse("", -1, "" , "", "", remoteDebuggingResponseStatus);
        }

        // The whole body is read as UTF-8; this consumes the entity stream.
        String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        JsonObject o = new JsonParser().parse(responseContent).getAsJsonObject();
        JsonElement data = o.get("data");
        // Only a missing "data" is checked. A missing key inside it makes get return null, and the
        // following call then fails with NullPointerException.
        if (data == null) {
            throw new InternalException(null, "No token in data", "INTERNAL_ERROR");
        }

        // Example:
        // {"data":{"url":"u","reservation_left_in_seconds":600,"token":"t","device":{"os":"o","serialNumber":"s"}}}
        // gives url u, 600 seconds, token t, type o and udid s.
        return new RemoteDebuggingResponse(data.getAsJsonObject().get(RemoteDebuggingRequests.URL).getAsString(),
                data.getAsJsonObject().get(RemoteDebuggingRequests.RESERVATION).getAsLong(),
                data.getAsJsonObject().get(RemoteDebuggingRequests.TOKEN).getAsString(),
                data.getAsJsonObject().get(DEVICE).getAsJsonObject().get(OS).getAsString(),
                data.getAsJsonObject().get(DEVICE).getAsJsonObject().get(SERIAL_NUMBER).getAsString(),
                remoteDebuggingResponseStatus);

    }

}
