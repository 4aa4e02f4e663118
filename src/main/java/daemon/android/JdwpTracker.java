package daemon.android;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a very early filter for JDWP-related traffic to prevent data injection.
 *
 * If at least one channel passes some JDWP traffic, all other channels to ADB are closed upon an attempt
 * to transfer JDWP messages.
 */
public class JdwpTracker {
    private static final Logger _log = LoggerFactory.getLogger(JdwpTracker.class);

    private static JdwpTracker msInstance = null;

    public static class Checker {
        private final Channel mChannel;
        private boolean mPassed = true;

        public Checker(Channel ch) {
            mChannel = ch;
        }

        public boolean check(byte[] array) {
            // Only the latest check is kept, so isOk() reflects the last array, not every earlier
            // one.
            mPassed = getInstance().checkByteArray(array, mChannel);
            return mPassed;
        }

        public boolean isOk() {
            return mPassed;
        }
    }

    /**
     * Lazy singleton created under the class lock; after that the field is read without it.
     */
    public static JdwpTracker getInstance() {
        synchronized (JdwpTracker.class) {
            if (null == msInstance) {
                msInstance = new JdwpTracker();
            }
        }

        return msInstance;
    }

    private static final byte[] JDWP_MARKER = "jdwp:".getBytes();
    private final Set<Channel> jdwpRelated = new HashSet<>();

    public void remove(Channel ch) {
        synchronized (jdwpRelated) {
            jdwpRelated.remove(ch);
        }
    }

    private boolean checkByteArray(byte[] msgBytes, Channel ch) {
        // An array shorter than "jdwp:" is let through untested, so a marker split across two
        // reads is never seen.
        if (msgBytes.length < JDWP_MARKER.length) {
            return true;
        }
        int matchedLength;

        synchronized (jdwpRelated) {
            // A channel already recorded as JDWP-related is not scanned again.
            if (jdwpRelated.contains(ch)) {
                return true;
            }
            matchedLength = 0;
        }
        for (int idx = 0; idx < msgBytes.length; idx++) {
            // Restart-on-mismatch scan: a failing byte may start the marker again. No proper
            // prefix of "jdwp:" is also its suffix, so that is the only restart needed.
            if (msgBytes[idx] == JDWP_MARKER[matchedLength]) {
                matchedLength++;
            } else {
                matchedLength = msgBytes[idx] == JDWP_MARKER[0] ? 1 : 0;
            }
            if (matchedLength == JDWP_MARKER.length) {
                return onHit(ch, msgBytes);
            }
        }
        return true;
    }

    private boolean onHit(Channel ch, byte[] msgBytes) {
        final StringBuilder sb;
        synchronized (jdwpRelated) {
            // The first channel to carry the marker claims the slot; every other channel seen with
            // it is closed.
            if (jdwpRelated.isEmpty()) {
                jdwpRelated.add(ch);
                return true;
            } else if (jdwpRelated.contains(ch)) {
                return true;
            }
            sb = new StringBuilder("Closing a JDWP-related channel ");
            sb.append(ch).append(" to save the existing: {");
            listRelated(sb);
        }
        // The message is decoded outside the lock so only set access is serialised.
        sb.append("} because of message: '").append(new String(msgBytes)).append('\'');
        _log.warn(String.valueOf(sb));
        ch.close();
        return false;
    }

    /**
     * to be followed by "}" by the caller
     */
    private void listRelated(StringBuilder sb) {
        String delimiter = "";
        for (Channel ch : jdwpRelated) {
            sb.append(delimiter).append(ch);
            delimiter = ", ";
        }
    }
}
