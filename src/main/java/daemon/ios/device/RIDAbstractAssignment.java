/*
 * Base for an assignment rule: it decides which devices belong to it and names the host that must
 * be monitored for them.
 */
package daemon.ios.device;

import com.experitest.cloudagent.api.IosDevicesService;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RIDAbstractAssignment {

    protected IosDevicesService iosDevicesService;

    private static final AtomicInteger ASSIGNMENT_ID = new AtomicInteger(0);

    /**
     * Taken from one shared atomic counter, so ids run 0, 1, 2 in construction order across all
     * subclasses.
     */
    private final int assignmentID = ASSIGNMENT_ID.getAndIncrement();

    protected RIDAbstractAssignment() {
    }

    public abstract boolean isAssigned(RIDDevice dev);

    public abstract URI requiresMonitoringHost();

    @Override
    public abstract boolean equals(final Object other);

    @Override
    public abstract int hashCode();

    public final int getAssignmentID() {
        return assignmentID;
    }
}
