// Stand-in replacement for the outside cloud-agent library: written from this project's callers.
package com.experitest.cloudagent.api;

import java.io.IOException;

public class FileUploadException extends IOException {

    public FileUploadException(String message) {
        super(message);
    }
}
