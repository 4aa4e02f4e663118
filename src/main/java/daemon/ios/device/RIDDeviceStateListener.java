/*
 * Callback that receives a device together with the state it entered.
 */
package daemon.ios.device;

import daemon.ios.forwarder.RIDDeviceState;

public interface RIDDeviceStateListener {

    void deviceStateChanged(RIDDevice device, RIDDeviceState newState);
}
