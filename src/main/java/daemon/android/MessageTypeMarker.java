/*
 * Both default checks answer false unless an implementer overrides them.
 */
package daemon.android;

public interface MessageTypeMarker {
    default boolean isTport() {
        return false;
    }

    default boolean shouldRespondToClient() {
        return false;
    }
}
