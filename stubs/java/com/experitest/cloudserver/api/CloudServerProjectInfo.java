// Stand-in replacement for the outside cloud-server library: written from this project's callers.
package com.experitest.cloudserver.api;

import java.io.Serializable;

public class CloudServerProjectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public CloudServerProjectInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
