package daemon;

import com.experitest.service.common.ServiceUri;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import altavio.RdbToCloudHeartBeat;

/**
 * Monitors the heartbeat and maintains a connection with the agent, up until the device disconnects / a heartbeat error occurs.
 */
public class HeartBeatMonitor {
    private static Logger _log = LoggerFactory.getLogger(HeartBeatMonitor.class);
    private final ObjectInputStream inputStream;
    private final Socket socket;
    /**
     * Heartbeat gap, in ms, after which the device counts as lost; it is also the wait slice while
     * waiting for the first data.
     */
    private static final int MAX_TIMEOUT = 10000;
    static final ObjectInputFilter DAEMON_DATA_FILTER =
            ObjectInputFilter.Config.createFilter("daemon.*;java.lang.*;java.util.*;!*");
    /**
     * Written by the reader thread and read by the heartbeat thread.
     */
    private volatile Long lastTimeUpdate = null;
    private volatile boolean stop = true;
    private volatile DaemonData data = null;
    /**
     * The device of the start command, released when the monitor stops, even if no data came.
     */
    private final String deviceId;
    private final Object dataInitializedNotification = new Object();

    /**
     * Initiates monitoring on the specified device (Android or iOS), waiting up to a minute for the device data to be initialized.
     *
     * @param deviceType a string which determines the initialized forwarder (iOS or Android)
     */
    public void startMonitoring(String deviceType) {
        try {
            stop = false;
            // Starts the clock now; the heartbeat thread times out only once the first message has
            // arrived, which the wait below allows up to 60 seconds for.
            lastTimeUpdate = System.currentTimeMillis();
            Thread readerThread = startReaderThread(deviceType);
            Thread heartbeatThread = startHeartbeatThread(deviceType);
            readerThread.start();
            heartbeatThread.start();
            // Waits at most 60 seconds in total, in 10-second slices, for the reader to store the
            // first DaemonData.
            long timeout = System.currentTimeMillis() + 60000;
            synchronized (dataInitializedNotification) {
                while ((data == null) && (System.currentTimeMillis() < timeout)) {
                    dataInitializedNotification.wait(MAX_TIMEOUT);
                }
                // If no data arrived within 60 seconds, data is still null, this throws, and the
                // catch sets stop.
                RdbToCloudHeartBeat.addDevice(data.getToken(), new ServiceUri(data.getAgentPath()),data.getId());
            }
        } catch (Exception ee) {
            _log.error("Data monitor error ", ee);
            stop = true;
        }
    }

    private Thread startHeartbeatThread(String deviceType) {
        return new Thread("Heartbeat Monitor ") {
            @Override
            public void run() {
                try {
                    long dTime = 0;
                    while (!stop) {
                        if (lastTimeUpdate != null) {
                            // Example: a last update 12000 ms ago gives dTime 12000, which is over
                            // 10000 and ends the monitor.
                            dTime = System.currentTimeMillis() - lastTimeUpdate;
                        }
                        if (lastTimeUpdate != null && data != null) {
                            if (dTime > MAX_TIMEOUT) {
                                _log.warn("Timeout on heartbeat for device " + data.getId());
                                stop = true;
                                return;
                            }
                        }
                        Thread.sleep(1000);
                    }
                } catch (Exception err) {
                    _log.warn("Stopped debugging device ", err);
                    stop = true;
                } finally {
                    // Runs on every exit, including timeout and interruption, so the device is
                    // always released by this thread.
                    stopConnectionForDevice(deviceType);
                }
            }
        };
    }

    /**
     * Handles the actual disconnection with the agent of the specified device type.
     */
    private void stopConnectionForDevice(String deviceType) {
        try {
            // Uses the start command's device, as the stream may have produced no data.
            RdbToCloudHeartBeat.stopDeviceMonitor(deviceId);
            if ("android".equalsIgnoreCase(deviceType)) {
                // The ADB forwarder and socket are closed only for the last device; otherwise only
                // this device is removed.
                if (ADBForwarderHandler.getInstance().getmState().getDevicesCount() == 1) {
                    ADBForwarderHandler.getInstance().stop();
                    socket.close();
                } else {
                    ADBForwarderHandler.getInstance().removeDevice(deviceId);
                }
            } else {
                IosNettyForwarder.getInstance().removeDevice(deviceId);
                socket.close();
            }
        } catch (IOException e) {
            _log.warn("Failed to close socket", e);
        }
    }

    private Thread startReaderThread(String deviceType) {
        return new Thread("Reader thread") {
            @Override
            public void run() {
                try {
                    do {
                        // Overwrites data on each message, so other threads always see the latest
                        // message.
                        data = (DaemonData) inputStream.readObject();
                        synchronized (dataInitializedNotification) {
                            dataInitializedNotification.notifyAll();
                        }

                        if (data.getCommand() == null) {
                            _log.warn("command is null");
                        } else {
                            lastTimeUpdate = System.currentTimeMillis();
                        }
                    } while (!stop && (data.getCommand() == DaemonData.DaemonCommand.HEARTBEAT));
                } catch (Exception err) {
                    _log.warn("Error reading daemon data ", err);
                    stop = true;
                } finally {
                    // Only iOS stops its forwarder here; Android is cleaned up by the heartbeat
                    // thread.
                    if ("ios".equalsIgnoreCase(deviceType)) {
                        IosNettyForwarder.getInstance().stop();
                    }
                }
            }
        };
    }

    public HeartBeatMonitor(Socket socket, ObjectInputStream inputStream, String deviceId) {
        this.socket = socket;
        this.inputStream = inputStream;
        this.deviceId = deviceId;
        // Keeps a filter that is already on the stream and adds DAEMON_DATA_FILTER only when none
        // is set.
        if (inputStream.getObjectInputFilter() == null) {
            inputStream.setObjectInputFilter(DAEMON_DATA_FILTER);
        }
    }
}
