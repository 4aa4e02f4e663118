/*
 * Checks how RIDDevice turns the plist serial number into a UDID, and provides props, the minimal
 * device properties that the store tests attach devices with.
 */
package daemon.ios.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dd.plist.NSDictionary;

import java.net.URI;

import org.junit.jupiter.api.Test;

class RIDDeviceTest {

    static NSDictionary props(String serial, int realId) {
        NSDictionary p = new NSDictionary();
        p.put("SerialNumber", serial);
        p.put("DeviceID", realId);
        p.put("ConnectionType", "USB");
        return p;
    }

    @Test
    void serialBecomesUdidWithADashOnlyAt24Characters() {
        URI host = URI.create("http://127.0.0.2:8090");
        // A 24-character serial splits as 8 + 16: "00008030", a dash, then the other sixteen
        // characters.
        assertEquals("00008030-001A2D3E3C02802E", new RIDDevice(host, props("00008030001A2D3E3C02802E", 1), RIDDeviceStore.INITIAL_VIRTUAL_ID).getUDID());
        // A 40-character serial is returned unchanged, with no dash.
        String forty = "0123456789abcdef0123456789abcdef01234567";
        assertEquals(forty, new RIDDevice(host, props(forty, 1), RIDDeviceStore.INITIAL_VIRTUAL_ID).getUDID());
    }
}
