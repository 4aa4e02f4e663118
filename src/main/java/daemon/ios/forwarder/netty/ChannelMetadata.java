package daemon.ios.forwarder.netty;

import java.net.URI;

/**
 * What is known about an open channel: the host it leads to and, once a device is connected, its UDID.
 */
public class ChannelMetadata {

    private final URI hostURI;
    /**
     * Volatile because it may be set on a different thread from the readers. It is null until a
     * device is connected.
     */
    private volatile String udid;

    public ChannelMetadata(URI hostURI) {
        this.hostURI = hostURI;
    }

    public URI getHostURI() {
        return hostURI;
    }

    public String getUDID() {
        return udid;
    }

    public void setUDID(String udid) {
        this.udid = udid;
    }
}
