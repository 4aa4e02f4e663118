// Stand-in replacement for the outside cloud-server library: written from this project's callers.
package com.experitest.cloudserver.api;

import com.experitest.commons.globaltrustconf.GlobalTrustConf;
import com.experitest.service.common.BearerCredentials;
import com.experitest.service.common.Credentials;
import com.experitest.service.common.ServiceUri;
import com.experitest.service.common.client.HttpInvokerClientFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/** Builds CloudServerFacade proxies that send "Authorization: Bearer &lt;access key&gt;" when a key is set. */
public class CloudServerClientFactory {

    private static volatile String accessKey;

    private CloudServerClientFactory() {
    }

    public static void setCredentials(String accessKey) {
        CloudServerClientFactory.accessKey = accessKey;
    }

    public static CloudServerFacade create(String host, int port, int connTimeout, int readTimeout, boolean secure) {
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connTimeout).setSocketTimeout(readTimeout).build());
        if (secure) {
            builder.setSSLContext(GlobalTrustConf.instance().getSslContext());
        }
        HttpInvokerClientFactory<CloudServerFacade> factory = new HttpInvokerClientFactory<>(builder.build(), new ServiceUri(secure, host, port, ""));
        factory.setServiceInterface(CloudServerFacade.class);
        factory.setServiceUrl("/remoting/CloudServerFacade");
        String key = accessKey;
        factory.setCredentials(key == null ? Credentials.getEmptyInstance() : new BearerCredentials(key));
        return (CloudServerFacade) factory.getObject();
    }
}
