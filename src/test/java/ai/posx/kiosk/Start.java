package ai.posx.kiosk;

import android.hardware.usb.UsbDevice;

import com.imin.printer.PrinterHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs MainActivity under Robolectric, the Android host here, and plays its web page
 * and hardware (see README). Each line of the file named by -Dcalls is a plugin call,
 * "Plugin.method {options}", or "attach" / "detach" for a stand-in USB printer; it prints each
 * answer the page gets, then what the USB printer and the iMin printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        UsbDevice printer = Host.printer("/dev/bus/usb/001/002", "USB0001", true);
        ByteArrayOutputStream usbReceived = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("attach")) {
                host.attach(printer, true);
            } else if (line.equals("detach")) {
                host.detach(printer);
            } else {
                int dot = line.indexOf('.'), space = line.indexOf(' ');
                String options = space < 0 ? "{}" : line.substring(space + 1);
                host.call(line.substring(0, dot), line.substring(dot + 1, space < 0 ? line.length() : space), new JSONObject(options));
            }
            for (JSONObject answer : host.answers()) System.out.println("< " + answer);
            usbReceived.write(host.received(printer));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : usbReceived.toByteArray()) hex.append(String.format("%02x", b));
        System.out.println("USB printer received: " + hex);
        System.out.println("iMin printer received:");
        for (String call : PrinterHelper.getInstance().sent) System.out.println("  " + call);
    }
}
