/*
 * Sends one file per call as a multipart POST to the agent's "/remoting/fileUpload" endpoint on a
 * fixed host, and returns the path the agent reports for it. Each upload builds and closes its own
 * HttpClient. That client has no connection reuse, follows the system proxy settings, uses the
 * global SSL context for https, and logs every retry decision. Credentials, when given, become
 * request headers. The response handler turns any non-200 status, or a missing or empty body, into
 * FileUploadException. Otherwise it returns the body with everything up to its first colon
 * removed.
 */
package daemon;

import com.experitest.cloudagent.api.FileUploadException;
import com.experitest.commons.globaltrustconf.GlobalTrustConf;
import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads files to the agent's file upload endpoint.
 */
public class UploadFile {

    /**
     * Eight hours in milliseconds: 60 * 60 * 8 * 1000 = 28,800,000. This value fits in an int.
     */
    public static final long DEFAULT_FILE_TTL = 60 * 60 * 8 * 1000;
    private static final Logger log = LoggerFactory.getLogger(UploadFile.class);
    private final HttpHost target;
    private final String agentPath;
    private final Credentials credentials;


    /**
     * Host, port and scheme become the HttpHost, and the URI prefix becomes the path placed in
     * front of "/remoting/fileUpload".
     */
    public UploadFile(ServiceUri uri, @Nullable Credentials credentials) {
        this(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme().toString()),
                uri.getPrefix(),
                credentials);
    }

    public UploadFile(HttpHost target,
                      String agentPath,
                      @Nullable Credentials credentials) {
        this.target = target;
        this.agentPath = agentPath;
        this.credentials = credentials;
    }

    public String upload(File fileToUpload, boolean decompressFile, String session)
            throws IOException {
        // Uses the 8-hour TTL, sends the file under its own name, and sends an empty MD5.
        return upload(fileToUpload, DEFAULT_FILE_TTL, null, null, decompressFile, session);
    }

    public String upload(File fileToUpload,
                         long fileTtl,
                         String alternativeName, String fileMd5,
                         boolean decompressFile, String session) throws IOException {
        // The socket timeout is 3 * 1000 * 1000 = 3,000,000 ms (50 minutes), so a slow upload or a
        // long server response does not cut the read short.
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(3 * 1000 * 1000).build())
                .setConnectionManagerShared(false).evictExpiredConnections()
                .setRetryHandler(new DefaultHttpRequestRetryHandler() {
                    @Override
                    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                        // The parent handler applies the library's default rules, allowing up to
                        // three retries. The result is logged even when it is false.
                        boolean doRetry = super.retryRequest(exception, executionCount, context);
                        log.warn(String.format("Attempting retry of HTTP upload (%s)", doRetry));
                        return doRetry;
                    }
                });
        // The global SSL context is set only for https targets. Plain http uses the builder's
        // defaults.
        if ("https".equals(target.getSchemeName())) {
            httpClientBuilder.setSSLContext(GlobalTrustConf.instance().getSslContext());
        }

        // This is needed to use the system's http proxy, note that the proxy credentials can come from an
        // http basic auth java.net.Authenticator or other such mechanism.
        httpClientBuilder.useSystemProperties();

        // agentPath is only a path prefix here; the host travels separately as target in execute.
        HttpPost request = new HttpPost(agentPath + "/remoting/fileUpload");
        request.setHeader("decompress-file", String.valueOf(decompressFile));
        request.setHeader("headless-sessionid", session);
        request.setEntity(MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.STRICT)
                .addTextBody("name", alternativeName != null ? alternativeName : fileToUpload.getName())
                .addTextBody("timeout", String.valueOf(fileTtl))
                .addTextBody("fileMd5", fileMd5 == null ? "" : fileMd5)
                .addTextBody("file-absolute-path", "true")
                .addBinaryBody("fileData", fileToUpload)
                .build());

        if (credentials != null) {
            // Each header produced by the credentials is added to this request through the method
            // reference.
            credentials.applyHttpHeadersTo(request::addHeader);
        }
        // try-with-resources closes the client, and its connections, after the response handler
        // returns or throws.
        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
            return httpClient.execute(target, request, new BasicResponseHandler() {
                @Override
                public String handleResponse(final HttpResponse response)
                        throws IOException {
                    StatusLine statusLine = response.getStatusLine();
                    HttpEntity entity = response.getEntity();
                    if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                        StringBuilder message = new StringBuilder()
                                .append("Status ").append(statusLine.getStatusCode()).append(" ").append(statusLine.getReasonPhrase());
                        if (entity != null) {
                            String content = EntityUtils.toString(entity);
                            // The body is appended only when it is non-empty and shorter than 1024
                            // characters, for example "Status 500 Internal Server Error: disk
                            // full".
                            if (content != null && !content.isEmpty() && content.length() < 1024) {
                                message.append(": ").append(content);
                            }
                        }
                        throw new FileUploadException(message.toString());
                    }
                    if (entity != null) {
                        String s = handleEntity(entity);
                        // The non-greedy ".*?:" removes everything up to and including the first
                        // colon, so "ok:/data/a.apk" becomes "/data/a.apk". A body with no colon
                        // is returned unchanged.
                        if ((s != null) && !s.isEmpty()) {
                            // strip the prefix up to the first colon, leaving the uploaded file path
                            return s.replaceFirst(".*?:", "");
                        }
                    }
                    // Also reached when a 200 response has no entity at all.
                    throw new FileUploadException("No path returned for the uploaded file");
                }
            });
        }
    }


}
