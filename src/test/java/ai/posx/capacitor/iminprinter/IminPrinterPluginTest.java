/*
 * Exercises the IminPrinter plugin through Host, which posts each call to the bridge as the page
 * would and collects the page's answers, and checks both the answer and what reached the shared
 * PrinterHelper instance. Host's constructor switches on the "com.imin.printer" system feature, so
 * the printer service connects unless a test turns it off. The helpers narrow each answer: printed
 * clears the recorded calls and demands success plus exactly one printer call, while error and
 * data pull out the message or the data object. Defaults the plugin applies are pinned down by
 * calling with options left out.
 */
package ai.posx.capacitor.iminprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.posx.kiosk.Host;

import com.imin.printer.PrinterHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IminPrinterPluginTest {

    private final Host host = new Host();
    /**
     * Same list object that the singleton PrinterHelper records into, so clearing it here clears
     * the record; creating a Host does not reset it, which is why printed clears it first.
     */
    private final List<String> sent = PrinterHelper.getInstance().sent;

    /** Calls IminPrinter as the page does and returns its one answer. */
    private JSONObject call(String method, String options) throws JSONException {
        // Host.answer throws AssertionError unless the call produced exactly one answer, so a
        // method that answers twice or never fails here.
        return host.answer("IminPrinter", method, options);
    }

    /** Calls IminPrinter, which must resolve, and returns what reached the printer. */
    private String printed(String method, String options) throws JSONException {
        sent.clear();
        // Clearing first means the size check below counts only the printer calls made by this one
        // plugin method.
        assertTrue(call(method, options).getBoolean("success"));
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    private String error(String method, String options) throws JSONException {
        // getJSONObject throws JSONException when the answer has no error object, so a call that
        // resolves instead fails the test.
        return call(method, options).getJSONObject("error").getString("message");
    }

    private String data(String method) throws JSONException {
        // Options are always "{}", so every getter read through here runs on the plugin's
        // defaults.
        return call(method, "{}").getJSONObject("data").toString();
    }

    @Test
    public void initPrinterNeedsThePrinterService() throws JSONException {
        assertTrue(call("initPrinter", "{}").getBoolean("success"));
        assertTrue(call("deInitPrinter", "{}").getBoolean("success"));
        // With the feature off, PrinterHelper.initPrinterService returns false before calling
        // onConnected, and the plugin is expected to reject with the message below.
        shadowOf(host.activity.getPackageManager()).setSystemFeature("com.imin.printer", false);
        assertEquals("Not an iMin device", error("initPrinter", "{}"));
    }

    @Test
    public void statusAndSettingsReadBack() throws JSONException {
        assertEquals("{\"code\":0}", data("getPrinterStatus"));
        assertEquals("{\"value\":\"stand-in\"}", data("getSDKVersion"));
        // Each setter stores its first argument in PrinterHelper's settings map, so the getters
        // below return 9, 3, 1 and false instead of their defaults 5, 5, 0 and true.
        call("setPrinterDensity", "{\"density\":9}");
        call("setPrinterSpeed", "{\"speed\":3}");
        call("setPrinterMode", "{\"mode\":1}");
        call("setConnectInternalPrinter", "{\"internal\":false}");
        assertEquals("{\"value\":9}", data("getPrinterDensity"));
        assertEquals("{\"value\":3}", data("getPrinterSpeed"));
        assertEquals("{\"value\":1}", data("getPrinterMode"));
        assertEquals("{\"value\":false}", data("getConnectInternalPrinter"));
        // With no "internal" key the getter reads true again after false was stored, so the plugin
        // passes true as its default rather than skipping the call.
        call("setConnectInternalPrinter", "{}");
        assertEquals("{\"value\":true}", data("getConnectInternalPrinter"));
        // Paper type is a fixed 80 in PrinterHelper, not a stored setting.
        assertEquals("{\"value\":80}", data("getPrinterPaperType"));
    }

    @Test
    public void detailsComeThroughTheCallback() throws JSONException {
        assertEquals("{\"value\":\"stand-in printer\"}", data("getPrinterModelName"));
        printed("fullCut", "{}");
        // getPrinterCutTimes counts recorded calls whose text contains "Cut"; printed cleared the
        // record before fullCut, so the count is exactly 1, answered as a string.
        assertEquals("{\"value\":\"1\"}", data("getPrinterCutTimes"));
        for (String detail : new String[] {"SerialNumber", "FirmwareVersion", "HardwareVersion", "ThermalHead", "PaperDistance", "Temperature"}) {
            // Only the prefix is checked because each detail returns a different string, but all
            // must come back as a string value.
            assertTrue(data("getPrinter" + detail).startsWith("{\"value\":\""));
        }
    }

    @Test
    public void rawDataIsDecodedFromHex() throws JSONException {
        // Whitespace and newlines are dropped and case is ignored before decoding: "1B 40\n0a ff"
        // becomes 1b400aff, bytes 27, 64, 10 and 255, which Arrays.deepToString prints as the
        // signed -1. Both print and sendRawData reach sendRAWData.
        assertEquals("sendRAWData [[27, 64, 10, -1]]", printed("sendRawData", "{\"data\":\"1B 40\\n0a ff\"}"));
        assertEquals("sendRAWData [[27, 64]]", printed("print", "{\"data\":\"1b40\"}"));
        // A missing key and an empty string both give "No data", checked before any hex parsing.
        assertEquals("No data", error("sendRawData", "{}"));
        assertEquals("No data", error("print", "{\"data\":\"\"}"));
        // Length is checked after whitespace is removed, so "1b 4" shrinks to "1b4", three
        // characters, and fails the same way.
        assertEquals("Invalid hex data: Hex string length must be even", error("print", "{\"data\":\"1b4\"}"));
        assertEquals("Invalid hex data: Hex string length must be even", error("sendRawData", "{\"data\":\"1b 4\"}"));
    }

    @Test
    public void paperFeedsAndCutsWithTheirDefaults() throws JSONException {
        // printAndFeedPaper and printAndQuitPaper take 40 when "value" is absent,
        // partialCutAndFeedPaper takes 0, and fullCutAndFeedPaper reads its amount from "length",
        // not "value".
        assertEquals("printAndLineFeed []", printed("printAndLineFeed", "{}"));
        assertEquals("printAndFeedPaper [40]", printed("printAndFeedPaper", "{}"));
        assertEquals("printAndFeedPaper [100]", printed("printAndFeedPaper", "{\"value\":100}"));
        assertEquals("printAndQuitPaper [40]", printed("printAndQuitPaper", "{}"));
        assertEquals("partialCut []", printed("partialCut", "{}"));
        assertEquals("partialCutAndFeedPaper [0]", printed("partialCutAndFeedPaper", "{}"));
        assertEquals("fullCutAndFeedPaper [5]", printed("fullCutAndFeedPaper", "{\"length\":5}"));
    }

    @Test
    public void textVariants() throws JSONException {
        assertEquals("printText [Total]", printed("printText", "{\"text\":\"Total\"}"));
        // Plugin names ending in "Align" map to SDK methods ending in "Ali"; the align number
        // passes through unchanged.
        assertEquals("printTextWithAli [Total, 1]", printed("printTextWithAlign", "{\"text\":\"Total\",\"align\":1}"));
        // With no encoding given, the plugin sends "UTF-8".
        assertEquals("printTextWithEncode [Total, UTF-8]", printed("printTextWithEncode", "{\"text\":\"Total\"}"));
        assertEquals("printTextBitmap [Total]", printed("printTextBitmap", "{\"text\":\"Total\"}"));
        assertEquals("printTextBitmapWithAli [Total, 2]", printed("printTextBitmapWithAlign", "{\"text\":\"Total\",\"align\":2}"));
    }

    @Test
    public void columnsNeedFourArraysAsLongAsCols() throws JSONException {
        String columns = "\"cols\":[\"Tea\",\"2.50\"],\"widths\":[2,1],\"aligns\":[0,2]";
        assertEquals("printColumnsText [[Tea, 2.50], [2, 1], [0, 2], [24, 26]]", printed("printColumnsText", "{" + columns + ",\"sizes\":[24,26]}"));
        // The third size is dropped: each array is read only up to the number of columns, so
        // [24,26,28] reaches the printer as [24, 26].
        assertEquals("printColumnsString [[Tea, 2.50], [2, 1], [0, 2], [24, 26]]", printed("printColumnsString", "{" + columns + ",\"sizes\":[24,26,28]}"));
        sent.clear();
        // A short array fails while being read: with two columns and one size, index 1 is past the
        // end, and the message is the JSON array's own.
        assertEquals("Index 1 out of range [0..1)", error("printColumnsText", "{" + columns + ",\"sizes\":[24]}"));
        // A missing "sizes" acts as an empty array, so index 0 is already out of range.
        assertEquals("Index 0 out of range [0..0)", error("printColumnsString", "{" + columns + "}"));
        // Both failures happen before anything is sent, leaving the record empty.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void qrCodesAndBarcodesWithTheirDefaults() throws JSONException {
        assertEquals("printQrCode [posx]", printed("printQrCode", "{\"data\":\"posx\"}"));
        assertEquals("printQrCodeWithAlign [posx, 1]", printed("printQrCodeWithAlign", "{\"data\":\"posx\",\"align\":1}"));
        // printQrCodeFull defaults to size 5, error level 48 and align 0.
        assertEquals("printQRCodeWithFull [posx, 5, 48, 0]", printed("printQrCodeFull", "{\"data\":\"posx\"}"));
        assertEquals("printDoubleQR [a, b]", printed("printDoubleQR", "{\"qr1\":\"a\",\"qr2\":\"b\"}"));
        assertEquals("printBarCode [123, 4]", printed("printBarCode", "{\"data\":\"123\",\"type\":4}"));
        // The barcode type defaults to 0 when absent.
        assertEquals("printBarCodeWithAlign [123, 0, 2]", printed("printBarCodeWithAlign", "{\"data\":\"123\",\"align\":2}"));
        // Full barcode defaults are type 0, width 2, height 80, text position 2 and align 0.
        assertEquals("printBarCodeWithFull [123, 0, 2, 80, 2, 0]", printed("printBarCodeFull", "{\"data\":\"123\"}"));
    }

    @Test
    public void base64ImagesReachThePrinterAsBitmaps() throws JSONException {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAYAAAC56t6BAAAAEUlEQVR42mP4z8DwH4QZMBgAoXkL9TArBRkAAAAASUVORK5CYII=";
        // PrinterHelper records a bitmap as width x height, so "2x3" shows the base64 PNG was
        // decoded into a real bitmap.
        assertEquals("printBitmap [2x3]", printed("printBitmapBase64", "{\"base64\":\"" + png + "\"}"));
        assertEquals("printBitmapWithAlign [2x3, 1]", printed("printBitmapBase64WithAlign", "{\"base64\":\"" + png + "\",\"align\":1}"));
        // A missing "base64" key is not an error: printBitmap gets a null bitmap and the call
        // still resolves.
        assertEquals("printBitmap [no bitmap]", printed("printBitmapBase64", "{}"));
        // The suffix matches the message android.util.Base64 gives for undecodable input.
        assertEquals("Invalid base64 data: bad base-64", error("printBitmapBase64", "{\"base64\":\"!!notbase64\"}"));
    }

    @Test
    public void selfTestAndTestDataThatPrintTakesBack() throws JSONException {
        assertEquals("printerSelfChecking []", printed("printerSelfChecking", "{}"));
        // The test data comes back as lowercase hex, two digits per byte, which print accepts as
        // is.
        String hex = call("getPrinterTestData", "{}").getJSONObject("data").getString("data");
        assertTrue(hex.matches("([0-9a-f]{2})+"));
        // Sending that hex back must reproduce PrinterHelper's test bytes exactly, so the hex
        // encoding and decoding round-trip.
        assertEquals("sendRAWData [" + Arrays.toString(PrinterHelper.getInstance().getPrinterTestData()) + "]",
                printed("print", "{\"data\":\"" + hex + "\"}"));
    }

    @Test
    public void settersSendTheirValueOrDefault() throws JSONException {
        assertEquals("setFontBold [true]", printed("setFontBold", "{\"bold\":true}"));
        // setFontMultiple defaults to 1 wide by 1 high; both values are recorded though only the
        // first is stored as the setting.
        assertEquals("setFontMultiple [1, 1]", printed("setFontMultiple", "{}"));
        // Omitted values give 24 for text bitmap size here, and below 80 for barcode height and 0
        // for encoding.
        assertEquals("setTextBitmapSize [24]", printed("setTextBitmapSize", "{}"));
        assertEquals("setLeftMargin [8]", printed("setLeftMargin", "{\"size\":8}"));
        // The plugin's setQrCodeErrorLevel maps to setQrCodeErrorCorrectionLev, with default 48.
        assertEquals("setQrCodeErrorCorrectionLev [48]", printed("setQrCodeErrorLevel", "{}"));
        assertEquals("setBarCodeHeight [80]", printed("setBarCodeHeight", "{}"));
        assertEquals("setDoubleQR2Level [50]", printed("setDoubleQR2Level", "{\"level\":50}"));
        assertEquals("setPrinterEncode [0]", printed("setPrinterEncode", "{}"));
    }

    @Test
    public void bufferAndDrawer() throws JSONException {
        // Buffer calls pass "clean" through; exitPrinterBuffer defaults it to false.
        assertEquals("enterPrinterBuffer [true]", printed("enterPrinterBuffer", "{\"clean\":true}"));
        assertEquals("commitPrinterBuffer []", printed("commitPrinterBuffer", "{}"));
        assertEquals("exitPrinterBuffer [false]", printed("exitPrinterBuffer", "{}"));
        assertEquals("{\"supported\":true}", data("supportCashBox"));
        // The drawer count lives on the shared PrinterHelper and is not reset, so the test reads
        // it first and expects exactly one more after openDrawer.
        int times = PrinterHelper.getInstance().getOpenDrawerTimes();
        assertEquals("openDrawer []", printed("openDrawer", "{}"));
        // Drawer status is true once the count is above zero.
        assertEquals("{\"open\":true}", data("getDrawerStatus"));
        assertEquals("{\"times\":" + (times + 1) + "}", data("getOpenDrawerTimes"));
    }
}
