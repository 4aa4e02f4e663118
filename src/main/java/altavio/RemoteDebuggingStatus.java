/*
 * Builds a status from an HTTP reply by reading the whole body and taking the status member under
 * data. The only way in is the static factory of.
 */
package altavio;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Status of a remote debug reservation, read from the agent's reply {"data":{"status":...}}.
 */
public class RemoteDebuggingStatus {
    private static final String DATA = "data";
    private static final String STATUS = "status";
    private final String status;

    private RemoteDebuggingStatus(String status) {
        this.status = status;
    }

    static RemoteDebuggingStatus of(CloseableHttpResponse response) throws IOException {
        // Consumes the entity stream as UTF-8. Closing the response is left to the caller.
        String responseContent = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
        JsonElement status = JsonParser.parseString(responseContent).getAsJsonObject().getAsJsonObject(DATA).get(STATUS);
        // A data object with no status member yields a null status rather than an exception.
        return new RemoteDebuggingStatus(status == null ? null : status.getAsString());
    }

    public String getStatus() {
        return status;
    }
}
