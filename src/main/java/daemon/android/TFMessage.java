package daemon.android;

/**
 * A reply to the adb client. A message with a device serial (a target) is instead sent to that
 * device through a new remote connection.
 */
public class TFMessage {
    private final String mSerial;
    private final byte[] mMessage;
    private final boolean mCloseConnection;

    private TFMessage(String serial, byte[] message, boolean closeConnection) {
        mSerial = serial;
        // The array is kept as given, not copied, so changing it later changes the message.
        mMessage = message;
        mCloseConnection = closeConnection;
    }

    public static TFMessage newInstance(byte[] msg, boolean closeConnection) {
        return new TFMessage(null, msg, closeConnection);
    }

    public static TFMessage newInstance(String serial, byte[] msg, boolean closeConnection) {
        return new TFMessage(serial, msg, closeConnection);
    }

    public boolean isEmptyTarget() {
        // An empty serial counts as no target, the same as null, so the message goes back to the
        // adb client.
        return mSerial == null || mSerial.isEmpty();
    }

    public byte[] getMessge() {
        return mMessage;
    }

    public boolean closeConnection() {
        return mCloseConnection;
    }

    public String getDeviceSerial() {
        return mSerial;
    }
}
