package ai.posx.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.posx.capacitor.iminprinter.IminPrinterPlugin;
import ai.posx.capacitor.usbprinter.UsbPrinterPlugin;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Host host = new Host();

    @Test
    public void startsTheBridgeWithBothPlugins() {
        assertTrue(host.plugin("UsbPrinter") instanceof UsbPrinterPlugin);
        assertTrue(host.plugin("IminPrinter") instanceof IminPrinterPlugin);
        assertEquals("http://localhost", host.activity.getBridge().getWebView().getUrl());
    }

    @Test
    public void aPrinterPluggedInReachesUsbPrinter() throws JSONException, PackageManager.NameNotFoundException {
        host.call("UsbPrinter", "addListener", new JSONObject("{\"eventName\":\"deviceAttached\"}"));
        host.attach(Host.printer("/dev/bus/usb/001/002", "SN-1", true), true);
        // Once through the plugin's receiver, once through the running activity's new intent.
        List<JSONObject> events = host.answers();
        assertEquals(2, events.size());
        // The second event, from the new intent, carries the id 1002 computed from bus 1 and
        // device 2.
        assertEquals(1002, events.get(1).getJSONObject("data").getInt("deviceId"));
        // The activity's meta-data under the attach action names the USB printer library's XML
        // device filter, which decides which plugged-in devices are delivered to the activity.
        int filter = host.activity.getPackageManager().getActivityInfo(new ComponentName(host.activity, MainActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(ai.posx.capacitor.usbprinter.R.xml.usb_device_filter, filter);
    }
}
