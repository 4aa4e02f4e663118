/*
 * Assigns the one device whose UDID matches a given string and requires the host it is expected on
 * to be monitored; both values are mandatory.
 */
package daemon.ios.device;

import java.net.URI;
import java.util.Objects;

public final class RIDAssignmentByUDID extends RIDAbstractAssignment {

    private final String UDID;
    private final URI expectedInHost;

    public RIDAssignmentByUDID(String udid, URI expectedHost) {
        if (udid == null)
            throw new IllegalArgumentException("Assigned udid must not be null.");
        if (expectedHost == null)
            throw new IllegalArgumentException("Assigned host must not be null.");
        this.UDID = udid;
        this.expectedInHost = expectedHost;
    }


    @Override
    public boolean isAssigned(RIDDevice dev) {
        // Exact, case-sensitive match; the expected host is not compared with the device's host.
        return dev.getUDID().equals(UDID);
    }

    @Override
    public URI requiresMonitoringHost() {
        return expectedInHost;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality ignores the assignment id, so two assignments built from the same UDID and host
        // are equal even though their ids differ.
        return other instanceof RIDAssignmentByUDID &&
                UDID.equals(((RIDAssignmentByUDID) other).UDID) &&
                expectedInHost.equals(((RIDAssignmentByUDID) other).expectedInHost);
    }

    @Override
    public int hashCode() {
        return Objects.hash(UDID, expectedInHost);
    }
    public String getUDID() {
        return UDID;
    }
}
