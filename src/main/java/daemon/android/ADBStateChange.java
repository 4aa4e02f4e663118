package daemon.android;

/**
 * Told when a device is added to or removed from the state.
 */
public interface ADBStateChange {
    /**
     * Carries no details. A listener reads whatever it needs from the state itself.
     */
    void onStateChange();
}
