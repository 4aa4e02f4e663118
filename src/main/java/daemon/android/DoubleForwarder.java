/*
 * Forwards a loopback port to a port on a device. start() reads the local endpoint's value as the
 * local port and the remote endpoint's value as the device port, then builds a SimpleForwarder
 * from those and the device's agent URL, security flag, token and serial, and binds it. stop() and
 * waitForLocalServer() both work on that forwarder, so they expect start() to have run first.
 * Equality compares device, local and remote endpoints with null-tolerant checks, while the same()
 * overloads ignore the remote endpoint.
 */
package daemon.android;

import com.google.common.annotations.VisibleForTesting;

import io.netty.channel.ChannelFuture;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoubleForwarder implements IDoubleForwarder<String, String> {
    private Logger mLog = LoggerFactory.getLogger(DoubleForwarder.class);
    private final ARDevice mRDevice;
    private final EndPoint mLocalEP;
    private final EndPoint mRemoteEP;

    /**
     * Null until start() runs. It is assigned before binding, so it stays set even when the bind
     * throws.
     */
    private SimpleForwarder mLocalForwarder;

    public static class EndPoint implements IEndPoint<String, String> {
        private final String mType;
        private final String mValue;

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public String getValue() {
            return mValue;
        }

        public EndPoint(String type, String value) {
            mType = type;
            mValue = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (null != obj && obj instanceof EndPoint) {
                if (this == obj) {
                    return true;
                }
                final EndPoint other = (EndPoint) obj;
                // Type and value go through the null-tolerant same(), so two endpoints with null
                // types and equal values compare equal.
                return same(mType, other.mType) && same(mValue, other.mValue);
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("Endpoint{type=%s, value=%s}", mType, mValue);
        }
    }

    /**
     * Two nulls match and a null never matches a non-null; otherwise the first argument's equals()
     * decides.
     */
    private static boolean same(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }


    public DoubleForwarder(ARDevice device, EndPoint localEP, EndPoint remoteEP) {
        mRDevice = device;
        mLocalEP = localEP;
        mRemoteEP = remoteEP;
    }

    @Override
    public boolean equals(Object obj) {
        if (null != obj && obj instanceof DoubleForwarder) {
            if (this == obj) {
                return true;
            } else {
                final DoubleForwarder other = (DoubleForwarder) obj;
                return same(mRDevice, other.mRDevice) && same(mLocalEP, other.mLocalEP) && same(mRemoteEP, other.mRemoteEP);
            }
        } else {
            return false;
        }
    }

    @Override
    public void stop() {
        stopLocalForwarder();
    }

    @Override
    public EndPoint getLocalEndPoint() {
        return mLocalEP;
    }

    @Override
    public EndPoint getRemoteEndPoint() {
        return mRemoteEP;
    }

    @VisibleForTesting
    void stopLocalForwarder() {
        try {
            // If start() has not run, the field is null and this call throws. The exception is
            // only logged here and never reaches the caller.
            mLocalForwarder.close();
        } catch (Exception e) {
            mLog.error("Failed to stop local forwarder", e);
        }
    }

    @Override

    public void start() {
        // For serial "abc", type "tcp" and value "5000" the name is "abc:tcp:5000".
        final String tunnelName = mRDevice.getSerialNumber() + ":" + mLocalEP.getType() + ":" + mLocalEP.getValue();
        // This value and the remote endpoint's value below must be decimal integers; otherwise
        // parsing throws NumberFormatException before any forwarder is made.
        final int localPort = Integer.parseInt(mLocalEP.mValue);
        final String agentUrl = mRDevice.getAgentUrl();

        mLocalForwarder = new SimpleForwarder(tunnelName, localPort, agentUrl, Integer.valueOf(mRemoteEP.getValue()),
                mRDevice.isSecured(), mRDevice.getToken(), mRDevice.getSerialNumber());

        // run() returns once the port is bound, and throws if it can't be.
        mLocalForwarder.run(); // Start up the local forwarder
    }


    /**
     * Matches by device serial and local endpoint only, so forwarders that differ only in their
     * remote endpoint count as the same.
     */
    public boolean same(String serial, EndPoint localEP) {
        return same(mRDevice.getSerialNumber(), serial) && same(mLocalEP, localEP);
    }

    @Override
    public String getDeviceSerial() {
        return mRDevice.getSerialNumber();
    }

    public boolean same(DoubleForwarder.EndPoint localEP) {
        return same(mLocalEP, localEP);
    }

    @VisibleForTesting
    boolean waitForLocalServer(Duration timeout) throws InterruptedException, IOException {
        if (null == mLocalForwarder) {
            throw new IOException("This forwarder should be started first!");
        }

        final ChannelFuture boundFuture = mLocalForwarder.getBoundFuture();
        // await() returns true once the bind future has completed, whether it bound or failed.
        // Since run() already waits for the bind, after start() this normally returns at once.
        return boundFuture.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
