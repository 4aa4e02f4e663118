/*
 * Reduces a reservation reply to a success flag and a failure text. HTTP 200 means success with an
 * empty text, and the body is left unread. Otherwise the JSON body is read, and the text comes
 * from "message" if present, else from "data.device", else from a fixed fallback.
 */
package altavio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;

public class RemoteDebuggingResponseStatus {
    private static final String DEVICE = "device";
    private static final String DATA = "data";
    private static final String MESSAGE = "message";
    private boolean reservationSuccess;
    private String failureString; 

    private RemoteDebuggingResponseStatus(boolean status, String failureString) {
        this.reservationSuccess = status;
        this.failureString = failureString;
    }

    /**
     * Package-private; reserveDevice calls it before building the response object, which reads the
     * body only on 200.
     */
    static RemoteDebuggingResponseStatus of(CloseableHttpResponse response) throws IOException {
        
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode == HttpStatus.SC_OK) {
            return new RemoteDebuggingResponseStatus(true, "");
        }
        
        String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        JsonObject o = new JsonParser().parse(responseContent).getAsJsonObject();

        // When both keys are present, "message" wins over "data".
        if (o.has(MESSAGE)){
            return new RemoteDebuggingResponseStatus(false, o.get(MESSAGE).getAsString());
        } 
        
        if (o.has(DATA)){
            JsonElement data = o.get(DATA);
            // data.device must be a JSON primitive here; getAsString on an object or array throws.
            return new RemoteDebuggingResponseStatus(false, data.getAsJsonObject().get(DEVICE).getAsString());
        } 

        // Neither a message nor data in the failure response
        return new RemoteDebuggingResponseStatus(false, "Unkown reason for failure to reserve device");
    }

    public boolean isReservationSuccess() {
        return reservationSuccess;
    }

    public String getFailureString() {
        return failureString;
    }

}
