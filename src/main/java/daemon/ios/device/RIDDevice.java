package daemon.ios.device;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.experitest.iosinfra.usbmux.UsbmuxDevice;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A device seen on one host, exposed to clients under a virtual id instead of the id the host gave
 * it.
 */
public class RIDDevice {
    private final URI hostURI;
    private final String UDID;
    private final int realId;
    private final int virtualId;
    /**
     * Starts as connected.
     */
    private final AtomicBoolean connected = new AtomicBoolean(true);
    private final NSDictionary properties;
    private final UsbmuxDevice usbmuxDevice;

    public UsbmuxDevice getUsbmuxDevice() {
        return usbmuxDevice;
    }

    /**
     * The properties dictionary is changed in place: its DeviceID becomes the virtual id.
     */
    public RIDDevice(URI hostURI, NSDictionary properties, int virtualId) {
        this.properties = properties;
        this.hostURI = hostURI;
        // Throws if SerialNumber is missing or is not a string.
        String serial = ((NSString)properties.get("SerialNumber")).getContent();
        if(serial.length() == 24) {
            // a 24-character serial gets a dash after its first 8 characters.
            serial = serial.substring(0,8) + "-" + serial.substring(8);
        }
        this.UDID = serial;
        // convert to java type to get type safety.
        usbmuxDevice = (UsbmuxDevice)properties.toJavaObject(UsbmuxDevice.class);
        realId = usbmuxDevice.getDeviceID();
        // replace the realID with the given virtual id.
        properties.put("DeviceID", new  NSNumber(virtualId));
        this.virtualId = virtualId;
    }

    public String getUDID() {
        return UDID;
    }

    public URI getHostURI() {
        return hostURI;
    }

    public void setConnected(boolean connected) {
        this.connected.set(connected);
    }

    public int getVirtualId() {
        return virtualId;
    }

    public boolean isConnected() {
        return connected.get();
    }

    // The device id as reported by the host, before it was replaced by the virtual id.
    public int getRealID() {
        return realId;
    }

    public NSDictionary getProperties() {
        return properties;
    }
}
