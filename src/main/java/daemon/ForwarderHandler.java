/*
 * Builds HTTP-invoker client proxies that call an agent's remoting services, and the pooled Apache
 * HttpClient those proxies send requests through. createServiceExporter sets the URL to agentUrl +
 * "/remoting/" + serviceName. It then calls configureService, which installs a request executor
 * over a client from createDefaultHttpClient and initializes the factory. createService instead
 * wraps a client that uses SOCKET_TIMEOUT for both timeouts in an HttpInvokerClientFactory. It
 * lets the caller adjust the factory before credentials are applied. Implementations also start
 * and stop forwarding for a debug session.
 */
package daemon;

import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;
import com.experitest.service.common.client.HttpInvokerClientFactory;

import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

import altavio.RemoteDebugSession;

/**
 * Provides common operations for both {@link daemon.android.ADBForwarderHandler} and {@link daemon.ios.forwarder.netty.IosNettyForwarder}.
 */

public interface ForwarderHandler {
    /**
     * In milliseconds (30 s). It is the connect timeout for every client built here, and also the
     * read timeout in createService.
     */
    int SOCKET_TIMEOUT = 30000;

    void start(RemoteDebugSession debugSession);

    void stop();

    /**
     * Creates a service to communicate with the agent
     */
    static <T> T createServiceExporter(String agentUrl, int soTimeout, String serviceName, Class<T> interfaceClass) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        factory.setServiceUrl(agentUrl + "/remoting/" + serviceName);
        factory.setServiceInterface(interfaceClass);
        // This must run before getObject, because afterPropertiesSet is what creates the proxy.
        // The returned object is cast unchecked to T, relying on the proxy implementing
        // interfaceClass.
        configureService(soTimeout, factory);
        return (T) factory.getObject();
    }

    static CloseableHttpClient configureTimeout(int soTimeout, HttpInvokerProxyFactoryBean factory) {
        // The connect timeout is always SOCKET_TIMEOUT, while soTimeout controls only how long a
        // read may block.
        CloseableHttpClient defaultHttpClient = createDefaultHttpClient(ForwarderHandler.SOCKET_TIMEOUT, soTimeout);
        HttpComponentsHttpInvokerRequestExecutor httpInvokerRequestExecutor = new HttpComponentsHttpInvokerRequestExecutor(defaultHttpClient);
        factory.setHttpInvokerRequestExecutor(httpInvokerRequestExecutor);
        return defaultHttpClient;
    }

    static void configureService(int soTimeout, HttpInvokerProxyFactoryBean factory) {
        configureTimeout(soTimeout, factory);
        // The executor is set before afterPropertiesSet so that the proxy created here sends its
        // calls through the configured client.
        factory.afterPropertiesSet();
    }

    /**
     * HTTPS uses the JVM-wide default SSL socket factory and hostname verifier, so it follows
     * whatever HttpsURLConnection defaults the process has set.
     */
    static CloseableHttpClient createDefaultHttpClient(int connectionTimeout/*ms*/, int soTimeout/*ms*/) {
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        final SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        Registry<ConnectionSocketFactory> schemeRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslSocketFactory, hostnameVerifier)).build();

        // In Apache HttpClient, a soTimeout of 0 means reads wait without limit.
        SocketConfig sc = SocketConfig.custom().setSoTimeout(soTimeout).build();

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemeRegistry);
        // The pool holds at most 100 connections overall and 15 per route, so a 16th concurrent
        // call to one agent waits for a free connection.
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(15);
        connectionManager.setDefaultSocketConfig(sc);
        // This limits only establishing the TCP connection; reads are bounded by the socket config
        // above.
        RequestConfig rc = RequestConfig.custom().setConnectTimeout(connectionTimeout).build();
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .useSystemProperties() // This is needed to use the system's http proxy, note that the proxy credentials can come from an http basic auth java.net.Authenticator or other such mechanism.
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(rc).build();

        return httpClient;
    }

    static <T> T createService(Class<T> clazz, String remotingPath, Consumer<HttpInvokerClientFactory<T>> configurator,
                               Credentials credentials,
                               ServiceUri targetUri) {
        // Both the connect and read timeouts are 30 s here, and callers cannot change them.
        HttpInvokerClientFactory<T> clientFactory = new HttpInvokerClientFactory<>(ForwarderHandler.createDefaultHttpClient(ForwarderHandler.SOCKET_TIMEOUT, ForwarderHandler.SOCKET_TIMEOUT), targetUri);
        clientFactory.setServiceInterface(clazz);
        clientFactory.setServiceUrl(remotingPath);
        // The configurator runs before setCredentials, so the credentials argument is applied
        // last.
        configurator.accept(clientFactory);
        clientFactory.setCredentials(credentials);
        return (T) clientFactory.getObject();
    }
}
