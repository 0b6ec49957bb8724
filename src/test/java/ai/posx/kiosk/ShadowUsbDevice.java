package ai.posx.kiosk;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Gives USB devices the ids that Android's native USB host code gives them, which Robolectric
 * leaves at 0: bus * 1000 + device number, from the name "/dev/bus/usb/BBB/DDD".
 */
@Implements(UsbDevice.class)
public class ShadowUsbDevice {

    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
