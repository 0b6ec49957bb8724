package ai.posx.kiosk;

import static org.robolectric.Shadows.shadowOf;

import ai.posx.capacitor.usbprinter.UsbPrinter;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.Plugin;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs MainActivity under Robolectric and plays its web page (plugin calls posted to the bridge
 * as native-bridge.js does, the answers it gets) and its hardware (the iMin printer's presence,
 * USB printers plugged in and out), for Start and the tests.
 */
public class Host {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final UsbManager usb;
    private final ShadowWebView webView;
    private final List<JSONObject> answers = new ArrayList<>();
    private String lastScript;
    private int callbackId;

    public Host() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        shadowOf(activity.getPackageManager()).setSystemFeature("com.imin.printer", true);
        controller.setup();
        usb = activity.getSystemService(UsbManager.class);
        webView = shadowOf((WebView) activity.getBridge().getWebView());
        settle();
    }

    /** The plugin object that the bridge loaded under this id. */
    public Plugin plugin(String pluginId) {
        return activity.getBridge().getPlugin(pluginId).getInstance();
    }

    /** Posts a plugin call to the bridge as native-bridge.js does and lets it run. */
    public void call(String pluginId, String methodName, JSONObject options) throws JSONException {
        JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbackId)).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle();
    }

    /** Posts a plugin call and returns the one answer the page gets. */
    public JSONObject answer(String pluginId, String methodName, String options) throws JSONException {
        call(pluginId, methodName, new JSONObject(options));
        List<JSONObject> taken = answers();
        if (taken.size() != 1) throw new AssertionError("expected one answer, got " + taken);
        return taken.get(0);
    }

    /** Runs every looper until none has work left, keeping each script the bridge runs in the page. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            while (!main.isIdle()) {
                main.runOneTask();
                busy = true;
                String script = webView.getLastEvaluatedJavascript();
                if (script != null && script != lastScript) {
                    lastScript = script;
                    String json = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
                    try {
                        answers.add(new JSONObject(json));
                    } catch (JSONException e) {
                        throw new IllegalStateException(script, e);
                    }
                }
            }
        }
    }

    /** The answers the page got (window.Capacitor.fromNative(...)) since the last look, in order. */
    public List<JSONObject> answers() {
        List<JSONObject> taken = new ArrayList<>(answers);
        answers.clear();
        return taken;
    }

    /** A USB receipt printer: one interface of class 7 whose endpoint is bulk OUT, or bulk IN without it. */
    public static UsbDevice printer(String deviceName, String serial, boolean bulkOut) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {
            new UsbEndpoint(bulkOut ? 0x01 : 0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[] { printer });
        return new UsbDevice.Builder(deviceName, 0x0416, 0x5011, 0, 0, 0, "POSX", "Receipt printer", "1.0",
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override public String getSerial(String packageName) { return serial; }
            });
    }

    /** Plugs a USB device in as the system does: the host service lists it, then the broadcast and the activity's intent. */
    public void attach(UsbDevice device, boolean permission) {
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        activity.sendBroadcast(intent);
        settle();
        if (!activity.getPackageManager().queryIntentActivities(intent.setPackage(activity.getPackageName()), 0).isEmpty()) {
            controller.newIntent(intent);
        }
        settle();
    }

    /** The bytes that the plugin's open connection to this USB device has sent it since the last look. */
    public byte[] received(UsbDevice device) throws IOException {
        UsbPrinter printer = ReflectionHelpers.getField(plugin("UsbPrinter"), "implementation");
        UsbPrinter.DeviceConnection connection = printer.getConnection(device.getDeviceId());
        if (connection == null) return new byte[0];
        InputStream in = shadowOf(connection.connection).getOutgoingDataStream();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    /** Unplugs a USB device: the host service drops it, then the broadcast. */
    public void detach(UsbDevice device) {
        shadowOf(usb).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle();
    }
}
