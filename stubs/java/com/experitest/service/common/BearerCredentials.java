// Stand-in replacement for the outside service-common library: written from this project's callers.
package com.experitest.service.common;

import java.util.function.BiConsumer;

/** Sends "Authorization: Bearer &lt;token&gt;". */
public class BearerCredentials implements Credentials {

    private final String token;

    public BearerCredentials(String token) {
        this.token = token;
    }

    @Override
    public void applyHttpHeadersTo(BiConsumer<String, String> headers) {
        headers.accept("Authorization", "Bearer " + token);
    }
}
