package ai.posx.capacitor.usbprinter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages USB thermal printer connections via bulk transfers.
 */
public class UsbPrinter {

    private static final String TAG = "UsbPrinter";
    private static final String ACTION_USB_PERMISSION = "ai.posx.capacitor.usbprinter.USB_PERMISSION";
    private static final int TRANSFER_TIMEOUT_MS = 10_000;

    private final UsbManager usbManager;
    private final Map<Integer, DeviceConnection> connections = new ConcurrentHashMap<>();
    private final Map<Integer, BroadcastReceiver> pendingPermissions = new ConcurrentHashMap<>();

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public static class DeviceConnection {
        public final UsbDeviceConnection connection;
        public final UsbEndpoint bulkOut;
        public final UsbInterface usbInterface;
        public final String deviceName;
        public final String serialNumber;

        DeviceConnection(UsbDeviceConnection connection, UsbEndpoint bulkOut, UsbInterface usbInterface, String deviceName, String serialNumber) {
            this.connection = connection;
            this.bulkOut = bulkOut;
            this.usbInterface = usbInterface;
            this.deviceName = deviceName;
            this.serialNumber = serialNumber;
        }

        void close() {
            try {
                connection.releaseInterface(usbInterface);
            } finally {
                connection.close();
            }
        }
    }

    public UsbPrinter(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.e(TAG, "USB service unavailable on this device");
        }
    }

    /** Returns list of all connected USB devices (not just printers). */
    public List<UsbDevice> listDevices() {
        // Every method that uses usbManager checks it for null first, because the constructor may
        // leave it null.
        if (usbManager == null) return Collections.emptyList();
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    /**
     * Resolves the USB port name from the device's /dev/bus/usb path.
     * Uses the /sys/dev/char/ symlink for the bus/dev pair and returns the name of its target.
     * Returns empty string on failure.
     */
    public String getPortPath(UsbDevice device) {
        // Example: "/dev/bus/usb/001/002" gives bus 1 and dev 2, so minor = 0 * 128 + 1 = 1 and
        // the link read is "/sys/dev/char/189:1". Only the last path segment of the link target is
        // returned.
        String devName = device.getDeviceName(); // e.g. "/dev/bus/usb/001/002"
        String[] parts = devName.split("/");
        try {
            int bus = Integer.parseInt(parts[parts.length - 2]);
            int dev = Integer.parseInt(parts[parts.length - 1]);
            // Major 189 is reserved for USB devices
            int minor = (bus - 1) * 128 + (dev - 1);
            String sysLink = "/sys/dev/char/189:" + minor;
            String target = Os.readlink(sysLink);
            return new File(target).getName();
        } catch (Exception e) {
            Log.w(TAG, "getPortPath failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns the USB serial number, or empty string if not available
     * or if reading it is not permitted.
     */
    public String getSerialNumber(UsbDevice device) {
        try {
            // A SecurityException here means the device has no permission yet. Callers then get
            // "", the same as for a device with no serial.
            String serial = device.getSerialNumber();
            if (serial != null) {
                return serial;
            }
        } catch (SecurityException e) {
            // Permission not granted
        }
        return "";
    }

    /**
     * Requests USB permission for a device.
     * Invokes callback with true if granted, false if denied.
     */
    public void requestPermission(Context context, UsbDevice device, PermissionCallback callback) {
        if (usbManager == null) {
            callback.onResult(false);
            return;
        }

        if (usbManager.hasPermission(device)) {
            callback.onResult(true);
            return;
        }

        final int deviceId = device.getDeviceId();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Every pending receiver hears each answer, so one for another device is left to
                // that device's receiver. The receiver removes and unregisters itself on the first
                // answer for its device, so each callback fires at most once. It unregisters from
                // the outer context, which is the one it was registered on.
                UsbDevice answered = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (answered != null && answered.getDeviceId() != deviceId) return;
                pendingPermissions.remove(deviceId);
                context.unregisterReceiver(this);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                callback.onResult(granted);
            }
        };

        pendingPermissions.put(deviceId, receiver);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        // From API 31 a PendingIntent must state its mutability. It has to be mutable so the
        // system can add EXTRA_PERMISSION_GRANTED and the device extra to it, and its Intent names
        // this package, as Android 14 refuses a mutable PendingIntent for an implicit Intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE
            : 0;
        // deviceId is used as the request code, so each device gets its own PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, deviceId, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
        usbManager.requestPermission(device, pi);
    }

    /** Unregister any pending permission BroadcastReceivers. Call from handleOnDestroy(). */
    public void releasePermissionReceivers(Context context) {
        // Unregistering a receiver that already unregistered itself throws, so that case is
        // ignored. Callbacks still waiting on these receivers will not be invoked.
        for (BroadcastReceiver receiver : pendingPermissions.values()) {
            try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
        }
        pendingPermissions.clear();
    }

    /** Connect to printer device. Returns false if no bulk OUT endpoint is found or open/claim fails. */
    public boolean connect(UsbDevice device) {
        if (usbManager == null) return false;

        int deviceId = device.getDeviceId();
        // An existing connection makes this a no-op that still reports success. The device is not
        // reopened and the interface is not re-claimed.
        if (connections.containsKey(deviceId)) return true;

        // Find the printer interface and bulk OUT endpoint
        UsbEndpoint bulkOut = null;
        UsbInterface usbInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOut = ep;
                    usbInterface = iface;
                    break;
                }
            }
            // The inner break leaves only the endpoint loop, so this check stops the interface
            // scan. The first bulk OUT endpoint found across all interfaces is the one used.
            if (bulkOut != null) break;
        }

        if (bulkOut == null) {
            Log.e(TAG, "No bulk OUT endpoint found for device " + deviceId);
            return false;
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.e(TAG, "Failed to open device " + deviceId);
            return false;
        }

        try {
            // force=true detaches any kernel driver bound to the interface so the claim can
            // succeed.
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close();
                Log.e(TAG, "Failed to claim interface for device " + deviceId);
                return false;
            }

            String name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
            String serial = getSerialNumber(device);
            // Only a fully opened and claimed connection is stored. Every failure path before this
            // closes the connection, so the map never holds a half-open one.
            connections.put(deviceId, new DeviceConnection(connection, bulkOut, usbInterface, name, serial));
            return true;
        } catch (Exception e) {
            connection.close();
            Log.e(TAG, "Failed to claim interface for device " + deviceId, e);
            return false;
        }
    }

    /** Disconnect from printer device. */
    public void disconnect(int deviceId) {
        // The entry is removed before close, so the id leaves the map even if close throws.
        DeviceConnection conn = connections.remove(deviceId);
        if (conn != null) conn.close();
    }

    /** Close all connections. */
    public void disconnectAll() {
        for (DeviceConnection conn : connections.values()) {
            // Each close is guarded, so one failure does not stop the others from closing or the
            // map from being cleared.
            try { conn.close(); } catch (Exception e) {
                Log.e(TAG, "Failed to close connection", e);
            }
        }
        connections.clear();
    }

    /**
     * Send raw bytes to printer via bulk OUT endpoint.
     * Returns true once every byte has been written.
     */
    public boolean print(int deviceId, byte[] data) {
        DeviceConnection conn = connections.get(deviceId);
        if (conn == null) return false;

        // Each blocking transfer waits up to 10 s. After a partial write (0 < written < what was
        // left) the rest is sent in another transfer; a value of 0 or less means it failed.
        int sent = 0;
        do {
            byte[] rest = Arrays.copyOfRange(data, sent, data.length);
            int written = conn.connection.bulkTransfer(conn.bulkOut, rest, rest.length, TRANSFER_TIMEOUT_MS);
            if (written <= 0) {
                Log.e(TAG, "Transfer failed for device " + deviceId + ": " + written);
                return false;
            }
            sent += written;
        } while (sent < data.length);
        return true;
    }

    /** Get a connected device's connection info, or null. */
    public DeviceConnection getConnection(int deviceId) {
        return connections.get(deviceId);
    }

    /** Find a connected USB device by its Android deviceId. */
    public UsbDevice findDevice(int deviceId) {
        if (usbManager == null) return null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceId() == deviceId) return device;
        }
        return null;
    }

    /** Decode a hex string into raw bytes. */
    public static byte[] hexToBytes(String hex) {
        // The odd-length check runs first, so charAt(i + 1) below always stays in range. An empty
        // string gives an empty array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string length must be even");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex char at position " + i);
            }
            // Example: "0aFF" gives {0x0A, (byte) 0xFF}. Character.digit accepts both upper and
            // lower case.
            bytes[i / 2] = (byte) ((hi << 4) + lo);
        }
        return bytes;
    }
}
