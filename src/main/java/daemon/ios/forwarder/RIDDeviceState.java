package daemon.ios.forwarder;

/**
 * Device state changes; the names are sent to clients as usbmux MessageType values.
 */
public enum RIDDeviceState {
    /**
     * Renaming a constant changes what clients receive, because the names are sent as message
     * types.
     */
    Attached, Detached, Paired
}
