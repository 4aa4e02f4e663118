// Stand-in replacement for the outside iOS infra library: written from this project's callers.
package com.experitest.iosinfra.usbmux;

/**
 * The Properties of a usbmuxd device, filled by NSDictionary.toJavaObject: each plist key with a getter and
 * setter of that name is set, other keys are ignored.
 */
public class UsbmuxDevice {
    private int deviceID;
    private int productID;
    private int locationID;
    private int connectionSpeed;
    private String connectionType;
    private String serialNumber;
    private String udid;

    public int getDeviceID() { return deviceID; }
    public void setDeviceID(int deviceID) { this.deviceID = deviceID; }
    public int getProductID() { return productID; }
    public void setProductID(int productID) { this.productID = productID; }
    public int getLocationID() { return locationID; }
    public void setLocationID(int locationID) { this.locationID = locationID; }
    public int getConnectionSpeed() { return connectionSpeed; }
    public void setConnectionSpeed(int connectionSpeed) { this.connectionSpeed = connectionSpeed; }
    public String getConnectionType() { return connectionType; }
    public void setConnectionType(String connectionType) { this.connectionType = connectionType; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getUDID() { return udid; }
    public void setUDID(String udid) { this.udid = udid; }
}
