/*
 * Wraps calls to the cloud server API. Each call builds a fresh facade from the stored host, port,
 * timeout and secured flag. When an access key is present, it is set on the client factory before
 * the facade is created. getCredentials turns a device's reservation token into bearer
 * credentials. getUserProjects signs in with the stored user name and password.
 */
package utils;

import com.experitest.cloudserver.api.CloudServerClientFactory;
import com.experitest.cloudserver.api.CloudServerFacade;
import com.experitest.cloudserver.api.CloudServerProjectInfo;
import com.experitest.commons.outcome.Value;
import com.experitest.service.common.BearerCredentials;
import com.experitest.service.common.Credentials;

import java.io.IOException;
import java.util.Collection;

/**
 * Calls to the cloud server, signed in with an access key or with a user name and password.
 */
public class CloudServerCom {
    /**
     * Used for both timeout arguments of CloudServerClientFactory.create.
     */
    private static final int TIMEOUT_MS = 30000;
    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    private final String accessKey;
    private final boolean secured;

    public CloudServerCom(String host, int port, String accessKey, boolean secured) {
        // Access-key sign-in, so the user name is left null.
        this(host, port, null, accessKey, null, secured, true);
    }

    public CloudServerCom(String host, int port, String userName, String passwordOrAccessKey, String projectName,
                          boolean secured, boolean isAccessKey) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        // isAccessKey decides which field gets the secret. For example, true stores it as
        // accessKey and leaves password null.
        this.password = isAccessKey ? null : passwordOrAccessKey;
        this.accessKey = isAccessKey ? passwordOrAccessKey : null;
        this.secured = secured;
    }

    private CloudServerFacade facade() {
        // Credentials go on the factory statically, so they must be set before create is called.
        if (accessKey != null) {
            CloudServerClientFactory.setCredentials(accessKey);
        }
        return CloudServerClientFactory.create(host, port, TIMEOUT_MS, TIMEOUT_MS, secured);
    }

    public Credentials getCredentials(String deviceId) throws IOException {
        Value<String> token = facade().getReservationAuthToken(deviceId);
        // An empty result becomes an IOException that carries the server's message.
        if (token.isEmpty()) {
            throw new IOException("Cannot get reservation token for device " + deviceId + ": " + token.getMessage());
        }
        return new BearerCredentials(token.get());
    }

    public Collection<CloudServerProjectInfo> getUserProjects() {
        return facade().getUserProjects(userName, password);
    }
}
