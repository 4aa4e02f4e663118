// Stand-in replacement for the outside service-common library: written from this project's callers.
package com.experitest.service.common.client;

import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Spring HTTP invoker proxy for T at &lt;target uri&gt;&lt;service url&gt;, over the given client, sending the
 * credentials' headers on every call. getObject builds the proxy on first use.
 */
public class HttpInvokerClientFactory<T> extends HttpInvokerProxyFactoryBean {

    private final ServiceUri targetUri;
    private volatile Credentials credentials = Credentials.getEmptyInstance();

    public HttpInvokerClientFactory(CloseableHttpClient httpClient, ServiceUri targetUri) {
        this.targetUri = targetUri;
        setHttpInvokerRequestExecutor(new HttpComponentsHttpInvokerRequestExecutor(httpClient) {
            @Override
            protected HttpPost createHttpPost(HttpInvokerClientConfiguration config) throws IOException {
                HttpPost post = super.createHttpPost(config);
                credentials.applyHttpHeadersTo(post::addHeader);
                return post;
            }
        });
    }

    @Override
    public void setServiceUrl(String serviceUrl) {
        super.setServiceUrl(targetUri.toURI() + serviceUrl);
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public Object getObject() {
        if (super.getObject() == null) {
            afterPropertiesSet();
        }
        return super.getObject();
    }
}
