// Stand-in replacement for the outside service-common library: written from this project's callers.
package com.experitest.service.common;

import java.net.URI;

/**
 * A service location http(s)://host[:port][/prefix]. A missing port becomes 80 (http) or 443 (https);
 * the prefix is kept without a trailing slash ("" when there is none).
 */
public class ServiceUri {

    private final boolean secure;
    private final String host;
    private final int port;
    private final String prefix;

    public ServiceUri(String uri) {
        this(URI.create(uri));
    }

    public ServiceUri(URI uri) {
        this("https".equalsIgnoreCase(uri.getScheme()), uri.getHost(), uri.getPort(), uri.getPath());
    }

    public ServiceUri(boolean secure, String host, int port, String prefix) {
        this.secure = secure;
        this.host = host;
        this.port = port > 0 ? port : secure ? 443 : 80;
        this.prefix = prefix == null ? "" : prefix.replaceAll("/+$", "");
    }

    public URI toURI() {
        return URI.create(getScheme() + "://" + host + ":" + port + prefix);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getScheme() {
        return secure ? "https" : "http";
    }

    public String getPrefix() {
        return prefix;
    }
}
