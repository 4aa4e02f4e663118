/*
 * Base for forwarders that take the place of the local usbmuxd socket on macOS and route device
 * traffic to hosts registered in a shared RIDDeviceStore. On macOS, init first calls the
 * subclass's bind and then registers host assignments, either from the semicolon-separated
 * "dhm.uri" system property or from the local URI set up in the static block. addDeviceInfo and
 * removeDevice add and remove a device's token and UDID assignments in the same store that
 * isDeviceUnderUse queries. Recurring tasks run on one static scheduled pool of five threads that
 * every instance shares.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSDictionary;
import com.experitest.cloudagent.api.AgentManagementService;

import daemon.Daemon;
import daemon.ios.common.ForwardLocalMux;
import daemon.ios.device.RIDAbstractAssignment;
import daemon.ios.device.RIDAssignmentByHost;
import daemon.ios.device.RIDAssignmentByUDID;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceHost;
import daemon.ios.device.RIDDeviceStateListener;
import daemon.ios.device.RIDDeviceStore;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RemoteDebugSession;

import utils.NamedThreadFactory;

public abstract class IosForwarderHandlerBase extends ForwardLocalMux implements RIDDeviceStateListener {
    private static final Logger _log = LoggerFactory.getLogger(IosForwarderHandlerBase.class);
    public static final int USBMUXD_REMOTE_PORT = 27015;

    /**
     * Static, so all instances share it; its threads are named with the "ios-rid-" prefix, and
     * execute schedules work on it.
     */
    protected static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(5, new NamedThreadFactory("ios-rid-"));

    static {
        URI uri;
        try {
            // The URI has a loopback host and the usbmuxd socket path as its path. If parsing
            // fails, null is stored as the local URI, and init's fallback assignment would then be
            // built from null.
            uri = new URI("http://" + "127.0.0.1" + "/var/run/usbmuxd");
        } catch (URISyntaxException e) {
            uri = null;
            _log.error("Unable to create local URI", e);
        }
        setLocalUri(uri);
    }


    /**
     * Passes this instance, which implements RIDDeviceStateListener, to the store. The field is
     * not final, so a subclass's setDeviceStore can replace it.
     */
    protected RIDDeviceStore deviceStore = new RIDDeviceStore(this);
    protected final ExecutorService executor = Executors.newCachedThreadPool();

    public static final String USBMUXD_REPLACEMENT = "/var/run/usbmuxx";

    /**
     * Off macOS this returns at once, so nothing is bound and no host is assigned. Otherwise bind
     * runs before any assignment is made.
     */
    public void init() throws Exception {
        if (!SystemUtils.IS_OS_MAC) {
            return;
        }
        bind();
        String dhms = System.getProperty("dhm.uri");
        if (dhms != null) {
            // Each ';'-separated entry becomes its own host assignment, so two entries give two
            // assignments. An entry that fails URI parsing is logged and skipped, and the
            // remaining entries are still assigned.
            Arrays.stream(dhms.split(";")).forEach(uri -> {
                try {
                    _log.debug("Assigning URI {}", uri);
                    deviceStore.assign(new RIDAssignmentByHost(new URI(uri)));
                } catch (URISyntaxException e) {
                    _log.warn("Unable to assign URI {}", uri);
                }
            });
        } else {
            deviceStore.assign(new RIDAssignmentByHost(getLocalUri()));
        }
    }

    protected abstract void bind() throws IOException;

    protected abstract void startAccepting();

    protected abstract void close();

    /**
     * The token is stored under the device's UDID together with only the host part of the agent
     * URL, while the UDID assignment gets the full agent URI. A malformed agent URL throws before
     * anything is stored. The LLDB server session is prepared only after the assignment, and only
     * when remote LLDB is enabled.
     */
    protected void addDeviceInfo(RemoteDebugSession rdbSession, AgentManagementService service) throws URISyntaxException {
        URI uri = new URI(rdbSession.getAgentUrl());
        deviceStore.addTokenForUdid(rdbSession.getDeviceId(), uri.getHost(), rdbSession.getToken());
        deviceStore.assign(new RIDAssignmentByUDID(rdbSession.getDeviceId(), uri));
        if (Daemon.useRemoteLLDBProp()) {
            service.prepareLldbServerSession(rdbSession.getDeviceId());
        }
    }

    public void stop() {
    }

    /**
     * True when the store holds at least one assignment for the UDID.
     */
    protected boolean isDeviceUnderUse(String udid) {
        return !deviceStore.findAssignmentsForUDID(udid).isEmpty();
    }

    /**
     * Every assignment for the UDID is unassigned by its ID, and the token is removed afterwards.
     * When there are no assignments, only the token removal happens.
     */
    public void removeDevice(String deviceId) {
        deviceStore.findAssignmentsForUDID(deviceId)
                .stream()
                .map(RIDAbstractAssignment::getAssignmentID)
                .forEach(deviceStore::unAssign);
        deviceStore.removeDeviceToken(deviceId);
    }

    /**
     * The first run starts immediately. Each later run starts fixedDelay after the previous run
     * ends. If a run throws, the scheduled executor suppresses all later runs of that task.
     */
    public void execute(Runnable task, long fixedDelay, TimeUnit timeUnit) {
        EXECUTOR_SERVICE.scheduleWithFixedDelay(task, 0, fixedDelay, timeUnit);
    }

    /**
     * DeviceID (the virtual ID) and MessageType (the state's enum name) are always set. Only
     * Attached adds a Properties dictionary, and because its DeviceID is put after putAll, the
     * virtual ID overrides any DeviceID already in the device properties.
     */
    public static NSDictionary devicePlist(RIDDevice dev, RIDDeviceState state) {
        NSDictionary plist = new NSDictionary();
        plist.put("DeviceID", dev.getVirtualId());
        plist.put("MessageType", state.name());
        if (state == RIDDeviceState.Attached) {
            NSDictionary props = new NSDictionary();
            props.putAll(dev.getProperties());
            props.put("DeviceID", dev.getVirtualId());
            plist.put("Properties", props);
        }
        return plist;
    }

    public abstract void setDeviceStore(RIDDeviceStore ridDeviceStore);

    public void hostDetached(RIDDeviceHost detachedHost) {
    }

    /**
     * Parses one whitespace-separated line into its first four columns; any further columns are
     * ignored.
     */
    static class ProcessInfo {
        public String getCommand() {
            return this.command;
        }

        public String getPid() {
            return this.pid;
        }

        public String getUser() {
            return this.user;
        }

        public String getFd() {
            return this.fd;
        }

        private String command;
        private String pid;
        private String user;
        private String fd;
        /**
         * A line with fewer than four tokens throws ArrayIndexOutOfBoundsException. Leading
         * whitespace makes the first token empty, which shifts every field by one column.
         */
        ProcessInfo(String line) {
            String[] fileParams = line.split("\\s+");
            this.command = fileParams[0];
            this.pid = fileParams[1];
            this.user = fileParams[2];
            this.fd = fileParams[3];
        }

        @Override
        public String toString() {
            return "Command: " + this.command +
                    " pid: " + this.pid +
                    " user: " + this.user +
                    " fd: " + this.fd;
        }
    }
}
