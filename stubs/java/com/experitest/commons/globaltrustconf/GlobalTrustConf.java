// Stand-in replacement for the outside commons library: written from this project's callers.
package com.experitest.commons.globaltrustconf;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * The trust of this JVM: the JDK's own CA certificates plus the trust store named by the
 * javax.net.ssl.trustStore property (password javax.net.ssl.trustStorePassword), if any.
 */
public class GlobalTrustConf {

    private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

    private volatile SSLContext sslContext;

    private GlobalTrustConf() {
    }

    public static GlobalTrustConf instance() {
        return INSTANCE;
    }

    /**
     * Reads the trust stores into a new SSLContext and makes it the JVM's default one. The default
     * hostname verifier then also accepts a host that the certificate names.
     */
    public synchronized void readTrustStore() {
        try {
            KeyStore all = KeyStore.getInstance(KeyStore.getDefaultType());
            all.load(null, null);
            File security = new File(System.getProperty("java.home"), "lib/security");
            File jdkStore = new File(security, "jssecacerts").exists() ? new File(security, "jssecacerts") : new File(security, "cacerts");
            if (jdkStore.exists()) {
                addCertificates(all, "jdk-", jdkStore, null);
            }
            String path = System.getProperty("javax.net.ssl.trustStore");
            if (path != null && !path.isEmpty()) {
                String password = System.getProperty("javax.net.ssl.trustStorePassword");
                addCertificates(all, "conf-", new File(path), password == null ? null : password.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(all);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
            DefaultHostnameVerifier byCertificate = new DefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> byCertificate.verify(host, session) || previous.verify(host, session));
            sslContext = context;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the trust store", e);
        }
    }

    private static void addCertificates(KeyStore to, String aliasPrefix, File file, char[] password) throws Exception {
        KeyStore from = KeyStore.getInstance(file, password);
        for (String alias : Collections.list(from.aliases())) {
            if (from.getCertificate(alias) != null) {
                to.setCertificateEntry(aliasPrefix + alias, from.getCertificate(alias));
            }
        }
    }

    public SSLContext getSslContext() {
        if (sslContext == null) {
            readTrustStore();
        }
        return sslContext;
    }
}
