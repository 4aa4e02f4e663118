package daemon.android;

import java.util.Collections;
import java.util.Iterator;

/**
 * Picks the policy that answers a raw request.
 */
public abstract class ADBProtocolParser<M, S, R> {

    public abstract ADBPolicy<M, S, R> parse(M rawMessage);

    /**
     * A request that can be addressed as "host-usb:" (device), "host-local:" (emulator),
     * "host-serial:<serial>:" or "host:" (any); execute hands it to the matching to* method.
     */
    public abstract class ADBRequestPolicy implements ADBPolicy<M, S, R> {

        @Override
        public Iterator<R> execute(M rawMessage, S state) {
            // Checked in this order: device, emulator, serial, any. A request that matches more
            // than one target goes to the first match.
            if (isToDevice(rawMessage)) {
                return toDevice(rawMessage, state);
            }
            if (isToEmulator(rawMessage)) {
                return toEmulator(rawMessage, state);
            }
            if (isToSerial(rawMessage)) {
                return toSerial(rawMessage, state);
            }
            if (isToAny(rawMessage)) {
                return toAny(rawMessage, state);
            }
            // Addressed to no known target: nothing to answer.
            return Collections.emptyIterator();
        }

        protected abstract boolean isToDevice(M rawMessage);

        protected abstract boolean isToEmulator(M rawMessage);

        protected abstract boolean isToSerial(M rawMessage);

        protected abstract boolean isToAny(M rawMessage);

        protected abstract Iterator<R> toDevice(M rawMessage, S state);

        protected abstract Iterator<R> toEmulator(M rawMessage, S state);

        protected abstract Iterator<R> toSerial(M rawMessage, S state);

        protected abstract Iterator<R> toAny(M rawMessage, S state);
    }
}
