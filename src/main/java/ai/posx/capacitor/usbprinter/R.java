package ai.posx.capacitor.usbprinter;

/**
 * Minimal R replacement.
 * Only declares the resources this library needs.
 */
public final class R {
    private R() {}

    public static final class xml {
        public static int usb_device_filter = 0x7f120003;
        private xml() {}
    }
}
