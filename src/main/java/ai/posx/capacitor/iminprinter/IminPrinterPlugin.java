/*
 * Exposes the device's built-in receipt printer to JavaScript as a Capacitor plugin, forwarding
 * each call to the PrinterHelper singleton. Every plugin method reads its arguments from the
 * PluginCall, substituting a default when a key is absent, and then settles the call in one of
 * three ways. Setters, feed, cut, drawer and numeric getters resolve as soon as the helper
 * returns. Print operations hand over a printCallback and settle only when the helper reports
 * back, and the eight string getters do the same through stringCallback. Raw printer bytes cross
 * the bridge as hex strings in both directions, and images arrive as Base64; the class keeps no
 * fields of its own.
 */
package ai.posx.capacitor.iminprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.InitPrinterCallback;
import com.imin.printer.PrinterHelper;

// Proxy Capacitor -> wrapper iMin PrinterHelper.
@CapacitorPlugin(name = "IminPrinter")
public class IminPrinterPlugin extends Plugin {

    // — callback di stampa: risolve la call, o rifiuta con errore —
    private INeoPrinterCallback printCallback(final PluginCall call) {
        // Only onRunResult and onRaiseException settle the call; onReturnString and onPrintResult
        // are left empty, so a print outcome reported only through them leaves the JavaScript
        // promise pending.
        return new INeoPrinterCallback() {
            @Override public void onRunResult(boolean isSuccess) {
                // A false result rejects with a fixed message and no error code, unlike the
                // exception path below.
                if (isSuccess) call.resolve(); else call.reject("Print failed");
            }
            @Override public void onReturnString(String result) {}
            // The numeric code becomes the Capacitor error code as text, so code 3 arrives in
            // JavaScript as "3" next to the helper's message.
            @Override public void onRaiseException(int code, String msg) { call.reject(msg, String.valueOf(code)); }
            @Override public void onPrintResult(int code, String msg) {}
        };
    }

    // — init: inizializza il servizio stampante integrato —
    @PluginMethod
    public void initPrinter(PluginCall call) {
        // initPrinterService returns at once whether a device was found, while resolution happens
        // later in onConnected; a disconnect after that is ignored because the call is already
        // settled.
        boolean deviceFound = PrinterHelper.getInstance().initPrinterService(getContext(), new InitPrinterCallback() {
            @Override public void onConnected() { call.resolve(); }
            @Override public void onDisconnected() {}
        });
        // Rejects synchronously only when the helper reports no device; otherwise the call waits
        // for onConnected.
        if (!deviceFound) call.reject("Not an iMin device");
    }

    @PluginMethod
    public void deInitPrinter(PluginCall call) {
        // Resolves right after asking the helper to release the service, without waiting for any
        // disconnect notice.
        PrinterHelper.getInstance().deInitPrinterService(getContext());
        call.resolve();
    }

    // — caratteristiche componente/stampante —
    @PluginMethod
    public void getPrinterStatus(PluginCall call) {
        // The raw status code from the helper is passed through unchanged under the key "code",
        // with no mapping to text.
        JSObject ret = new JSObject();
        ret.put("code", PrinterHelper.getInstance().getPrinterStatus());
        call.resolve(ret);
    }

    /**
     * This and the following synchronous getters share one shape: call the helper, put the result
     * under a fixed key, resolve at once.
     */
    @PluginMethod
    public void getPrinterSupplierName(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", PrinterHelper.getInstance().getPrinterSupplierName());
        call.resolve(ret);
    }

    @PluginMethod
    public void getServiceVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", PrinterHelper.getInstance().getServiceVersion());
        call.resolve(ret);
    }

    @PluginMethod
    public void getSDKVersion(PluginCall call) {
        JSObject ret = new JSObject();
        // The SDK version comes from a static method, so it does not go through getInstance like
        // the other getters.
        ret.put("value", PrinterHelper.getSDKVersionName());
        call.resolve(ret);
    }

    @PluginMethod
    public void getConnectInternalPrinter(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", PrinterHelper.getInstance().getConnectInternalPrinter());
        call.resolve(ret);
    }

    @PluginMethod
    public void getPrinterDensity(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", PrinterHelper.getInstance().getPrinterDensity());
        call.resolve(ret);
    }

    @PluginMethod
    public void getPrinterSpeed(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", PrinterHelper.getInstance().getPrinterSpeed());
        call.resolve(ret);
    }

    @PluginMethod
    public void getPrinterMode(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", PrinterHelper.getInstance().getPrinterMode());
        call.resolve(ret);
    }

    @PluginMethod
    public void getPrinterPaperType(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", PrinterHelper.getInstance().getPrinterPaperType());
        call.resolve(ret);
    }

    @PluginMethod
    public void getDrawerStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // The drawer state is returned under "open" rather than "value", and the open count below
        // under "times".
        ret.put("open", PrinterHelper.getInstance().getDrawerStatus());
        call.resolve(ret);
    }

    @PluginMethod
    public void getOpenDrawerTimes(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("times", PrinterHelper.getInstance().getOpenDrawerTimes());
        call.resolve(ret);
    }

    // — callback per getter stringa —
    private INeoPrinterCallback stringCallback(final PluginCall call) {
        // Resolves with the helper's string under "value"; onRunResult is ignored here, so a bare
        // success flag does not settle a string getter.
        return new INeoPrinterCallback() {
            @Override public void onRunResult(boolean isSuccess) {}
            @Override public void onReturnString(String result) {
                JSObject ret = new JSObject();
                ret.put("value", result);
                call.resolve(ret);
            }
            @Override public void onRaiseException(int code, String msg) { call.reject(msg, String.valueOf(code)); }
            @Override public void onPrintResult(int code, String msg) {}
        };
    }

    /**
     * These eight getters return nothing directly; the answer arrives asynchronously through
     * stringCallback, or an exception rejects with the helper's code.
     */
    @PluginMethod public void getPrinterModelName(PluginCall call) { PrinterHelper.getInstance().getPrinterModelName(stringCallback(call)); }
    @PluginMethod public void getPrinterSerialNumber(PluginCall call) { PrinterHelper.getInstance().getPrinterSerialNumber(stringCallback(call)); }
    @PluginMethod public void getPrinterFirmwareVersion(PluginCall call) { PrinterHelper.getInstance().getPrinterFirmwareVersion(stringCallback(call)); }
    @PluginMethod public void getPrinterHardwareVersion(PluginCall call) { PrinterHelper.getInstance().getPrinterHardwareVersion(stringCallback(call)); }
    @PluginMethod public void getPrinterThermalHead(PluginCall call) { PrinterHelper.getInstance().getPrinterThermalHead(stringCallback(call)); }
    @PluginMethod public void getPrinterCutTimes(PluginCall call) { PrinterHelper.getInstance().getPrinterCutTimes(stringCallback(call)); }
    @PluginMethod public void getPrinterPaperDistance(PluginCall call) { PrinterHelper.getInstance().getPrinterPaperDistance(stringCallback(call)); }
    @PluginMethod public void getPrinterTemperature(PluginCall call) { PrinterHelper.getInstance().getPrinterTemperature(stringCallback(call)); }

    // — invio byte raw —
    @PluginMethod
    public void sendRawData(PluginCall call) {
        // The empty default makes a missing key and an empty string both reject with "No data"
        // before any parsing.
        String data = call.getString("data", "");
        if (data.isEmpty()) { call.reject("No data"); return; }
        byte[] bytes;
        // Parse errors surface with hexToBytes' own message, for example "abc" rejects as "Invalid
        // hex data: Hex string length must be even".
        try { bytes = hexToBytes(data); } catch (IllegalArgumentException e) { call.reject("Invalid hex data: " + e.getMessage()); return; }
        // No callback is passed, so the call resolves as soon as sendRAWData returns and carries
        // no print outcome; print below is the variant that waits.
        PrinterHelper.getInstance().sendRAWData(bytes, null);
        call.resolve();
    }

    // — stampa byte raw —
    @PluginMethod
    public void print(PluginCall call) {
        String data = call.getString("data", "");
        if (data.isEmpty()) { call.reject("No data"); return; }
        byte[] bytes;
        try { bytes = hexToBytes(data); } catch (IllegalArgumentException e) { call.reject("Invalid hex data: " + e.getMessage()); return; }
        // Same validation as sendRawData, but settlement is left to printCallback, so the promise
        // reflects the helper's reported result.
        PrinterHelper.getInstance().sendRAWData(bytes, printCallback(call));
    }

    // — feed e cut —
    @PluginMethod
    public void printAndLineFeed(PluginCall call) { PrinterHelper.getInstance().printAndLineFeed(); call.resolve(); }

    /**
     * The value key defaults to 40 when absent; like the other feed and cut methods, the call
     * resolves immediately.
     */
    @PluginMethod
    public void printAndFeedPaper(PluginCall call) { PrinterHelper.getInstance().printAndFeedPaper(call.getInt("value", 40)); call.resolve(); }

    @PluginMethod
    public void printAndQuitPaper(PluginCall call) { PrinterHelper.getInstance().printAndQuitPaper(call.getInt("value", 40)); call.resolve(); }

    @PluginMethod
    public void partialCut(PluginCall call) { PrinterHelper.getInstance().partialCut(); call.resolve(); }

    @PluginMethod
    public void fullCut(PluginCall call) { PrinterHelper.getInstance().fullCut(); call.resolve(); }

    /**
     * The length key defaults to 0 for both cut-and-feed variants.
     */
    @PluginMethod
    public void partialCutAndFeedPaper(PluginCall call) { PrinterHelper.getInstance().partialCutAndFeedPaper(call.getInt("length", 0)); call.resolve(); }

    @PluginMethod
    public void fullCutAndFeedPaper(PluginCall call) { PrinterHelper.getInstance().fullCutAndFeedPaper(call.getInt("length", 0)); call.resolve(); }

    // — stampa testo —
    @PluginMethod
    public void printText(PluginCall call) {
        // A missing text key prints an empty string rather than rejecting; the outcome comes
        // through printCallback.
        PrinterHelper.getInstance().printText(call.getString("text", ""), printCallback(call));
    }

    @PluginMethod
    public void printTextWithAlign(PluginCall call) {
        // The align integer is forwarded unchecked to printTextWithAli, defaulting to 0.
        PrinterHelper.getInstance().printTextWithAli(call.getString("text", ""), call.getInt("align", 0), printCallback(call));
    }

    @PluginMethod
    public void printTextWithEncode(PluginCall call) {
        // The encode key is a charset name string, defaulting to "UTF-8".
        PrinterHelper.getInstance().printTextWithEncode(call.getString("text", ""), call.getString("encode", "UTF-8"), printCallback(call));
    }

    @PluginMethod
    public void printTextBitmap(PluginCall call) {
        PrinterHelper.getInstance().printTextBitmap(call.getString("text", ""), printCallback(call));
    }

    @PluginMethod
    public void printTextBitmapWithAlign(PluginCall call) {
        PrinterHelper.getInstance().printTextBitmapWithAli(call.getString("text", ""), call.getInt("align", 0), printCallback(call));
    }

    // — colonne (testo o stringa) —
    private void doColumnsText(PluginCall call, boolean asString) {
        // Any exception while reading the four arrays or calling the helper rejects with its
        // message; for example cols ["A","B"] with widths [10] fails at widthsA.getInt(1).
        try {
            JSArray colsA = call.getArray("cols");
            JSArray widthsA = call.getArray("widths");
            JSArray alignsA = call.getArray("aligns");
            JSArray sizesA = call.getArray("sizes");
            // The column count comes from cols alone, so widths, aligns and sizes need at least
            // that many entries and any extra entries are ignored.
            int n = colsA.length();
            String[] cols = new String[n];
            int[] widths = new int[n], aligns = new int[n], sizes = new int[n];
            for (int i = 0; i < n; i++) {
                cols[i] = colsA.getString(i);
                widths[i] = widthsA.getInt(i);
                aligns[i] = alignsA.getInt(i);
                sizes[i] = sizesA.getInt(i);
            }
            // Both branches take the same four parallel arrays; only the helper method differs.
            if (asString)
                PrinterHelper.getInstance().printColumnsString(cols, widths, aligns, sizes, printCallback(call));
            else
                PrinterHelper.getInstance().printColumnsText(cols, widths, aligns, sizes, printCallback(call));
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Both public entry points share doColumnsText and differ only in this flag.
     */
    @PluginMethod
    public void printColumnsText(PluginCall call) { doColumnsText(call, false); }

    @PluginMethod
    public void printColumnsString(PluginCall call) { doColumnsText(call, true); }

    // — QR —
    @PluginMethod
    public void printQrCode(PluginCall call) {
        // A missing data key encodes an empty string, settled through printCallback.
        PrinterHelper.getInstance().printQrCode(call.getString("data", ""), printCallback(call));
    }

    @PluginMethod
    public void printQrCodeWithAlign(PluginCall call) {
        PrinterHelper.getInstance().printQrCodeWithAlign(call.getString("data", ""), call.getInt("align", 0), printCallback(call));
    }

    @PluginMethod
    public void printQrCodeFull(PluginCall call) {
        // Defaults of size 5 and errorLevel 48 match those of setQrCodeSize and
        // setQrCodeErrorLevel below.
        PrinterHelper.getInstance().printQRCodeWithFull(call.getString("data", ""),
                call.getInt("size", 5), call.getInt("errorLevel", 48), call.getInt("align", 0), printCallback(call));
    }

    @PluginMethod
    public void printDoubleQR(PluginCall call) {
        // The two payloads come from separate keys, each defaulting to an empty string.
        PrinterHelper.getInstance().printDoubleQR(call.getString("qr1", ""), call.getString("qr2", ""), printCallback(call));
    }

    // — barcode —
    @PluginMethod
    public void printBarCode(PluginCall call) {
        // The barcode type is an integer code forwarded as given, defaulting to 0.
        PrinterHelper.getInstance().printBarCode(call.getString("data", ""), call.getInt("type", 0), printCallback(call));
    }

    @PluginMethod
    public void printBarCodeWithAlign(PluginCall call) {
        PrinterHelper.getInstance().printBarCodeWithAlign(call.getString("data", ""), call.getInt("type", 0), call.getInt("align", 0), printCallback(call));
    }

    @PluginMethod
    public void printBarCodeFull(PluginCall call) {
        // Defaults for width 2, height 80 and textPos 2 match the setBarCodeWidth,
        // setBarCodeHeight and setBarCodeContentPrintPos defaults.
        PrinterHelper.getInstance().printBarCodeWithFull(call.getString("data", ""),
                call.getInt("type", 0), call.getInt("width", 2), call.getInt("height", 80),
                call.getInt("textPos", 2), call.getInt("align", 0), printCallback(call));
    }

    // — bitmap da Base64 —
    private Bitmap base64ToBitmap(String b64) {
        // Null or empty input returns null without calling the decoder, so a missing base64 key
        // produces no exception here.
        if (b64 == null || b64.isEmpty()) return null;
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, and callers reject.
        byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
        // BitmapFactory returns null rather than throwing when the bytes are not a decodable
        // image, so only malformed Base64 reaches the callers' catch.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @PluginMethod
    public void printBitmapBase64(PluginCall call) {
        Bitmap bitmap;
        // Only IllegalArgumentException from Base64 decoding rejects here; whatever bitmap results
        // is passed to printBitmap and settled through printCallback.
        try { bitmap = base64ToBitmap(call.getString("base64")); } catch (IllegalArgumentException e) { call.reject("Invalid base64 data: " + e.getMessage()); return; }
        PrinterHelper.getInstance().printBitmap(bitmap, printCallback(call));
    }

    @PluginMethod
    public void printBitmapBase64WithAlign(PluginCall call) {
        Bitmap bitmap;
        try { bitmap = base64ToBitmap(call.getString("base64")); } catch (IllegalArgumentException e) { call.reject("Invalid base64 data: " + e.getMessage()); return; }
        // Same decoding as printBitmapBase64, with an align integer defaulting to 0.
        PrinterHelper.getInstance().printBitmapWithAlign(bitmap, call.getInt("align", 0), printCallback(call));
    }

    // — test stampante —
    @PluginMethod
    public void printerSelfChecking(PluginCall call) {
        // The self-check is settled through printCallback like any other print.
        PrinterHelper.getInstance().printerSelfChecking(printCallback(call));
    }

    @PluginMethod
    public void getPrinterTestData(PluginCall call) {
        // The helper's bytes are returned hex-encoded under "data"; a null array becomes an empty
        // string through bytesToHex.
        byte[] data = PrinterHelper.getInstance().getPrinterTestData();
        JSObject ret = new JSObject();
        ret.put("data", bytesToHex(data));
        call.resolve(ret);
    }

    // — setter font/stile —
    @PluginMethod public void setPageFormat(PluginCall call) { PrinterHelper.getInstance().setPageFormat(call.getInt("format", 0)); call.resolve(); }
    /**
     * Boolean.TRUE.equals turns a null Boolean into false instead of throwing on unboxing; the
     * other boolean setters use the same guard.
     */
    @PluginMethod public void setFontBold(PluginCall call) { PrinterHelper.getInstance().setFontBold(Boolean.TRUE.equals(call.getBoolean("bold", false))); call.resolve(); }
    @PluginMethod public void setFontItalic(PluginCall call) { PrinterHelper.getInstance().setFontItalic(Boolean.TRUE.equals(call.getBoolean("italic", false))); call.resolve(); }
    @PluginMethod public void setFontUnderline(PluginCall call) { PrinterHelper.getInstance().setFontUnderline(call.getInt("underline", 0)); call.resolve(); }
    @PluginMethod public void setFontAntiWhite(PluginCall call) { PrinterHelper.getInstance().setFontAntiWhite(Boolean.TRUE.equals(call.getBoolean("antiWhite", false))); call.resolve(); }
    /**
     * Width and height multipliers are read separately, each defaulting to 1.
     */
    @PluginMethod public void setFontMultiple(PluginCall call) { PrinterHelper.getInstance().setFontMultiple(call.getInt("wide", 1), call.getInt("high", 1)); call.resolve(); }
    @PluginMethod public void setFontRotate(PluginCall call) { PrinterHelper.getInstance().setFontRotate(call.getInt("rotate", 0)); call.resolve(); }
    @PluginMethod public void setFontDirection(PluginCall call) { PrinterHelper.getInstance().setFontDirection(call.getInt("direction", 0)); call.resolve(); }
    @PluginMethod public void setFontLineSpacing(PluginCall call) { PrinterHelper.getInstance().setFontLineSpacing(call.getInt("space", 0)); call.resolve(); }
    @PluginMethod public void setFontCharSpace(PluginCall call) { PrinterHelper.getInstance().setFontCharSpace(call.getInt("space", 0)); call.resolve(); }
    @PluginMethod public void setFontCodepage(PluginCall call) { PrinterHelper.getInstance().setFontCodepage(call.getInt("codepage", 0)); call.resolve(); }
    @PluginMethod public void setFontCountryCode(PluginCall call) { PrinterHelper.getInstance().setFontCountryCode(call.getInt("country", 0)); call.resolve(); }
    @PluginMethod public void setLeftMargin(PluginCall call) { PrinterHelper.getInstance().setLeftMargin(call.getInt("size", 0)); call.resolve(); }
    @PluginMethod public void setCodeAlignment(PluginCall call) { PrinterHelper.getInstance().setCodeAlignment(call.getInt("align", 0)); call.resolve(); }

    /**
     * The text-bitmap font size defaults to 24 when absent.
     */
    @PluginMethod public void setTextBitmapSize(PluginCall call) { PrinterHelper.getInstance().setTextBitmapSize(call.getInt("size", 24)); call.resolve(); }
    /**
     * An absent typeface key passes an empty string to the helper.
     */
    @PluginMethod public void setTextBitmapTypeface(PluginCall call) { PrinterHelper.getInstance().setTextBitmapTypeface(call.getString("typeface", "")); call.resolve(); }
    @PluginMethod public void setTextBitmapStyle(PluginCall call) { PrinterHelper.getInstance().setTextBitmapStyle(call.getInt("style", 0)); call.resolve(); }
    @PluginMethod public void setTextBitmapStrikeThru(PluginCall call) { PrinterHelper.getInstance().setTextBitmapStrikeThru(Boolean.TRUE.equals(call.getBoolean("strikeThru", false))); call.resolve(); }
    @PluginMethod public void setTextBitmapUnderline(PluginCall call) { PrinterHelper.getInstance().setTextBitmapUnderline(Boolean.TRUE.equals(call.getBoolean("underline", false))); call.resolve(); }
    @PluginMethod public void setTextBitmapLineSpacing(PluginCall call) { PrinterHelper.getInstance().setTextBitmapLineSpacing(call.getInt("space", 0)); call.resolve(); }
    @PluginMethod public void setTextBitmapLetterSpacing(PluginCall call) { PrinterHelper.getInstance().setTextBitmapLetterSpacing(call.getInt("space", 0)); call.resolve(); }
    @PluginMethod public void setTextBitmapAntiWhite(PluginCall call) { PrinterHelper.getInstance().setTextBitmapAntiWhite(Boolean.TRUE.equals(call.getBoolean("antiWhite", false))); call.resolve(); }

    @PluginMethod public void setQrCodeSize(PluginCall call) { PrinterHelper.getInstance().setQrCodeSize(call.getInt("size", 5)); call.resolve(); }
    /**
     * The helper method is named setQrCodeErrorCorrectionLev; the key is "level", defaulting to 48
     * as in printQrCodeFull.
     */
    @PluginMethod public void setQrCodeErrorLevel(PluginCall call) { PrinterHelper.getInstance().setQrCodeErrorCorrectionLev(call.getInt("level", 48)); call.resolve(); }
    @PluginMethod public void setBarCodeWidth(PluginCall call) { PrinterHelper.getInstance().setBarCodeWidth(call.getInt("width", 2)); call.resolve(); }
    @PluginMethod public void setBarCodeHeight(PluginCall call) { PrinterHelper.getInstance().setBarCodeHeight(call.getInt("height", 80)); call.resolve(); }
    @PluginMethod public void setBarCodeContentPrintPos(PluginCall call) { PrinterHelper.getInstance().setBarCodeContentPrintPos(call.getInt("pos", 2)); call.resolve(); }
    /**
     * The double-QR size and both level defaults mirror the single-QR setters.
     */
    @PluginMethod public void setDoubleQRSize(PluginCall call) { PrinterHelper.getInstance().setDoubleQRSize(call.getInt("size", 5)); call.resolve(); }
    @PluginMethod public void setDoubleQR1Level(PluginCall call) { PrinterHelper.getInstance().setDoubleQR1Level(call.getInt("level", 48)); call.resolve(); }
    @PluginMethod public void setDoubleQR2Level(PluginCall call) { PrinterHelper.getInstance().setDoubleQR2Level(call.getInt("level", 48)); call.resolve(); }
    @PluginMethod public void setDoubleQR1Version(PluginCall call) { PrinterHelper.getInstance().setDoubleQR1Version(call.getInt("version", 0)); call.resolve(); }

    /**
     * Density and speed both default to 5 when their keys are absent.
     */
    @PluginMethod public void setPrinterDensity(PluginCall call) { PrinterHelper.getInstance().setPrinterDensity(call.getInt("density", 5)); call.resolve(); }
    @PluginMethod public void setPrinterSpeed(PluginCall call) { PrinterHelper.getInstance().setPrinterSpeed(call.getInt("speed", 5)); call.resolve(); }
    @PluginMethod public void setPrinterMode(PluginCall call) { PrinterHelper.getInstance().setPrinterMode(call.getInt("mode", 0)); call.resolve(); }
    @PluginMethod public void setPrinterEncode(PluginCall call) { PrinterHelper.getInstance().setPrinterEncode(call.getInt("encode", 0)); call.resolve(); }
    /**
     * The only boolean setter whose default is true, so omitting the key still selects the
     * internal printer.
     */
    @PluginMethod public void setConnectInternalPrinter(PluginCall call) { PrinterHelper.getInstance().setConnectInternalPrinter(Boolean.TRUE.equals(call.getBoolean("internal", true))); call.resolve(); }

    // — buffer —
    @PluginMethod public void enterPrinterBuffer(PluginCall call) { PrinterHelper.getInstance().enterPrinterBuffer(Boolean.TRUE.equals(call.getBoolean("clean", false))); call.resolve(); }
    /**
     * All three buffer methods resolve immediately; enter and exit pass a clean flag that defaults
     * to false.
     */
    @PluginMethod public void commitPrinterBuffer(PluginCall call) { PrinterHelper.getInstance().commitPrinterBuffer(); call.resolve(); }
    @PluginMethod public void exitPrinterBuffer(PluginCall call) { PrinterHelper.getInstance().exitPrinterBuffer(Boolean.TRUE.equals(call.getBoolean("clean", false))); call.resolve(); }

    // — cassetto —
    @PluginMethod public void openDrawer(PluginCall call) { PrinterHelper.getInstance().openDrawer(); call.resolve(); }
    /**
     * Cash-box support is returned under "supported" as the helper reports it.
     */
    @PluginMethod public void supportCashBox(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", PrinterHelper.getInstance().supportCashBox());
        call.resolve(ret);
    }

    // — utility hex/bytes —
    private static byte[] hexToBytes(String hex) {
        // Whitespace is stripped first, so "1b 40" and "1b40" both yield two bytes.
        String clean = hex.replaceAll("\\s+", "");
        // The output length is half the cleaned length, so an odd number of hex digits, or a
        // character that is not one, throws IllegalArgumentException.
        if (clean.length() % 2 != 0) throw new IllegalArgumentException("Hex string length must be even");
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < clean.length(); i += 2) {
            // Character.digit accepts upper and lower case and returns -1 for any non-hex
            // character.
            int hi = Character.digit(clean.charAt(i), 16), lo = Character.digit(clean.charAt(i + 1), 16);
            // The reported position indexes the whitespace-stripped string, so "1b 4g" cleans to
            // "1b4g" and fails at position 2.
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid hex char at position " + i);
            // Each pair packs the high nibble over the low one, for example "1b" gives 1 shifted
            // four left, OR 11, equals 27.
            bytes[i / 2] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        // Null input yields an empty string rather than an exception.
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        // Formatter treats a negative Byte as unsigned for %x, so (byte) -1 becomes "ff"; the
        // lowercase two-digit output parses back through hexToBytes.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
