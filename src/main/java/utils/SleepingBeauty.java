package utils;

/**
 * Sleeps without throwing; an interrupt ends the sleep early and stays set on the thread.
 */
public class SleepingBeauty {
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the flag lets loops in callers see the interrupt and stop.
            Thread.currentThread().interrupt();
        }
    }
}
