package ai.posx.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.posx.capacitor.iminprinter.IminPrinterPlugin;
import ai.posx.capacitor.usbprinter.UsbPrinterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPlugins() {
        Host host = new Host();
        assertTrue(host.plugin("UsbPrinter") instanceof UsbPrinterPlugin);
        assertTrue(host.plugin("IminPrinter") instanceof IminPrinterPlugin);
        assertEquals("http://localhost", host.activity.getBridge().getWebView().getUrl());
    }
}
