/*
 * Contract that lets protocol policies query devices by identifier or count, and manage the port
 * forwarders tied to devices. Listeners added through addListener get onStateChange calls, and
 * removeListener stops them.
 */
package daemon.android;

/**
 * The devices and port forwarders the local adb server knows, as the protocol policies see them.
 */
public interface IADBState {
    Iterable<ARDevice> getDevices();

    ARDevice getOneDevice();

    int getDevicesCount();

    int getOnlineDevicesCount();

    ARDevice getDevice(String identifier);

    boolean isDeviceOnline(String identifier);

    Iterable<DoubleForwarder> getDoubleForwarders();

    DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint local);

    DoubleForwarder findDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local);

    void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local, DoubleForwarder.EndPoint remote);

    void removeDoubleForwarder(DoubleForwarder forwarder);

    void removeAllDoubleForwarders();

    void addListener(ADBStateChange listener);

    void removeListener(ADBStateChange listener);
}
