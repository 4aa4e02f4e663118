/*
 * Runs one HTTP or HTTPS server that routes every path to a RemoteDebuggingHttpCommandsHandler.
 * For HTTPS it loads a JKS keystore from a file and uses it both for the server's key and for
 * trust, building a TLSv1.2 context. For each connection it copies cipher suites, protocols and
 * parameters from the JVM's default SSL context. start catches and logs every failure instead of
 * throwing, so callers see a failed start only in the log. stop shuts the server down and clears
 * it.
 */
package daemon;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple HTTP/HTTPS server that serves remote debugging commands.
 */
public class SimpleHTTPSServer {
    private static Logger _log = LoggerFactory.getLogger(SimpleHTTPSServer.class);
    private InetSocketAddress address = null;
    private HttpServer httpServer = null;
    private SSLContext sslContext = null;

    /**
     * Starts an HTTP or HTTPS server on the given port which handles remote debugging commands.
     */
    public void start(boolean isSecure, int port, String localhostKeystorePassword, String keystoreFilePath) {
        try {
            _log.info("Starting " + (isSecure ? "HTTPS" : "HTTP") + " on port " + port);
            // Built from a port alone, this is the wildcard address, so the server listens on all
            // local interfaces.
            address = new InetSocketAddress(port);

            if (!isSecure) {
                // A backlog of 0 lets the system choose the default queue length.
                httpServer = HttpServer.create(address, 0);
            } else {
                httpServer = HttpsServer.create(address, 0);

                sslContext = SSLContext.getInstance("TLSv1.2");

                // initialise the keystore from the localhost keystore password/file
                // we need the keystore file and password together
                if (localhostKeystorePassword == null) {
                    // This exception and the next are caught at the end of start and only logged,
                    // so the server is never started.
                    throw new IllegalArgumentException("localhost keystore password cannot be null");
                }
                if (keystoreFilePath == null) {
                    throw new IllegalArgumentException("keystore file path cannot be null");
                }
                char[] password = localhostKeystorePassword.toCharArray();

                // The single password both opens the keystore and unlocks its private key in
                // kmf.init below.
                KeyStore ks = KeyStore.getInstance("JKS");
                FileInputStream fis = new FileInputStream(keystoreFilePath);
                ks.load(fis, password);

                // setup the key manager factory
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, password);

                // setup the trust manager factory
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                // Trust comes from the same keystore, so only certificates stored in that file are
                // trusted.
                tmf.init(ks);

                // setup the HTTPS context and parameters
                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                HttpsServer httpsServer = (HttpsServer) httpServer;
                // configure is invoked for connections at setup time, and takes its settings from
                // the JVM default context rather than from sslContext.
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                    @Override
                    public void configure(HttpsParameters params) {
                        try {
                            // take cipher suites and protocols from the default SSL context
                            SSLContext c = SSLContext.getDefault();
                            SSLEngine engine = c.createSSLEngine();
                            // No client certificate is requested.
                            params.setNeedClientAuth(false);
                            params.setCipherSuites(engine.getEnabledCipherSuites());
                            params.setProtocols(engine.getEnabledProtocols());

                            // get the default parameters
                            SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                            params.setSSLParameters(defaultSSLParameters);

                        } catch (Exception e) {
                            // The failure is only logged, and configure returns normally.
                            _log.error("Failed to create HTTPS port", e);
                        }
                    }
                });

            }
            httpServer.createContext("/", new RemoteDebuggingHttpCommandsHandler(isSecure));
            // A null executor makes the server use its default, which runs handlers on the thread
            // created by start.
            httpServer.setExecutor(null);
            httpServer.start();
        } catch (Exception e) {
            _log.error("Failed to create HTTP/S server on port {} of localhost", port, e);
        }
    }

    public void stop() {
        if (httpServer == null) {
            _log.warn("Trying to stop HTTP server, but it is null.");
            return;
        }

        // Waits up to 1 second for exchanges in progress to finish. Nulling the field makes a
        // second stop log a warning and return.
        httpServer.stop(1);
        httpServer = null;
    }
}
