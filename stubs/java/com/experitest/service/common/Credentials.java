// Stand-in replacement for the outside service-common library: written from this project's callers.
package com.experitest.service.common;

import java.util.function.BiConsumer;

/** HTTP credentials: applies its headers (name, value) to a request. */
public interface Credentials {

    void applyHttpHeadersTo(BiConsumer<String, String> headers);

    static Credentials getEmptyInstance() {
        return headers -> { };
    }
}
