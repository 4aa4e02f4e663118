package daemon.android;

/**
 * A forwarder from a local end point to a remote one on a device.
 */
public interface IDoubleForwarder<T, V> {
    void start();

    void stop();

    IEndPoint<T, V> getLocalEndPoint();

    IEndPoint<T, V> getRemoteEndPoint();

    /**
     * Serial of the device that holds the remote end point.
     */
    String getDeviceSerial();
}
