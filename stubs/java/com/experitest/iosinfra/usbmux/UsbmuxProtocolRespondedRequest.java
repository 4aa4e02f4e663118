// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.usbmux;

/** A request sent to usbmuxd and the response that carried the same tag. */
public class UsbmuxProtocolRespondedRequest {
    private final UsbmuxProtocolMessage request;
    private final UsbmuxProtocolMessage response;

    UsbmuxProtocolRespondedRequest(UsbmuxProtocolMessage request, UsbmuxProtocolMessage response) {
        this.request = request;
        this.response = response;
    }

    public UsbmuxProtocolMessage getRequest() {
        return request;
    }

    public UsbmuxProtocolMessage getResponse() {
        return response;
    }
}
