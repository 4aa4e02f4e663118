/*
 * Answers host-service requests that begin with four hex length digits, such as
 * "000chost:version", by choosing a policy object that builds the reply messages from an
 * IADBState. The constructor pairs each PolicyPredicate (a set of full-match regexes) with a
 * policy instance and sorts the pairs by the predicates' declaration order. parse tests the
 * request against every pair and returns the first match. If nothing matches, it falls back to
 * freshly built track-devices or wait-for policies, or else to a policy that replies FAIL0000.
 * Each policy returns an iterator of TFMessage replies whose flag says whether the connection
 * closes afterwards, and most reply bodies read status word, hex length, text. Cached policy
 * instances serve every request parsed by one parser, so fields such as a transport or forward
 * target device carry over between requests.
 */
package daemon.android;

import com.google.common.annotations.VisibleForTesting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every policy is an inner class so it can reach mVersion, the reply helpers and the byte
 * constants; requests are Strings, state is an IADBState and replies are TFMessages.
 */
@SuppressWarnings("InnerClassMayBeStatic")
public class ADB32ProtocolParser extends ADBProtocolParser<String, IADBState, TFMessage> {

    private static Logger mLog = LoggerFactory.getLogger(ADB32ProtocolParser.class);
    /**
     * Length of the hex digit run that opens every request. RequestPolicyDefinition skips it with
     * a startsWith offset and PolicyPredicate matches it with a leading hex group; neither checks
     * that the digits equal the real length.
     */
    private static final int HEX_PREFIX_SIZE = 4;
    /**
     * Reply bodies follow status word, four hex length digits, text; OKAYOKAY is two OKAY statuses
     * back to back with no length field.
     */
    private static final byte[] OKAYOKAY = "OKAYOKAY".getBytes();
    private static final byte[] OKAY = "OKAY".getBytes();
    private static final byte[] OKAY0000 = "OKAY0000".getBytes();
    private static final byte[] OKAY_STATE_DEVICE_ONLINE = "OKAY0006device".getBytes();
    private static final byte[] OKAY0007UNKNOWN = "OKAY0007unknown".getBytes();
    private static final byte[] FAIL0000 = "FAIL0000".getBytes();
    /**
     * Length field worked through: "unknown host service" has 20 characters, which is 14 in hex,
     * hence 0014.
     */
    private static final byte[] FAIL0014UNKNOWN_HOST_SERVICE = "FAIL0014unknown host service".getBytes();
    private static final byte[] FAIL_NO_DEVICES_FOUND = "FAIL0010no devices found".getBytes();
    /**
     * "device '(null)' not found" is 25 characters, hex 19; used when a request needs a device and
     * the state holds none.
     */
    private static final byte[] FAIL_DEVICE_NOT_FOUND = "FAIL0019device '(null)' not found".getBytes();
    /**
     * The text is 29 characters, hex 1d; the two ambiguity failures differ only in whether they
     * mention emulators.
     */
    private static final byte[] FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR = "FAIL001dmore than one device/emulator".getBytes();
    private static final byte[] FAIL_MORE_THAN_ONE_DEVICE = "FAIL0014more than one device".getBytes();
    private static final byte[] FAIL_FORWARD = "FAIL000einternal error".getBytes();
    private static final byte[] FAIL_FORWARD_REBIND = "FAIL001dcannot rebind existing socket".getBytes();
    private static final byte[] FAIL_REVERSE = "FAIL0020reverse forwarding not supported".getBytes();
    /**
     * Two-status replies for the wait-for services: an OKAY, then a FAIL with its length and text
     * in the same message.
     */
    private static final byte[] OKAYFAIL_MORE_THAN_ONE_DEVICE = "OKAYFAIL0014more than one device".getBytes();
    private static final byte[] OKAYFAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR = "OKAYFAIL001dmore than one device/emulator".getBytes();
    private static final byte[] FAIL_LISTENER_NOT_FOUND = "FAIL0012listener not found".getBytes();
    /**
     * Prebuilt replies shared by every wait-for iterator; the boolean is the close-connection
     * flag, as newMessageIterator passes it, so KEEP opens a wait and the CLOSE forms end one.
     */
    private static final TFMessage OKAY_MESSAGE_KEEP_CONNECTION = TFMessage.newInstance(OKAY, false);
    private static final TFMessage OKAY_MESSAGE_CLOSE_CONNECTION = TFMessage.newInstance(OKAY, true);
    private static final TFMessage OKAYOKAY_MESSAGE_CLOSE_CONNECTION = TFMessage.newInstance(OKAYOKAY, true);

    /**
     * Hex a2 is 162, the character count of the three joined lines including both newline
     * characters; sent when the only or named device is not online.
     */
    private final static byte[] FAIL_UNAUTHORIZED_OR_OFFLINE = (
            "FAIL00a2device unauthorized.\n" +
            "This adbd's $ADB_VENDOR_KEYS is not set; try 'adb kill-server' if that seems wrong.\n" +
            "Otherwise check for a confirmation dialog on your device."
    ).getBytes();

    /**
     * Target of a request, read from the service prefix right after the length digits;
     * RequestCommand's isTo tests are built on it.
     */
    private enum RequestPolicyDefinition {
        TO_DEVICE("host-usb:"),
        TO_EMULATOR("host-local:"),
        TO_SERIAL("host-serial:"),
        TO_ANY("host:");

        private final String mDefinition;

        RequestPolicyDefinition(final String d) {
            mDefinition = d;
        }

        /**
         * Tests the prefix at offset HEX_PREFIX_SIZE only, so "000chost:version" is TO_ANY while a
         * host-usb: request is not, since a '-' follows host there; at most one constant matches a
         * request and null matches none.
         */
        boolean isMe(final String candidate) {
            return candidate != null && candidate.startsWith(mDefinition, HEX_PREFIX_SIZE);
        }

    }

    /**
     * Each constant is a family of request texts. The cache is sorted by ordinal, so when several
     * constants match, the one declared first wins; a "host:forward:norebind:..." request matches
     * both REQUEST_FORWARD_REBIND_ADD and the wider REQUEST_FORWARD_ADD, and the earlier
     * declaration sends it to the no-rebind policy.
     */
    private enum PolicyPredicate {
        VERSION("host:version", "host:rdbvers"),
        DEVICES("host:devices"),
        DEVICES_L("host:devices-l"),
        /**
         * Not registered in the cache; parse checks it only when no cached predicate matched, then
         * builds a new TrackDevicesPolicy.
         */
        TRACK_DEVICES("host:track-devices"),
        KILL_SERVER("host:kill"),
        /**
         * Patterns are full matches, so the trailing .* is what lets any suffix after
         * host:emulator: through.
         */
        EMULATOR_LAUNCHED("host:emulator:.*"),

        /**
         * The serial form carries the serial after tport:serial:, the text
         * TransportToSerialPolicyAdb41 splits on.
         */
        TRANSPORT_TO_ANY_ADB41("host:tport:any"),
        TRANSPORT_TO_DEVICE_ADB41("host:tport:usb"),
        TRANSPORT_TO_EMULATOR_ADB41("host:tport:local"),
        TRANSPORT_TO_SERIAL_ADB41("host:tport:serial:.*"),

        /**
         * host:transport:.* needs a colon after transport, so host:transport-any and the other
         * hyphenated forms never match it.
         */
        TRANSPORT_TO_ANY_ADB40("host:transport-any"),
        TRANSPORT_TO_DEVICE_ADB40("host:transport-usb"),
        TRANSPORT_TO_EMULATOR_ADB40("host:transport-local"),
        TRANSPORT_TO_SERIAL_ADB40("host:transport:.*"),

        /**
         * One pattern per target prefix; the host-serial patterns use .* for the serial, so a
         * serial containing colons still matches.
         */
        REQUEST_FORWARD_LIST(
                "host:list-forward",
                "host-usb:list-forward",
                "host-local:list-forward",
                "host-serial:.*:list-forward"
        ),
        /**
         * Covers a plain killforward with no endpoint as well as killforward:<endpoint>;
         * killforward-all never matches here because a colon must follow killforward.
         */
        REQUEST_FORWARD_REMOVE(
                "host:killforward",
                "host:killforward:.*",
                "host-usb:killforward:.*",
                "host-local:killforward:.*",
                "host-serial:.*:killforward:.*"
        ),
        REQUEST_FORWARD_REMOVE_ALL(
                "host:killforward-all",
                "host-usb:killforward-all",
                "host-local:killforward-all",
                "host-serial:.*:killforward-all"
        ),
        REQUEST_FORWARD_REBIND_ADD(
                "host:forward:norebind:.*",
                "host-usb:forward:norebind:.*",
                "host-local:forward:norebind:.*",
                "host-serial:.*:forward:norebind:.*"
        ),
        REQUEST_FORWARD_ADD(
                "host:forward:.*",
                "host-usb:forward:.*",
                "host-local:forward.*",
                "host-serial:.*:forward:.*"
        ),
        REQUEST_GET_SERIALNO(
                "host:get-serialno",
                "host-usb:get-serialno",
                "host-local:get-serialno",
                "host-serial:.*:get-serialno"
        ),
        REQUEST_GET_STATE(
                "host:get-state",
                "host-usb:get-state",
                "host-local:get-state",
                "host-serial:.*:get-state"
        ),
        REQUEST_GET_DEVPATH(
                "host:get-devpath",
                "host-usb:get-devpath",
                "host-local:get-devpath",
                "host-serial:.*:get-devpath"
        ),
        /**
         * Of the four wait-for families only REQUEST_WAIT_FOR_DEVICE_TO_EMULATOR is cached; the
         * other three are tested in parse's fallback, which builds a new policy per request.
         */
        REQUEST_WAIT_FOR_DEVICE_TO_ANY(
                "host:wait-for-any",
                "host:wait-for-any-device"
        ),
        REQUEST_WAIT_FOR_DEVICE_TO_DEVICE(
                "host-usb:wait-for-usb",
                "host-usb:wait-for-usb-device"
        ),
        REQUEST_WAIT_FOR_DEVICE_TO_EMULATOR(
                "host-local:wait-for-local",
                "host-local:wait-for-local-device"
        ),
        /**
         * WaitForDeviceToSerialPolicy reads the serial by splitting on :wait-for-any, which serves
         * both the short and the -device form.
         */
        REQUEST_WAIT_FOR_DEVICE_TO_SERIAL(
                "host-serial:.*:wait-for-any",
                "host-serial:.*:wait-for-any-device"
        ),
        REQUEST_CHECK_FEATURE(
                "host:check-feature:.*",
                "host-usb:check-feature:.*",
                "host-local:check-feature:.*",
                "host-serial:.*:check-feature:.*"
        ),
        /**
         * The bare form is listed beside the suffixed one because a full match of host:features:.*
         * needs the colon.
         */
        FEATURES(
                "host:features:.*",
                "host:features",
                "host-usb:features:.*",
                "host-usb:features",
                "host-local:features:.*",
                "host-local:features",
                "host-serial:.*:features:.*",
                "host-serial:.*:features"
        ),
        CONNECT("host:connect:.*"),
        DISCONNECT("host:disconnect:.*"),
        /**
         * Reverse requests have no host prefix, so no RequestPolicyDefinition target applies; all
         * four families go to ReversePolicy.
         */
        REQUEST_REVERSE_LIST("reverse:list-forward"),
        REQUEST_REVERSE_REMOVE("reverse:killforward:.*"),
        REQUEST_REVERSE_REMOVE_ALL("reverse:killforward-all"),
        REQUEST_REVERSE_ADD("reverse:forward:.*");


        /**
         * Filled once per constant when the enum initializes and only read afterwards.
         */
        private final Collection<Pattern> mPatterns = new ArrayList<>();

        PolicyPredicate(String... regexList) {
            for (String re : regexList) {
                // Worked example: "host:version" becomes (\p{XDigit}){4}host:version, which
                // matches "000chost:version", 12 characters being hex 0c.
                String fullRegEx = "(\\p{XDigit}){" + HEX_PREFIX_SIZE + "}";
                fullRegEx += re;
                mPatterns.add(Pattern.compile(fullRegEx));
            }
        }

        /**
         * Uses matches(), not find(), so the whole request must fit one pattern; extra text after
         * a pattern without a trailing .* is rejected.
         */
        boolean isMe(final String candidate) {
            if (candidate == null) {
                return false;
            }

            // the empty pattern list means it should always be matched
            if (mPatterns.isEmpty()) {
                return true;
            }

            for (Pattern p : mPatterns) {
                if (p.matcher(candidate).matches()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Contract for every cached or fallback policy: execute turns one request into a stream of
     * replies. The defaults keep no device; the forward add and remove policies override both
     * target-device methods and the transport-to-serial policies override the getter.
     */
    public interface ADB32Policy extends ADBPolicy<String, IADBState, TFMessage>, MessageTypeMarker {
        @Override
        Iterator<TFMessage> execute(String rawMessage, IADBState state);

        /**
         * Returns the device associated with this policy
         *
         * @return the instance of {@link ARDevice} associated with this policy otherwise null
         */
        default ARDevice getTargetDevice() {
            return null;
        }

        /**
         * Sets the target device
         *
         * @param targetDevice a target device
         */
        default void setTargetDevice(ARDevice targetDevice) {
        }
    }

    /**
     * Single-reply helpers that pass null as the serial; transport replies instead pass the chosen
     * serial to newMessageIterator.
     */
    private Iterator<TFMessage> newMessageIteratorCloseConnection(byte[] message) {
        return newMessageIterator(null, message, true);
    }

    private Iterator<TFMessage> newMessageIteratorKeepConnection(byte[] message) {
        return newMessageIterator(null, message, false);
    }

    /**
     * Builds a fresh one-element list so each caller gets its own iterator; the close flag travels
     * inside the message.
     */
    private Iterator<TFMessage> newMessageIterator(String serial, byte[] message, boolean closeConnection) {
        List<TFMessage> list = new ArrayList<>();
        list.add(TFMessage.newInstance(serial, message, closeConnection));
        return list.iterator();
    }

    public String getOfficialFullVersion() {
        return mVersion.getFullVersion();
    }

    /**
     * Builds FAIL, getHexLen of the text, then the text; for serial "abc" the text "device 'abc'
     * not found" has 22 characters.
     */
    private static byte[] failedDeviceNotFoundMessage(String serialNumber) {
        String deviceMessage = String.format("device '%s' not found", serialNumber);
        String msg = "FAIL" + getHexLen(deviceMessage) + deviceMessage;
        return msg.getBytes();
    }

    private static String getHexLen(String str) {
        return ADBVersion.getHexLen(str);
    }

    @SuppressWarnings("SameParameterValue")
    private static String extractIdentifierFromRequest(final String rawMessage, final String commandName) {
        String[] arr = rawMessage.split(":" + commandName);
        final String left = arr[0];
        final int i = left.indexOf(":");
        return left.substring(i + 1);
    }

    /**
     * Online wins over unauthorized; a device that is neither is listed as offline.
     */
    private static String getDeviceStatusName(ARDevice device) {
        if (device.isOnline()) {
            return "device";
        } else if (device.isUnauthorized()) {
            return "unauthorized";
        } else {
            return "offline";
        }
    }

    /**
     * One line per device: serial, separator, status and, for online devices in the long form
     * only, the three qualifiers joined by spaces. The short form separates with a tab, so an
     * online "S1" gives "S1\tdevice\n"; the long form uses seven spaces. No devices gives an empty
     * string.
     */
    private static String formatDevices(final Iterable<ARDevice> devices, final boolean includeQualifiers) {
        final String bigSpace = includeQualifiers ? "       " : "\t";
        final StringBuilder b = new StringBuilder();
        for (ARDevice d : devices) {
            String data = getDeviceStatusName(d);
            if (d.isOnline() && includeQualifiers) {
                data += " " + d.getProductQualifier();
                data += " " + d.getModelQualifier();
                data += " " + d.getDeviceQualifier();
            }

            b.append(d.getSerialNumber()).append(bigSpace).append(data).append('\n');
        }
        return b.toString();
    }

    /**
     * Predicate and policy pairs, filled only in the constructor and read by every parse call. The
     * same policy objects serve every request, so their fields persist between requests.
     */
    private final List<Pair<PolicyPredicate, ADB32Policy>> mCache = new ArrayList<>(PolicyPredicate.values().length);

    private final ADBVersion mVersion;
    private final ADB32Policy mDefaultPolicy;

    /**
     * Leaves mCache empty and both fields null, so parse only ever returns a fallback policy or
     * null.
     */
    @VisibleForTesting
    ADB32ProtocolParser() {
        mVersion = null;
        mDefaultPolicy = null;
    }

    /**
     * Builds every long-lived policy once. The same TransportToSerialPolicyAdb41 instance handles
     * host:tport:serial and composes the replies for the tport usb and any handlers, and likewise
     * for the Adb40 pair, so transport replies use the spelling of the request.
     */
    public ADB32ProtocolParser(final String adbPath) {
        mVersion = new ADBVersion(adbPath);
        final TransportToSerialPolicyAdb40 transportToSerialPolicyAdb40 = new TransportToSerialPolicyAdb40();
        final TransportToSerialPolicyAdb41 transportToSerialPolicyAdb41 = new TransportToSerialPolicyAdb41();
        // One instance serves both transport-local spellings; it keeps no state.
        final TransportToEmulatorPolicy transportToEmulatorPolicy = new TransportToEmulatorPolicy();

        // Registration order here does not decide matches; the sort below does.
        cache(PolicyPredicate.VERSION, new VersionPolicy());
        cache(PolicyPredicate.DEVICES, new DevicesPolicy());
        cache(PolicyPredicate.DEVICES_L, new DevicesLPolicy());
        cache(PolicyPredicate.KILL_SERVER, new KillServerPolicy());
        cache(PolicyPredicate.EMULATOR_LAUNCHED, new EmulatorLaunchedPolicy());
        cache(PolicyPredicate.TRANSPORT_TO_DEVICE_ADB41, new TransportToDevicePolicy(transportToSerialPolicyAdb41));
        cache(PolicyPredicate.TRANSPORT_TO_EMULATOR_ADB41, transportToEmulatorPolicy);
        cache(PolicyPredicate.TRANSPORT_TO_SERIAL_ADB41, transportToSerialPolicyAdb41);
        cache(PolicyPredicate.TRANSPORT_TO_ANY_ADB41, new TransportToAnyPolicy(transportToSerialPolicyAdb41));

        cache(PolicyPredicate.TRANSPORT_TO_DEVICE_ADB40, new TransportToDevicePolicy(transportToSerialPolicyAdb40));
        cache(PolicyPredicate.TRANSPORT_TO_EMULATOR_ADB40, transportToEmulatorPolicy);
        cache(PolicyPredicate.TRANSPORT_TO_SERIAL_ADB40, transportToSerialPolicyAdb40);
        cache(PolicyPredicate.TRANSPORT_TO_ANY_ADB40, new TransportToAnyPolicy(transportToSerialPolicyAdb40));


        cache(PolicyPredicate.REQUEST_FORWARD_LIST, new ForwardListPolicy());
        cache(PolicyPredicate.REQUEST_FORWARD_REMOVE, new ForwardRemovePolicy());
        cache(PolicyPredicate.REQUEST_FORWARD_REMOVE_ALL, new ForwardRemoveAllPolicy());
        // Plain forward requests may replace an existing forward on the same local endpoint.
        cache(PolicyPredicate.REQUEST_FORWARD_ADD, new ForwardAddRequestCommandWithRebind());

        // REQUEST_FORWARD_REBIND_ADD matches the norebind: requests, which go to the policy that
        // refuses to replace an existing forward.
        cache(PolicyPredicate.REQUEST_FORWARD_REBIND_ADD, new ForwardAddRequestCommandNoRebind());
        cache(PolicyPredicate.REQUEST_GET_SERIALNO, new GetSerialnoPolicy());
        cache(PolicyPredicate.REQUEST_GET_STATE, new GetStatePolicy());
        cache(PolicyPredicate.REQUEST_GET_DEVPATH, new GetDevPathPolicy());

        cache(PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_EMULATOR, new WaitForDeviceToEmulatorPolicy());
        cache(PolicyPredicate.REQUEST_CHECK_FEATURE, new CheckFeaturePolicy());
        cache(PolicyPredicate.FEATURES, new FeaturesPolicy());
        cache(PolicyPredicate.CONNECT, new ConnectPolicy());
        cache(PolicyPredicate.DISCONNECT, new DisconnectPolicy());
        // Four separate instances with the same fixed reply.
        cache(PolicyPredicate.REQUEST_REVERSE_LIST, new ReversePolicy());
        cache(PolicyPredicate.REQUEST_REVERSE_REMOVE, new ReversePolicy());
        cache(PolicyPredicate.REQUEST_REVERSE_REMOVE_ALL, new ReversePolicy());
        cache(PolicyPredicate.REQUEST_REVERSE_ADD, new ReversePolicy());

        // Sorting by ordinal makes parse's first match follow the enum's declaration order, which
        // settles overlaps such as norebind against plain forward.
        mCache.sort(Comparator.comparingInt(p -> p.getKey().ordinal()));
        mDefaultPolicy = new DefaultPolicy();
    }

    /**
     * No duplicate check; a predicate added twice would produce two matches and the ambiguity log
     * in parse.
     */
    private void cache(final PolicyPredicate predicate, final ADB32Policy processor) {
        mCache.add(Pair.of(predicate, processor));
    }

    @SuppressWarnings("unused")
    private class VersionPolicy implements ADB32ProtocolParser.ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            // Reply bytes come entirely from ADBVersion built for the path given to the
            // constructor; the connection closes after them.
            return newMessageIteratorCloseConnection(mVersion.getOfficialHexVersionReply());
        }
    }

    /**
     * Short device list: OKAY, getHexLen of the list, then the list; the connection closes.
     */
    @SuppressWarnings("unused")
    private class DevicesPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            final String s = formatDevices(state.getDevices(), false);
            final String res = "OKAY" + getHexLen(s) + s;
            return newMessageIteratorCloseConnection(res.getBytes());
        }
    }

    /**
     * Same as DevicesPolicy with the long form, which adds qualifiers and wider spacing.
     */
    @SuppressWarnings("unused")
    private class DevicesLPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            final String s = formatDevices(state.getDevices(), true);
            final String res = "OKAY" + getHexLen(s) + s;
            return newMessageIteratorCloseConnection(res.getBytes());
        }
    }

    /**
     * Built fresh by parse for each track-devices request; sends one snapshot in the DevicesPolicy
     * layout but leaves the connection open.
     */
    @SuppressWarnings("unused")
    private class TrackDevicesPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            final String s = formatDevices(state.getDevices(), false);
            final String res = "OKAY" + getHexLen(s) + s;
            return newMessageIterator(null, res.getBytes(), false);
        }
    }

    /**
     * Drops every forward kept in the state, then answers OKAY and closes.
     */
    @SuppressWarnings("unused")
    private class KillServerPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            state.removeAllDoubleForwarders();
            return newMessageIteratorCloseConnection(OKAY);
        }
    }

    @SuppressWarnings("unused")
    private class EmulatorLaunchedPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(FAIL0014UNKNOWN_HOST_SERVICE);
        }
    }

    /**
     * Chooses the single device in the state, whatever its kind. Zero devices gives the '(null)'
     * not-found failure, one offline or unauthorized device the unauthorized message, more than
     * one the device/emulator failure; every reply keeps the connection open.
     */
    @SuppressWarnings("unused")
    private class TransportToDevicePolicy implements ADB32Policy {

        private final TransportToSerialPolicyBase mTransportToSerialPolicy;

        private TransportToDevicePolicy(TransportToSerialPolicyBase transportToSerialPolicy) {
            mTransportToSerialPolicy = transportToSerialPolicy;
        }

        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            final int count = state.getDevicesCount();

            if (count == 0) {
                return newMessageIteratorKeepConnection(FAIL_DEVICE_NOT_FOUND);
            } else if (count == 1) {
                final ARDevice d = state.getOneDevice();

                if (!d.isOnline()) {
                    return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
                }

                final String serial = d.getSerialNumber();
                // The shared composer writes its own spelling: for "S1" the Adb40 text is
                // "host:transport:S1", 17 characters, and the Adb41 text "host:tport:serial:S1",
                // 20 characters, each prefixed by getHexLen.
                final String msg = mTransportToSerialPolicy.composeTransportToSerialMsg(serial);
                return newMessageIterator(serial, msg.getBytes(), false);
            }
            return newMessageIteratorKeepConnection(FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
        }

        /**
         * Reports the composer's tport flag, so the Adb41 pairing answers true.
         */
        @Override
        public boolean isTport() {
            return mTransportToSerialPolicy.isTport();
        }
    }

    /**
     * Any transport-local request fails with an empty FAIL while the connection stays open.
     */
    @SuppressWarnings("unused")
    private class TransportToEmulatorPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return newMessageIteratorKeepConnection(FAIL0000);
        }

    }

    /**
     * Shared logic for host:transport:<serial> and host:tport:serial:<serial>; subclasses only
     * choose the splitter used both to read the serial and to write the reply.
     */
    abstract class TransportToSerialPolicyBase implements ADB32Policy {
        /**
         * Last device this instance found by identifier; it is left unchanged when a lookup fails,
         * and since the instance is shared it carries over to later requests.
         */
        private ARDevice device;

        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            final String deviceIdentifier = extractDeviceIdentifier(rawMessage);
            final ARDevice d = state.getDevice(deviceIdentifier);

            if (d == null) {
                return newMessageIteratorKeepConnection(failedDeviceNotFoundMessage(deviceIdentifier));
            }

            // Stored before the online check, so getTargetDevice also reports a device that was
            // refused as offline.
            device = d;

            if (!d.isOnline()) {
                return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
            }

            // Replies with the device's own serial rather than the requested identifier and keeps
            // the connection open.
            final String msg = composeTransportToSerialMsg(d.getSerialNumber());
            return newMessageIterator(d.getSerialNumber(), msg.getBytes(), false);
        }

        @Override
        public ARDevice getTargetDevice() {
            return device;
        }

        String composeTransportToSerialMsg(String serial) {
            String msg = "host" + getSplitter() + serial;
            // Example: serial S1 with splitter :transport: gives "host:transport:S1", prefixed by
            // getHexLen of its 17 characters.
            return getHexLen(msg) + msg;
        }

        private String extractDeviceIdentifier(final String rawMessage) {
            // Second piece of a regex split on the splitter, so "0011host:transport:S1" yields
            // "S1". Java's split drops trailing empty pieces, so a request ending right after the
            // splitter leaves one piece and arr[1] throws ArrayIndexOutOfBoundsException.
            String[] arr = rawMessage.split(getSplitter());
            return arr[1];
        }

        protected abstract String getSplitter();
    }

    private final class TransportToSerialPolicyAdb40 extends TransportToSerialPolicyBase {

        @Override
        protected String getSplitter() {
            return ":transport:";
        }
    }

    /**
     * The serial composer here that reports tport true.
     */
    private final class TransportToSerialPolicyAdb41 extends TransportToSerialPolicyBase {

        @Override
        protected String getSplitter() {
            return ":tport:serial:";
        }

        @Override
        public boolean isTport() {
            return true;
        }
    }


    /**
     * Same device choice and replies as TransportToDevicePolicy for the any spellings; both count
     * every device in the state.
     */
    @SuppressWarnings("unused")
    private class TransportToAnyPolicy implements ADB32Policy {

        private final TransportToSerialPolicyBase mTransportToSerialPolicy;

        private TransportToAnyPolicy(TransportToSerialPolicyBase transportToSerialPolicy) {
            mTransportToSerialPolicy = transportToSerialPolicy;
        }

        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            final int count = state.getDevicesCount();

            if (count == 0) {
                return newMessageIteratorKeepConnection(FAIL_DEVICE_NOT_FOUND);
            } else if (count == 1) {
                final ARDevice d = state.getOneDevice();

                if (!d.isOnline()) {
                    return newMessageIteratorKeepConnection(FAIL_UNAUTHORIZED_OR_OFFLINE);
                }

                final String serial = d.getSerialNumber();
                final String retMsg = mTransportToSerialPolicy.composeTransportToSerialMsg(serial);
                return newMessageIterator(serial, retMsg.getBytes(), false);
            }
            return newMessageIteratorKeepConnection(FAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
        }

        @Override
        public boolean isTport() {
            return mTransportToSerialPolicy.isTport();
        }
    }

    /**
     * Lists every forward in the state whatever the request's target, so all four hooks answer
     * alike. A forward from tcp:6100 to tcp:7100 on S1 gives the line "S1 tcp:6100 tcp:7100\n",
     * and the block goes out as OKAY, getHexLen, text before the connection closes.
     */
    private class ForwardListPolicy extends RequestCommand {
        Iterator<TFMessage> formatAnswer(final Iterable<DoubleForwarder> forwarders) {
            final StringBuilder b = new StringBuilder();

            for (DoubleForwarder df : forwarders) {
                final String fLocal = formatEndPoint(df.getLocalEndPoint());
                final String fRemote = formatEndPoint(df.getRemoteEndPoint());
                b.append(String.format("%s %s %s\n", df.getDeviceSerial(), fLocal, fRemote));
            }

            final String msg = b.toString();
            final String ret = "OKAY" + getHexLen(msg) + msg;
            return newMessageIteratorCloseConnection(ret.getBytes());
        }

        @SuppressWarnings("unused")
        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        @SuppressWarnings("unused")
        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        @SuppressWarnings("unused")
        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        @SuppressWarnings("unused")
        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return formatAnswer(state.getDoubleForwarders());
        }

        private String formatEndPoint(final DoubleForwarder.EndPoint ep) {
            // Written back as type:value, the shape the add request parses.
            return ep.getType() + ":" + ep.getValue();
        }
    }

    /**
     * Clears all forwards in the state for every target, a named serial included, and answers
     * OKAYOKAY before closing.
     */
    private class ForwardRemoveAllPolicy extends RequestCommand {
        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return removeAll(state);
        }

        private Iterator<TFMessage> removeAll(final IADBState state) {
            state.removeAllDoubleForwarders();
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAYOKAY);
        }

        @Override
        public boolean shouldRespondToClient() {
            return true;
        }
    }

    /**
     * Shared flow for adding a forward: resolve the device from the request's target, parse local
     * and remote endpoints, then add directly or, when the local endpoint is already forwarded,
     * let the subclass replace or refuse.
     */
    private abstract class ForwardAddRequestCommand extends RequestCommand {

        /**
         * Set from outside through setTargetDevice and consulted only when the state holds more
         * than one device; it persists on this shared instance.
         */
        private ARDevice targetDevice;

        private DoubleForwarder.EndPoint extractTarget(final String rawMessage, final int index) {
            // Expects "...forward:[norebind:]<type>:<value>;<type>:<value>", index 0 being local
            // and 1 remote. Parts missing any colon or semicolon throw
            // ArrayIndexOutOfBoundsException.
            String[] arr = rawMessage.split("forward:(?:norebind:)?");
            // For "001ehost:forward:tcp:6100;tcp:7100" the first split leaves "tcp:6100;tcp:7100",
            // so piece 0 is local tcp:6100 and piece 1 remote tcp:7100.
            arr = arr[1].split(";");
            String strEP = arr[index];
            String[] parts = strEP.split(":");
            // Only the text between the first and second colon becomes the value, so an endpoint
            // x:a:b keeps just "a".
            return new DoubleForwarder.EndPoint(parts[0], parts[1]);
        }

        DoubleForwarder.EndPoint extractLocalEndPoint(final String rawMessage) {
            return extractTarget(rawMessage, 0);
        }

        DoubleForwarder.EndPoint extractRemoteEndPoint(final String rawMessage) {
            return extractTarget(rawMessage, 1);
        }

        /**
         * A replacement answers plain OKAYOKAY; a new forward answers OKAYOKAY, getHexLen of the
         * local value, then the value, so local tcp:6100 sends the length of "6100" then 6100. The
         * length counts characters while the bytes are UTF-8, which agree for ASCII values.
         */
        Iterator<TFMessage> addInState(final IADBState state,
                                       final ARDevice device,
                                       final DoubleForwarder.EndPoint local,
                                       final DoubleForwarder.EndPoint remote,
                                       boolean replacedForwarding) {
            try {
                state.addDoubleForwarder(device, local, remote);
                if (replacedForwarding) {
                    return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAYOKAY);
                } else {
                    String response = String.format("OKAYOKAY%s%s", getHexLen(local.getValue()), local.getValue());
                    return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(response.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // Any exception from the state becomes FAIL internal error (14 characters, hex
                // 0e); the connection closes either way.
                mLog.error("Failed to setup forwarding: ", e);
                return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL_FORWARD);
            }
        }

        /**
         * Called only when the state already holds a forward on localEP; device is the resolved
         * target device.
         */
        protected abstract Iterator<TFMessage> finishToAddDoubleForwarder(
                ARDevice device,
                IADBState state,
                DoubleForwarder foundDF,
                DoubleForwarder.EndPoint localEP,
                DoubleForwarder.EndPoint remoteEP);

        @VisibleForTesting
        Iterator<TFMessage> addDoubleForwarder(final String rawMessage, final IADBState state, final ARDevice device) {
            // Both endpoints are parsed before any lookup, so a malformed request throws before
            // the state is touched.
            final DoubleForwarder.EndPoint localEP = extractLocalEndPoint(rawMessage);
            final DoubleForwarder.EndPoint remoteEP = extractRemoteEndPoint(rawMessage);
            // The existing forward is found by local endpoint alone, whichever device owns it.
            final DoubleForwarder foundDF = state.findDoubleForwarder(localEP);

            if (foundDF == null) {
                return addInState(state, device, localEP, remoteEP, false);
            } else {
                return finishToAddDoubleForwarder(device, state, foundDF, localEP, remoteEP);
            }
        }

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            // host-serial requests name the device; an unknown name gets the not-found failure
            // carrying that name.
            final String identifier = extractIdentifierFromRequest(rawMessage, "forward");
            final ARDevice d = state.getDevice(identifier);
            if (d == null) {
                return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(failedDeviceNotFoundMessage(identifier));
            }
            return addDoubleForwarder(rawMessage, state, d);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            // Emulator-targeted forwards always fail with no devices found, whatever the state
            // holds.
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL_NO_DEVICES_FOUND);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        /**
         * No devices gives the '(null)' not-found failure; exactly one device is used even if a
         * target device is set; with several, the stored target device is used, otherwise the
         * more-than-one-device failure (20 characters, hex 14). The chosen device's online state
         * is not checked.
         */
        private Iterator<TFMessage> doCommand(final String rawMessage, final IADBState state) {
            final int count = state.getDevicesCount();

            if (count == 0) {
                return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
            }

            if (count == 1)
                return addDoubleForwarder(rawMessage, state, state.getOneDevice());
            else if (getTargetDevice() != null)
                return addDoubleForwarder(rawMessage, state, getTargetDevice());

            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL_MORE_THAN_ONE_DEVICE);
        }

        @Override
        public ARDevice getTargetDevice() {
            return targetDevice;
        }

        @Override
        public void setTargetDevice(ARDevice targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

    /**
     * An identical forward (same serial, local and remote) answers OKAYOKAY without touching the
     * state; any other forward on that local endpoint is removed and the new one added, answering
     * plain OKAYOKAY.
     */
    public final class ForwardAddRequestCommandWithRebind extends ForwardAddRequestCommand {
        @Override
        protected Iterator<TFMessage> finishToAddDoubleForwarder(ARDevice device,
                                                                 IADBState state,
                                                                 DoubleForwarder foundDF,
                                                                 DoubleForwarder.EndPoint localEP,
                                                                 DoubleForwarder.EndPoint remoteEP) {
            if (foundDF.same(device.getSerialNumber(), localEP)
                    &&
                    foundDF.getRemoteEndPoint().equals(remoteEP)) {
                return newMessageIteratorCloseConnection(OKAYOKAY);
            }
            // Removal comes first so the state holds no forward on that local endpoint when
            // addInState runs.
            state.removeDoubleForwarder(foundDF);
            return addInState(state, device, localEP, remoteEP, true);
        }

        @Override
        public boolean shouldRespondToClient() {
            return true;
        }
    }

    /**
     * Whenever the local endpoint is already forwarded it answers cannot rebind existing socket
     * (29 characters, hex 1d) and leaves the state alone.
     */
    private final class ForwardAddRequestCommandNoRebind extends ForwardAddRequestCommand {
        @Override
        protected Iterator<TFMessage> finishToAddDoubleForwarder(ARDevice device,
                                                                 IADBState state,
                                                                 DoubleForwarder foundDF,
                                                                 DoubleForwarder.EndPoint localEP,
                                                                 DoubleForwarder.EndPoint remoteEP) {
            return newMessageIteratorCloseConnection(FAIL_FORWARD_REBIND);
        }

        @Override
        public boolean shouldRespondToClient() {
            return true;
        }
    }

    /**
     * Removes one forward chosen by device and local endpoint, with the same device choice as the
     * add flow; the target device is likewise kept on this shared instance.
     */
    private class ForwardRemovePolicy extends RequestCommand {

        private ARDevice targetDevice;

        @Override
        public boolean shouldRespondToClient() {
            return true;
        }

        private DoubleForwarder.EndPoint extractLocal(final String rawMessage) {
            // Expects "killforward:<type>:<value>"; a plain "killforward" names no local endpoint
            // (null), and a local part without a colon throws ArrayIndexOutOfBoundsException.
            String[] arr = rawMessage.split("killforward:");
            if (arr.length < 2) return null;
            final String strLocal = arr[1];
            final String[] arrLocal = strLocal.split(":");
            return new DoubleForwarder.EndPoint(arrLocal[0], arrLocal[1]);
        }

        private Iterator<TFMessage> removeDoubleForwarder(final String rawMessage, final IADBState state, final ARDevice device) {
            final DoubleForwarder.EndPoint local = extractLocal(rawMessage);
            // Looks up by device and endpoint together, so a forward on that endpoint for another
            // device stays; a miss answers listener not found (18 characters, hex 12).
            final DoubleForwarder found = state.findDoubleForwarder(device, local);
            if (found == null) {
                return newMessageIteratorCloseConnection(FAIL_LISTENER_NOT_FOUND);
            }

            state.removeDoubleForwarder(found);
            return newMessageIteratorCloseConnection(OKAYOKAY);
        }

        private Iterator<TFMessage> doCommand(final String rawMessage, final IADBState state) {
            final int count = state.getDevicesCount();

            if (count == 0) {
                return newMessageIteratorCloseConnection(FAIL_DEVICE_NOT_FOUND);
            }

            // One device is used outright; several need a stored target device.
            if (count == 1)
                return removeDoubleForwarder(rawMessage, state, state.getOneDevice());
            else if (getTargetDevice() != null)
                return removeDoubleForwarder(rawMessage, state, getTargetDevice());

            return newMessageIteratorCloseConnection(FAIL_MORE_THAN_ONE_DEVICE);
        }

        @Override
        public ARDevice getTargetDevice() {
            return targetDevice;
        }

        @Override
        public void setTargetDevice(ARDevice targetDevice) {
            this.targetDevice = targetDevice;
        }

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            // For "host-serial:S1:killforward:tcp:6100" the identifier is the text between
            // host-serial: and :killforward, here S1.
            final String identifier = extractIdentifierFromRequest(rawMessage, "killforward");
            final ARDevice d = state.getDevice(identifier);
            if (d == null) {
                return newMessageIteratorCloseConnection(failedDeviceNotFoundMessage(identifier));
            }

            return removeDoubleForwarder(rawMessage, state, d);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            // Emulator-targeted removals always fail with no devices found.
            return newMessageIteratorCloseConnection(FAIL_NO_DEVICES_FOUND);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }
    }

    /**
     * Names a serial only for a single online device on the usb and any targets, or for a known
     * serial on host-serial; every other case answers OKAY unknown (7 characters) rather than a
     * FAIL.
     */
    private class GetSerialnoPolicy extends RequestCommand {

        private Iterator<TFMessage> doCommand(final String rawMessage, final IADBState state) {
            int count = state.getDevicesCount();

            if (count == 1) {
                final ARDevice d = state.getOneDevice();

                if (d.isOnline()) {
                    final String serial = d.getSerialNumber();
                    final String msg = "OKAY" + getHexLen(serial) + serial;
                    return newMessageIteratorCloseConnection(msg.getBytes());
                }

                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }

            // Zero or several devices both fall through to unknown.
            return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
        }

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            // Unlike doCommand, a found device is reported without an online check.
            final String identifier = extractIdentifierFromRequest(rawMessage, "get-serialno");
            final ARDevice d = state.getDevice(identifier);
            if (d == null) {
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }

            // For serial S1 the reply is OKAY, getHexLen of "S1", then S1.
            final String msg = "OKAY" + getHexLen(d.getSerialNumber()) + d.getSerialNumber();
            return newMessageIteratorCloseConnection(msg.getBytes());
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }
    }

    /**
     * Only two states are reported: device when online and unknown otherwise, so an unauthorized
     * or offline device also reads as unknown.
     */
    private class GetStatePolicy extends RequestCommand {
        private Iterator<TFMessage> doCommand(final String rawMessage, final IADBState state) {
            final int count = state.getDevicesCount();

            // Zero or several devices both give unknown; no ambiguity failure is sent here.
            if (count != 1) {
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }

            final ARDevice d = state.getOneDevice();
            final byte[] msg = d.isOnline() ? OKAY_STATE_DEVICE_ONLINE : OKAY0007UNKNOWN;
            return newMessageIteratorCloseConnection(msg);
        }

        @Override
        protected Iterator<TFMessage> toDevice(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }

        @Override
        protected Iterator<TFMessage> toEmulator(String rawMessage, IADBState state) {
            return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
        }

        @Override
        protected Iterator<TFMessage> toSerial(String rawMessage, IADBState state) {
            final String identifier = extractIdentifierFromRequest(rawMessage, "get-state");
            final ARDevice d = state.getDevice(identifier);
            if (d == null) {
                return newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
            }

            final byte[] msg = d.isOnline() ? OKAY_STATE_DEVICE_ONLINE : OKAY0007UNKNOWN;
            return newMessageIteratorCloseConnection(msg);
        }

        @Override
        protected Iterator<TFMessage> toAny(String rawMessage, IADBState state) {
            return doCommand(rawMessage, state);
        }
    }

    /**
     * Every device-path request answers unknown, whatever the target.
     */
    private class GetDevPathPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAY0007UNKNOWN);
        }
    }

    /**
     * Base for request families that answer per target; each isTo test checks one
     * RequestPolicyDefinition prefix at offset 4, so at most one of them is true for a request.
     */
    private abstract class RequestCommand extends ADBProtocolParser<String, IADBState, TFMessage>.ADBRequestPolicy
            implements ADB32Policy {

        @Override
        protected boolean isToDevice(String rawMessage) {
            return RequestPolicyDefinition.TO_DEVICE.isMe(rawMessage);
        }

        @Override
        protected boolean isToEmulator(String rawMessage) {
            return RequestPolicyDefinition.TO_EMULATOR.isMe(rawMessage);
        }

        @Override
        protected boolean isToSerial(String rawMessage) {
            return RequestPolicyDefinition.TO_SERIAL.isMe(rawMessage);
        }

        @Override
        protected boolean isToAny(String rawMessage) {
            return RequestPolicyDefinition.TO_ANY.isMe(rawMessage);
        }
    }

    /**
     * Fallback for requests nothing else recognizes: an empty FAIL, then close.
     */
    private class DefaultPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL0000);
        }
    }

    /**
     * Reply stream for wait-for requests. With a device online already it holds one closing
     * OKAYOKAY; otherwise it holds a keep-open OKAY, listens to the state, and adds a closing OKAY
     * once any device comes online, so the client reads OKAY twice either way.
     */
    private class WaitForDeviceIterator extends TBlockingMessageIterator implements ADBStateChange {
        private final IADBState mState;
        private boolean wait;

        WaitForDeviceIterator(IADBState state) {
            mState = state;
            // The listener is registered after the first put, so a state change arriving in
            // between still finds wait true and appends the closing OKAY; a device that came
            // online before the listener was registered is caught by checking once more.
            wait = mState.getOnlineDevicesCount() == 0;

            if (wait) {
                put(OKAY_MESSAGE_KEEP_CONNECTION);
                state.addListener(this);
                onStateChange();
            } else {
                put(OKAYOKAY_MESSAGE_CLOSE_CONNECTION);
            }

        }

        /**
         * Runs from the constructor and from state listeners; synchronized so testing and clearing
         * wait happen together, and only the first call that sees an online device removes the
         * listener and queues the closing OKAY.
         */
        public synchronized void onStateChange() {
            if (wait && mState.getOnlineDevicesCount() > 0) {
                mState.removeListener(this);
                wait = false;
                put(OKAY_MESSAGE_CLOSE_CONNECTION);
            }
        }

        /**
         * Stays true while replies are queued or the wait is open, so the stream ends only after
         * the closing OKAY is taken.
         */
        public boolean hasNext() {
            return !isEmpty() || wait;
        }
    }

    /**
     * More than one device of any state fails at once with the OKAY-prefixed device/emulator
     * message; otherwise the wait is for any online device, so a single offline device still
     * starts a wait.
     */
    private class WaitForDeviceToAnyPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            if (state.getDevicesCount() > 1) {
                return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAYFAIL_MORE_THAN_ONE_DEVICE_OR_EMULATOR);
            }
            return new WaitForDeviceIterator(state);
        }
    }

    private class WaitForDeviceToEmulatorPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            // Emulator waits end at once with OKAYOKAY, whatever the state holds.
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAYOKAY);
        }
    }

    /**
     * As the any variant but with the device-only ambiguity message; the count covers all devices
     * in the state.
     */
    private class WaitForDeviceToDevicePolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            if (state.getDevicesCount() > 1) {
                return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAYFAIL_MORE_THAN_ONE_DEVICE);
            }
            return new WaitForDeviceIterator(state);
        }
    }


    /**
     * Like WaitForDeviceIterator but tracks one named device through isDeviceOnline, so other
     * devices coming online do not end the wait.
     */
    private class WaitForSerialIterator extends TBlockingMessageIterator implements ADBStateChange {
        private final IADBState mState;
        private final String mTargetIdentifier;
        private boolean wait;

        WaitForSerialIterator(IADBState state, String identifier) {
            mState = state;
            mTargetIdentifier = identifier;
            wait = !mState.isDeviceOnline(mTargetIdentifier);

            if (wait) {
                put(OKAY_MESSAGE_KEEP_CONNECTION);
                state.addListener(this);
                onStateChange(); // the device may have come online before the listener was added
            } else {
                put(OKAYOKAY_MESSAGE_CLOSE_CONNECTION);
            }

        }

        public synchronized void onStateChange() {
            if (wait && mState.isDeviceOnline(mTargetIdentifier)) {
                mState.removeListener(this);
                wait = false;
                put(OKAY_MESSAGE_CLOSE_CONNECTION);
            }
        }

        public boolean hasNext() {
            return !isEmpty() || wait;
        }
    }

    private class WaitForDeviceToSerialPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            // Splitting on :wait-for-any serves both spellings: for
            // "host-serial:S1:wait-for-any-device" the left piece ends in host-serial:S1, giving
            // S1. No ambiguity check applies since the device is named.
            final String identifier = extractIdentifierFromRequest(rawMessage, "wait-for-any");
            return new WaitForSerialIterator(state, identifier);
        }
    }

    @SuppressWarnings("unused")
    private class CheckFeaturePolicy implements ADB32Policy {
        /**
         * Every check-feature request answers OKAY with a zero length and no payload.
         */
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAY0000);
        }
    }

    @SuppressWarnings("unused")
    private class FeaturesPolicy implements ADB32Policy {
        /**
         * Feature lists are always empty: OKAY with length 0000.
         */
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(OKAY0000);
        }
    }

    @SuppressWarnings("unused")
    private class ConnectPolicy implements ADB32Policy {
        /**
         * Connect and disconnect both always fail with an empty FAIL.
         */
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL0000);
        }
    }

    @SuppressWarnings("unused")
    private class DisconnectPolicy implements ADB32Policy {
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL0000);
        }
    }

    @SuppressWarnings("unused")
    private class ReversePolicy implements ADB32Policy {
        /**
         * All reverse requests fail with reverse forwarding not supported (32 characters, hex 20).
         */
        public Iterator<TFMessage> execute(String rawMessage, IADBState state) {
            return ADB32ProtocolParser.this.newMessageIteratorCloseConnection(FAIL_REVERSE);
        }

        public boolean shouldRespondToClient() {
            return true;
        }
    }

    /**
     * Tests every cached predicate rather than stopping at the first, then takes the
     * lowest-ordinal match. With no match it tries track-devices and the any, serial and usb
     * wait-for families in that order, each giving a new policy so its iterator and listener
     * belong to one request, and finally the default FAIL policy.
     */
    @Override
    public ADB32Policy parse(String rawMessage) {
        Object[] matches = mCache.stream()
                .filter(cd -> cd.getKey().isMe(rawMessage))
                .map(Pair::getValue)
                .toArray();

        // True when nothing matched; toArray never returns null, so only emptiness decides.
        if (!ArrayUtils.isNotEmpty(matches)) {
            if (PolicyPredicate.TRACK_DEVICES.isMe(rawMessage)) {
                return new TrackDevicesPolicy();
            }

            if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_ANY.isMe(rawMessage)) {
                return new WaitForDeviceToAnyPolicy();
            }

            if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_SERIAL.isMe(rawMessage)) {
                return new WaitForDeviceToSerialPolicy();
            }

            if (PolicyPredicate.REQUEST_WAIT_FOR_DEVICE_TO_DEVICE.isMe(rawMessage)) {
                return new WaitForDeviceToDevicePolicy();
            }

            return mDefaultPolicy;
        }

        if (matches.length > 1) {
            // Logged whenever more than one predicate matches, which every norebind request does;
            // the ordinal sort decides which policy is used.
            mLog.error("Ambiguity in parsing message: " + rawMessage + " ; found " + matches.length + " matching predicates. The first match is selected");
        }

        // Every value added through cache is an ADB32Policy, so the cast holds.
        return (ADB32Policy) matches[0];
    }
}
