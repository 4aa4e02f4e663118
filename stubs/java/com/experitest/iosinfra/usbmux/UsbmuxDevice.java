// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.usbmux;

/**
 * The Properties of a usbmuxd device, filled by NSDictionary.toJavaObject: each plist key with a getter and
 * setter of that name is set, other keys are ignored.
 */
public class UsbmuxDevice {
    private int deviceID;

    public int getDeviceID() { return deviceID; }
    public void setDeviceID(int deviceID) { this.deviceID = deviceID; }
}
