/*
 * Tracks the process-wide time of the last command and can end an idle process. When the run type
 * is PROCESS, the first getInstance call schedules a watchdog every 30 seconds. The watchdog
 * treats any connected ADB device as activity, and otherwise exits the JVM once an hour has passed
 * since the last recorded command. updateLastCommandTime is static, so callers can record activity
 * without an instance.
 */
package daemon;

import daemon.android.ADBForwarderHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.RunType;

/**
 * Monitors RDB's last command using a singleton instance and exits the process after a long idle period.
 */
public class RDBLastAccessMonitor {
    private static final Logger log = LoggerFactory.getLogger(RDBLastAccessMonitor.class);

    private static RDBLastAccessMonitor rdbLastAccessMonitor = null;

    /**
     * Initialized at class load, so the idle hour counts from then if no command is ever recorded.
     */
    private static final AtomicLong lastCommandTime = new AtomicLong(System.currentTimeMillis());
    public static final int TIME_TO_KEEP_ALIVE_WHEN_IDLE = 60 * 1000 * 60;// one hour in ms
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private RDBLastAccessMonitor() {
        // For any other run type no watchdog is scheduled, so this class never exits the process.
        if (RunType.PROCESS.equals(Daemon.getRunType())) {
            Runnable rdbWatchDog = new RDBWatchdog();
            executor.scheduleWithFixedDelay(rdbWatchDog, 30, 30, TimeUnit.SECONDS);
        }
    }

    public synchronized static RDBLastAccessMonitor getInstance() {
        if (rdbLastAccessMonitor == null) {
            rdbLastAccessMonitor = new RDBLastAccessMonitor();
        }
        return rdbLastAccessMonitor;
    }

    public static void updateLastCommandTime() {
        lastCommandTime.set(System.currentTimeMillis());
    }

    private class RDBWatchdog implements Runnable {

        @Override
        public void run() {
            // While any device is connected the timestamp keeps refreshing, so the hour only
            // starts counting after the last device leaves.
            if (ADBForwarderHandler.getInstance().getmState().getDevicesCount() > 0) {
                RDBLastAccessMonitor.updateLastCommandTime();
            } else if (checkIfShouldBeClosed()) {
                log.debug("More than one hour passed without interaction, closing");
                System.exit(0);
            }
        }

        private boolean checkIfShouldBeClosed() {
            // For example, with the last command at time T, the first watchdog run after T +
            // 3,600,000 ms returns true.
            long timeToClose = lastCommandTime.get() + TIME_TO_KEEP_ALIVE_WHEN_IDLE;
            return timeToClose < System.currentTimeMillis();
        }
    }
}
