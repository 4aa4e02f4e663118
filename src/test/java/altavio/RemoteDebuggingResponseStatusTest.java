/*
 * Checks how a refused reserve request becomes a failure message. A JDK HttpServer on a loopback
 * port answers the reserve endpoint with a fixed status and body, and
 * RemoteDebuggingRequests.reserveDevice is pointed at it. Each case then reads the response status
 * back and checks the message text.
 */
package altavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.experitest.commons.os.OsType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** What a refused reservation tells the user, from the cloud's reply to the reserve request. */
class RemoteDebuggingResponseStatusTest {

    /**
     * Every request to RESERVE_ENDPOINT gets the given status and the UTF-8 body, with the body's
     * byte length sent as the content length.
     */
    private static RemoteDebuggingResponse reserveAnswered(int status, String body) throws Exception {
        // Port 0 makes the OS choose a free port, which is read back through getAddress for the
        // request URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(RemoteDebuggingRequests.RESERVE_ENDPOINT, exchange -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        server.start();
        try {
            return RemoteDebuggingRequests.reserveDevice(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort()), "R58M", OsType.current(), "key");
        } finally {
            // stop(0) in finally frees the port at once, even when reserveDevice throws.
            server.stop(0);
        }
    }

    @Test
    void failureReasonComesFromTheReply() throws Exception {
        // Rows are status, body and expected text. The 404 row shows a top-level message winning
        // over data.device. The 409 row shows data.device used when no message exists. An empty
        // object falls to the fixed default text.
        String[][] cases = {
                {"404", "{\"message\":\"Device R58M was not found\",\"data\":{\"device\":\"unused\"}}", "Device R58M was not found"},
                {"409", "{\"data\":{\"device\":\"Device R58M is reserved by someone else\"}}", "Device R58M is reserved by someone else"},
                {"500", "{}", "Unkown reason for failure to reserve device"},
        };
        for (String[] c : cases) {
            RemoteDebuggingResponse r = reserveAnswered(Integer.parseInt(c[0]), c[1]);
            RemoteDebuggingResponseStatus s = r.getRemoteDebuggingResponseStatus();
            assertFalse(s.isReservationSuccess(), c[1]);
            assertEquals(c[2], s.getFailureString());
        }
    }
}
