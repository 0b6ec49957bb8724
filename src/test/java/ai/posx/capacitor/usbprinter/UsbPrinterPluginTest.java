/*
 * Exercises the UsbPrinter plugin against devices that Host builds and plugs in, checking answers
 * for listing, permission, connect, print, status, detach events and teardown. Device ids follow
 * bus * 1000 + device number from the device path, so "/dev/bus/usb/001/002" is 1002.
 * Host.attach's second argument sets whether permission is already held, and Host.received drains
 * the bytes the open connection has written. Each test gets a new Host, and so a new activity and
 * plugin.
 */
package ai.posx.capacitor.usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.posx.kiosk.Host;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterPluginTest {

    private final Host host = new Host();
    /**
     * bulkOut true gives an OUT endpoint (0x01), which connect needs; the serial "SN-1" comes back
     * in listings, status and events.
     */
    private final UsbDevice printer = Host.printer("/dev/bus/usb/001/002", "SN-1", true);

    /** Calls UsbPrinter as the page does and returns its one answer. */
    private JSONObject call(String method, String options) throws JSONException {
        return host.answer("UsbPrinter", method, options);
    }

    private static String error(JSONObject answer) throws JSONException {
        assertFalse(answer.getBoolean("success"));
        // Also asserts the call was rejected, so a resolved answer fails here rather than at the
        // missing error key.
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void listDevicesGivesEveryAttachedDevice() throws JSONException {
        host.attach(printer, true);
        host.attach(Host.printer("/dev/bus/usb/002/005", "SN-2", true), false);
        JSONArray devices = call("listDevices", "{}").getJSONObject("data").getJSONArray("devices");
        assertEquals(2, devices.length());
        // The listing order is not relied on, so the entry with id 1002 is picked out.
        JSONObject first = devices.getJSONObject(0).getInt("deviceId") == 1002 ? devices.getJSONObject(0) : devices.getJSONObject(1);
        // 1046 and 20497 are Host.printer's vendor and product ids 0x0416 and 0x5011 in decimal;
        // the slashes are escaped by JSONObject.toString.
        assertEquals("{\"deviceId\":1002,\"vendorId\":1046,\"productId\":20497,\"deviceName\":\"\\/dev\\/bus\\/usb\\/001\\/002\","
                + "\"portPath\":\"\",\"manufacturerName\":\"POSX\",\"productName\":\"Receipt printer\",\"serialNumber\":\"SN-1\"}", first.toString());
    }

    @Test
    public void requestPermissionAnswersHeldAskedOrUnknown() throws JSONException {
        host.attach(printer, true);
        // Permission already held answers at once with granted true.
        assertTrue(call("requestPermission", "{\"deviceId\":1002}").getJSONObject("data").getBoolean("granted"));
        assertEquals("Device not found", error(call("requestPermission", "{\"deviceId\":9}")));

        UsbDevice other = Host.printer("/dev/bus/usb/002/005", "SN-2", true);
        UsbDevice third = Host.printer("/dev/bus/usb/003/007", "SN-3", true);
        host.attach(other, false);
        host.attach(third, false);
        // Without permission the plugin asks the system and holds the call open, so no answer
        // arrives yet.
        host.call("UsbPrinter", "requestPermission", new JSONObject("{\"deviceId\":2005}"));
        host.call("UsbPrinter", "requestPermission", new JSONObject("{\"deviceId\":3007}"));
        assertTrue(host.answers().isEmpty());
        // Each device's answer settles only the call that asked for that device.
        for (UsbDevice device : new UsbDevice[] {third, other}) {
            // Answered in the reverse order of the requests, with only the third granted, so
            // matching answers by arrival order would give the wrong result.
            host.activity.sendBroadcast(new Intent("ai.posx.capacitor.usbprinter.USB_PERMISSION")
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, device == third));
            host.settle();
            List<JSONObject> answers = host.answers();
            assertEquals(1, answers.size());
            assertEquals(device == third, answers.get(0).getJSONObject("data").getBoolean("granted"));
        }
    }

    @Test
    public void connectClaimsTheBulkOutInterface() throws JSONException {
        host.attach(printer, true);
        assertTrue(call("connect", "{\"deviceId\":1002}").getJSONObject("data").getBoolean("connected"));
        // Connecting again to a connected device still resolves connected.
        assertTrue(call("connect", "{\"deviceId\":1002}").getJSONObject("data").getBoolean("connected"));
        assertEquals("Device not found", error(call("connect", "{\"deviceId\":9}")));
        host.attach(Host.printer("/dev/bus/usb/002/005", "SN-2", false), true);
        // bulkOut false gives only an IN endpoint (0x81), so there is nothing to send through and
        // connect fails.
        assertEquals("Failed to connect", error(call("connect", "{\"deviceId\":2005}")));
    }

    /** A USB device that takes at most three bytes a transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowShortTransfers extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Caps each transfer at three bytes, so the four-byte print below arrives whole only
            // if the plugin keeps sending after a short transfer.
            return super.bulkTransfer(endpoint, buffer, Math.min(length, 3), timeout);
        }
    }

    @Test
    @Config(shadows = ShadowShortTransfers.class)
    public void printSendsTheHexBytes() throws Exception {
        host.attach(printer, true);
        // Printing before connect is rejected.
        assertEquals("Not connected or transfer failed", error(call("print", "{\"deviceId\":1002,\"data\":\"1b40\"}")));
        call("connect", "{\"deviceId\":1002}");
        // Mixed case is accepted: "1b40Ff0A" gives 0x1b, 0x40, 0xff and 0x0a.
        assertTrue(call("print", "{\"deviceId\":1002,\"data\":\"1b40Ff0A\"}").getBoolean("success"));
        // received drains the connection's outgoing stream, so the check at the end sees only
        // bytes sent after this point.
        assertArrayEquals(new byte[] {0x1b, 0x40, (byte) 0xff, 0x0a}, host.received(printer));
        assertEquals("No data", error(call("print", "{\"deviceId\":1002}")));
        assertEquals("Invalid hex data: Hex string length must be even", error(call("print", "{\"deviceId\":1002,\"data\":\"1b4\"}")));
        // The position counts from 0 in the string: in "1bx0" the 'x' is at 2.
        assertEquals("Invalid hex data: Invalid hex char at position 2", error(call("print", "{\"deviceId\":1002,\"data\":\"1bx0\"}")));
        // None of the three rejected calls wrote anything.
        assertEquals(0, host.received(printer).length);
    }

    @Test
    public void getStatusAndDisconnect() throws JSONException {
        host.attach(printer, true);
        call("connect", "{\"deviceId\":1002}");
        assertEquals("{\"connected\":true,\"deviceName\":\"Receipt printer\",\"serialNumber\":\"SN-1\"}",
                call("getStatus", "{\"deviceId\":1002}").getJSONObject("data").toString());
        assertTrue(call("disconnect", "{\"deviceId\":1002}").getBoolean("success"));
        // After disconnect the status falls back to not connected, with empty name and serial.
        assertEquals("{\"connected\":false,\"deviceName\":\"\",\"serialNumber\":\"\"}",
                call("getStatus", "{\"deviceId\":1002}").getJSONObject("data").toString());
    }

    @Test
    public void detachTellsThePageAndClosesTheConnection() throws JSONException {
        // Only deviceDetached is listened for, so the attach produces no event and the one event
        // below comes from the detach.
        host.call("UsbPrinter", "addListener", new JSONObject("{\"eventName\":\"deviceDetached\"}"));
        host.attach(printer, true);
        call("connect", "{\"deviceId\":1002}");
        host.detach(printer);
        List<JSONObject> events = host.answers();
        assertEquals(1, events.size());
        assertEquals("SN-1", events.get(0).getJSONObject("data").getString("serialNumber"));
        // Detaching also closed the connection the test opened.
        assertFalse(call("getStatus", "{\"deviceId\":1002}").getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void destroyReleasesReceiversAndConnections() throws JSONException {
        host.attach(printer, true);
        call("connect", "{\"deviceId\":1002}");
        // The plugin's private "implementation" field is read by reflection to reach its
        // connection table after the activity is gone.
        UsbPrinter usb = ReflectionHelpers.getField(host.plugin("UsbPrinter"), "implementation");
        // Drives the activity through pause, stop and destroy, as the system does on teardown.
        host.controller.pause().stop().destroy();
        assertNull(usb.getConnection(1002));
        // Every receiver the plugin registered on the application is gone.
        assertTrue(shadowOf(host.activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
