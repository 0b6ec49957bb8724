/*
 * Exposes a UsbPrinter instance to JavaScript. load creates it and registers a receiver for attach
 * and detach broadcasts, each plugin method looks a device up by its deviceId argument and
 * delegates, and handleOnDestroy tears everything down. Attach events, whether broadcast or
 * delivered as a new activity intent, request permission first and emit deviceAttached once the
 * user answers. Detach drops any stored connection and emits deviceDetached. print and getStatus
 * only see connections made earlier through connect.
 */
package ai.posx.capacitor.usbprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Capacitor bridge for USB thermal printers.
 * Handles USB permission flow, device attach/detach, and bulk transfers.
 */
@CapacitorPlugin(name = "UsbPrinter")
public class UsbPrinterPlugin extends Plugin {

    /**
     * Created in load; every other method assumes load has already run.
     */
    private UsbPrinter implementation;
    private BroadcastReceiver usbReceiver;

    @Override
    public void load() {
        implementation = new UsbPrinter(getContext());

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) return;

                JSObject data = deviceToJs(device);

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    // Capture serial before disconnect removes it from the map
                    UsbPrinter.DeviceConnection conn = implementation.getConnection(device.getDeviceId());
                    // Prefers the serial cached at connect time; for a device that was never
                    // connected it asks the device, which yields "" when the serial is unreadable
                    // or not permitted.
                    data.put("serialNumber", conn != null ? conn.serialNumber : implementation.getSerialNumber(device));
                    implementation.disconnect(device.getDeviceId());
                    notifyListeners("deviceDetached", data);
                } else {
                    // Proactively request permission so user is prompted immediately
                    implementation.requestPermission(getContext(), device, (granted) -> {
                        // The granted flag is ignored, so deviceAttached fires on denial as well
                        // as on grant; the serial is read only now, after the permission answer,
                        // since reading it can depend on that permission.
                        data.put("serialNumber", implementation.getSerialNumber(device));
                        notifyListeners("deviceAttached", data);
                    });
                }
            }
        };

        // Only these two actions reach the receiver, so the else branch below always handles an
        // attach.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // NOT_EXPORTED on API 33+ for security; legacy registration for older APIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Called when the activity receives a new intent (USB_DEVICE_ATTACHED).
     * Requests USB permission immediately so the user is prompted.
     */
    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Same attach flow as the broadcast receiver, for attach intents delivered to the running
        // activity instead.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                JSObject data = deviceToJs(device);
                implementation.requestPermission(getContext(), device, (granted) -> {
                    data.put("serialNumber", implementation.getSerialNumber(device));
                    notifyListeners("deviceAttached", data);
                });
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Nulling the field makes a repeated destroy skip unregisterReceiver, which throws for a
        // receiver that is no longer registered.
        if (usbReceiver != null) {
            getContext().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        // Pending permission receivers are unregistered too, so their callbacks cannot fire after
        // destroy; disconnectAll then releases every claimed interface.
        implementation.releasePermissionReceivers(getContext());
        implementation.disconnectAll();
        super.handleOnDestroy();
    }

    /**
     * Builds the fields shared by events and listings; each caller adds serialNumber itself
     * because its source differs. Null manufacturer and product names become "" so JavaScript
     * always gets strings.
     */
    private JSObject deviceToJs(UsbDevice device) {
        JSObject d = new JSObject();
        d.put("deviceId", device.getDeviceId());
        d.put("vendorId", device.getVendorId());
        d.put("productId", device.getProductId());
        d.put("deviceName", device.getDeviceName());
        d.put("portPath", implementation.getPortPath(device));
        d.put("manufacturerName", device.getManufacturerName() != null ? device.getManufacturerName() : "");
        d.put("productName", device.getProductName() != null ? device.getProductName() : "");
        return d;
    }

    @PluginMethod
    public void listDevices(PluginCall call) {
        try {
            List<UsbDevice> devices = implementation.listDevices();
            JSArray arr = new JSArray();
            for (UsbDevice device : devices) {
                JSObject obj = deviceToJs(device);
                obj.put("serialNumber", implementation.getSerialNumber(device));
                arr.put(obj);
            }
            JSObject result = new JSObject();
            result.put("devices", arr);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to list devices", e);
        }
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        try {
            // A missing deviceId defaults to -1 and goes through the same lookup; if no attached
            // device has that id the call rejects with Device not found.
            int deviceId = call.getInt("deviceId", -1);
            UsbDevice device = implementation.findDevice(deviceId);
            if (device == null) {
                call.reject("Device not found");
                return;
            }

            // The call resolves only inside the callback, so the JavaScript promise stays pending
            // until the user answers; a device that already has permission resolves at once with
            // granted true.
            implementation.requestPermission(getContext(), device, (granted) -> {
                JSObject result = new JSObject();
                result.put("granted", granted);
                call.resolve(result);
            });
        } catch (Exception e) {
            call.reject("Failed to request permission", e);
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            UsbDevice device = implementation.findDevice(deviceId);
            if (device == null) {
                call.reject("Device not found");
                return;
            }

            // connect returns true straight away when a connection for this id is already stored,
            // so repeated calls resolve without reopening the device.
            if (implementation.connect(device)) {
                JSObject result = new JSObject();
                result.put("connected", true);
                call.resolve(result);
            } else {
                call.reject("Failed to connect");
            }
        } catch (Exception e) {
            call.reject("Failed to connect", e);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            // An unknown or unconnected id is a no-op and still resolves.
            implementation.disconnect(deviceId);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to disconnect", e);
        }
    }

    @PluginMethod
    public void print(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            // Missing data defaults to "" and is rejected before decoding. For example, "1B40"
            // decodes to the two bytes 0x1B and 0x40.
            String hexData = call.getString("data", "");

            if (hexData.isEmpty()) {
                call.reject("No data");
                return;
            }

            // Payload arrives hex-encoded and is decoded here before transfer
            byte[] bytes = UsbPrinter.hexToBytes(hexData);
            // print returns false both when no connection is stored for the id and when a transfer
            // writes nothing, so one message covers both cases.
            if (implementation.print(deviceId, bytes)) {
                call.resolve();
            } else {
                call.reject("Not connected or transfer failed");
            }
        } catch (IllegalArgumentException e) {
            call.reject("Invalid hex data: " + e.getMessage());
        } catch (Exception e) {
            call.reject("Failed to print", e);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            int deviceId = call.getInt("deviceId", -1);
            // Reports only what connect stored; an id never connected, or since disconnected
            // (including on detach), gives connected false and empty strings.
            UsbPrinter.DeviceConnection conn = implementation.getConnection(deviceId);

            JSObject result = new JSObject();
            result.put("connected", conn != null);
            result.put("deviceName", conn != null ? conn.deviceName : "");
            result.put("serialNumber", conn != null ? conn.serialNumber : "");
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to get status", e);
        }
    }
}
