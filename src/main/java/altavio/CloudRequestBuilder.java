/*
 * Builds the HTTP pieces for calls to the cloud: a service URI from a secure flag, host, port and
 * path, an Apache HTTP client, and a Bearer Authorization header. A static block reads the trust
 * store once, when the class is first used, before any client can be built.
 */
package altavio;

import com.experitest.commons.globaltrustconf.GlobalTrustConf;
import com.experitest.service.common.ServiceUri;

import java.net.URI;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class CloudRequestBuilder {

    static {

        GlobalTrustConf.instance().readTrustStore();

    }

    public static URI buildURL(boolean isSecured, String host, int port, String urlPostfix) {
        return new ServiceUri(isSecured, host, port, urlPostfix).toURI();
     }

     /**
      * The client always honours JVM system properties; when secured it also uses the JVM default
      * SSL context and the default HTTPS hostname verifier.
      */
     public static CloseableHttpClient getHttpClient(boolean isSecured) throws Exception {
         HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().useSystemProperties();
         if (isSecured) {
                 httpClientBuilder
                        .setSSLContext(SSLContext.getDefault())
                        .setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
         }

         return  httpClientBuilder.build();
    }

    public static void addAuthorization(HttpRequestBase httpRequestBase, String accessKey) {
         httpRequestBase.addHeader("Authorization", "Bearer " + accessKey);
    }

}
