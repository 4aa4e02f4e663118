package daemon.ios.device;

import com.dd.plist.NSDictionary;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices a usbmuxd host (this machine's or an agent's) reports, by the id the host gave them and by
 * their virtual id.
 */
public class RIDDeviceHost {

    private final URI uri;
    /**
     * Holds one device per real id. A later attach with the same real id replaces the entry.
     */
    private final Map<Integer, RIDDevice> byRealId = new ConcurrentHashMap<>();
    /**
     * A device attached again keeps its older virtual ids here, so clients that know them can still
     * connect, until it is detached.
     */
    private final Map<Integer, RIDDevice> byVirtualId = new ConcurrentHashMap<>();

    public RIDDeviceHost(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }

    /**
     * True for this machine's own usbmuxd: a missing URI or host (a unix socket), or the literal host
     * localhost or 127.0.0.1; other loopback addresses are agents.
     */
    public static boolean isLocalHost(URI uri) {
        String host = uri == null ? null : uri.getHost();
        return host == null || "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host);
    }

    public Collection<RIDDevice> getConnectedDevices() {
        // A live, weakly consistent view. It reflects later attaches and detaches and does not
        // throw if they happen during iteration.
        return byRealId.values();
    }

    public RIDDevice deviceByVirtualID(int virtualId) {
        return byVirtualId.get(virtualId);
    }

    public RIDDevice deviceByRealID(int realId) {
        return byRealId.get(realId);
    }

    public RIDDevice deviceAttached(NSDictionary properties, int virtualId) {
        RIDDevice device = new RIDDevice(uri, properties, virtualId);
        // Both maps are written on every attach. byRealId keeps only this device, while
        // byVirtualId also keeps the older virtual ids.
        byRealId.put(device.getRealID(), device);
        byVirtualId.put(virtualId, device);
        return device;
    }

    /**
     * @return the removed device, or null if the host did not know the id
     */
    public RIDDevice deviceDetached(int realId) {
        // Drops every virtual id this real id ever had, including ones kept from earlier attaches.
        // This runs even when byRealId does not know the id.
        byVirtualId.values().removeIf(d -> d.getRealID() == realId);
        RIDDevice device = byRealId.remove(realId);
        if (device != null)
            device.setConnected(false);
        return device;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RIDDeviceHost && uri.equals(((RIDDeviceHost) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
