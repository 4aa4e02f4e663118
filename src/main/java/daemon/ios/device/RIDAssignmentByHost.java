/*
 * Device assignment covering every device whose host URI equals the assigned one. The same URI is
 * reported as the host to monitor.
 */
package daemon.ios.device;

import java.net.URI;

/**
 * Assigns every device seen on one host.
 */
public final class RIDAssignmentByHost extends RIDAbstractAssignment {

    private final URI host;

    public RIDAssignmentByHost(URI host) {
        if (host == null)
            throw new IllegalArgumentException("Assigned host must not be null.");
        this.host = host;
    }

    @Override
    public boolean isAssigned(RIDDevice dev) {
        return host.equals(dev.getHostURI());
    }

    @Override
    public URI requiresMonitoringHost() {
        return host;
    }

    /**
     * Assignments for equal URIs are equal and share a hash code, which matches hashCode.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof RIDAssignmentByHost && host.equals(((RIDAssignmentByHost) other).host);
    }

    @Override
    public int hashCode() {
        return host.hashCode();
    }
}
