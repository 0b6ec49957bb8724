/*
 * One shared instance records calls instead of driving a printer. Its sent list, its settings and
 * its drawer count last for the whole process, so a run reads them back after its calls. Getters
 * answer from that record or give fixed values. getPrinterCutTimes counts every sent entry whose
 * name contains Cut, so partialCutAndFeedPaper and fullCutAndFeedPaper also count as cuts.
 */
package com.imin.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the iMin printer SDK's PrinterHelper and the built-in printer behind it, which
 * can't be had here (see README); only the members that IminPrinterPlugin calls.
 * It stands for a present, ready printer on a device that has the system feature
 * "com.imin.printer". Setters keep their value for the getters, and every call that sends
 * something to the printer is kept in {@link #sent}, in order, so a run can read back what
 * reached the printer. A call given a callback is answered onRunResult(true).
 */
public class PrinterHelper {

    private static final PrinterHelper INSTANCE = new PrinterHelper();

    /** What reached the printer, one entry a call: its name and arguments. */
    public final List<String> sent = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();
    private int openDrawerTimes;

    public static PrinterHelper getInstance() { return INSTANCE; }

    public static String getSDKVersionName() { return "stand-in"; }

    public boolean initPrinterService(Context context, InitPrinterCallback callback) {
        if (!context.getPackageManager().hasSystemFeature("com.imin.printer")) return false;
        callback.onConnected();
        return true;
    }

    public void deInitPrinterService(Context context) {}

    private void keep(String call, INeoPrinterCallback callback, Object... args) {
        sent.add(call + " " + Arrays.deepToString(args));
        if (callback != null) callback.onRunResult(true);
    }

    private void set(String name, Object... values) {
        keep("set" + name, null, values);
        settings.put(name, values[0]);
    }

    private Object setting(String name, Object unset) { return settings.getOrDefault(name, unset); }

    private static String size(Bitmap bitmap) {
        return bitmap == null ? "no bitmap" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    // Status and information.
    public int getPrinterStatus() { return 0; }
    public String getPrinterSupplierName() { return "stand-in"; }
    public String getServiceVersion() { return "stand-in"; }
    public boolean getConnectInternalPrinter() { return (boolean) setting("ConnectInternalPrinter", true); }
    public int getPrinterDensity() { return (int) setting("PrinterDensity", 5); }
    public int getPrinterSpeed() { return (int) setting("PrinterSpeed", 5); }
    public int getPrinterMode() { return (int) setting("PrinterMode", 0); }
    /** Paper width in mm. */
    public int getPrinterPaperType() { return 80; }
    public boolean getDrawerStatus() { return openDrawerTimes > 0; }
    public int getOpenDrawerTimes() { return openDrawerTimes; }
    public boolean supportCashBox() { return true; }

    public void getPrinterModelName(INeoPrinterCallback callback) { callback.onReturnString("stand-in printer"); }
    public void getPrinterSerialNumber(INeoPrinterCallback callback) { callback.onReturnString("stand-in"); }
    public void getPrinterFirmwareVersion(INeoPrinterCallback callback) { callback.onReturnString("stand-in"); }
    public void getPrinterHardwareVersion(INeoPrinterCallback callback) { callback.onReturnString("stand-in"); }
    public void getPrinterThermalHead(INeoPrinterCallback callback) { callback.onReturnString("stand-in"); }
    public void getPrinterCutTimes(INeoPrinterCallback callback) {
        callback.onReturnString(String.valueOf(sent.stream().filter(call -> call.contains("Cut")).count()));
    }
    public void getPrinterPaperDistance(INeoPrinterCallback callback) { callback.onReturnString("0"); }
    public void getPrinterTemperature(INeoPrinterCallback callback) { callback.onReturnString("25"); }

    public byte[] getPrinterTestData() {
        return "\u001b@stand-in test page\n".getBytes(StandardCharsets.US_ASCII);
    }

    // Printing, paper, drawer and buffer.
    public void sendRAWData(byte[] data, INeoPrinterCallback callback) { keep("sendRAWData", callback, data); }
    public void printAndLineFeed() { keep("printAndLineFeed", null); }
    public void printAndFeedPaper(int value) { keep("printAndFeedPaper", null, value); }
    public void printAndQuitPaper(int value) { keep("printAndQuitPaper", null, value); }
    public void partialCut() { keep("partialCut", null); }
    public void fullCut() { keep("fullCut", null); }
    public void partialCutAndFeedPaper(int length) { keep("partialCutAndFeedPaper", null, length); }
    public void fullCutAndFeedPaper(int length) { keep("fullCutAndFeedPaper", null, length); }
    public void printText(String text, INeoPrinterCallback callback) { keep("printText", callback, text); }
    public void printTextWithAli(String text, int align, INeoPrinterCallback callback) { keep("printTextWithAli", callback, text, align); }
    public void printTextWithEncode(String text, String encode, INeoPrinterCallback callback) { keep("printTextWithEncode", callback, text, encode); }
    public void printTextBitmap(String text, INeoPrinterCallback callback) { keep("printTextBitmap", callback, text); }
    public void printTextBitmapWithAli(String text, int align, INeoPrinterCallback callback) { keep("printTextBitmapWithAli", callback, text, align); }
    public void printColumnsText(String[] cols, int[] widths, int[] aligns, int[] sizes, INeoPrinterCallback callback) {
        keep("printColumnsText", callback, cols, widths, aligns, sizes);
    }
    public void printColumnsString(String[] cols, int[] widths, int[] aligns, int[] sizes, INeoPrinterCallback callback) {
        keep("printColumnsString", callback, cols, widths, aligns, sizes);
    }
    public void printQrCode(String data, INeoPrinterCallback callback) { keep("printQrCode", callback, data); }
    public void printQrCodeWithAlign(String data, int align, INeoPrinterCallback callback) { keep("printQrCodeWithAlign", callback, data, align); }
    public void printQRCodeWithFull(String data, int size, int errorLevel, int align, INeoPrinterCallback callback) {
        keep("printQRCodeWithFull", callback, data, size, errorLevel, align);
    }
    public void printDoubleQR(String qr1, String qr2, INeoPrinterCallback callback) { keep("printDoubleQR", callback, qr1, qr2); }
    public void printBarCode(String data, int type, INeoPrinterCallback callback) { keep("printBarCode", callback, data, type); }
    public void printBarCodeWithAlign(String data, int type, int align, INeoPrinterCallback callback) { keep("printBarCodeWithAlign", callback, data, type, align); }
    public void printBarCodeWithFull(String data, int type, int width, int height, int textPos, int align, INeoPrinterCallback callback) {
        keep("printBarCodeWithFull", callback, data, type, width, height, textPos, align);
    }
    public void printBitmap(Bitmap bitmap, INeoPrinterCallback callback) { keep("printBitmap", callback, size(bitmap)); }
    public void printBitmapWithAlign(Bitmap bitmap, int align, INeoPrinterCallback callback) { keep("printBitmapWithAlign", callback, size(bitmap), align); }
    public void printerSelfChecking(INeoPrinterCallback callback) { keep("printerSelfChecking", callback); }
    public void openDrawer() { openDrawerTimes++; keep("openDrawer", null); }
    public void enterPrinterBuffer(boolean clean) { keep("enterPrinterBuffer", null, clean); }
    public void commitPrinterBuffer() { keep("commitPrinterBuffer", null); }
    public void exitPrinterBuffer(boolean clean) { keep("exitPrinterBuffer", null, clean); }

    // Settings.
    public void setPageFormat(int format) { set("PageFormat", format); }
    public void setFontBold(boolean bold) { set("FontBold", bold); }
    public void setFontItalic(boolean italic) { set("FontItalic", italic); }
    public void setFontUnderline(int underline) { set("FontUnderline", underline); }
    public void setFontAntiWhite(boolean antiWhite) { set("FontAntiWhite", antiWhite); }
    public void setFontMultiple(int wide, int high) { set("FontMultiple", wide, high); }
    public void setFontRotate(int rotate) { set("FontRotate", rotate); }
    public void setFontDirection(int direction) { set("FontDirection", direction); }
    public void setFontLineSpacing(int space) { set("FontLineSpacing", space); }
    public void setFontCharSpace(int space) { set("FontCharSpace", space); }
    public void setFontCodepage(int codepage) { set("FontCodepage", codepage); }
    public void setFontCountryCode(int country) { set("FontCountryCode", country); }
    public void setLeftMargin(int size) { set("LeftMargin", size); }
    public void setCodeAlignment(int align) { set("CodeAlignment", align); }
    public void setTextBitmapSize(int size) { set("TextBitmapSize", size); }
    public void setTextBitmapTypeface(String typeface) { set("TextBitmapTypeface", typeface); }
    public void setTextBitmapStyle(int style) { set("TextBitmapStyle", style); }
    public void setTextBitmapStrikeThru(boolean strikeThru) { set("TextBitmapStrikeThru", strikeThru); }
    public void setTextBitmapUnderline(boolean underline) { set("TextBitmapUnderline", underline); }
    public void setTextBitmapLineSpacing(int space) { set("TextBitmapLineSpacing", space); }
    public void setTextBitmapLetterSpacing(int space) { set("TextBitmapLetterSpacing", space); }
    public void setTextBitmapAntiWhite(boolean antiWhite) { set("TextBitmapAntiWhite", antiWhite); }
    public void setQrCodeSize(int size) { set("QrCodeSize", size); }
    public void setQrCodeErrorCorrectionLev(int level) { set("QrCodeErrorCorrectionLev", level); }
    public void setBarCodeWidth(int width) { set("BarCodeWidth", width); }
    public void setBarCodeHeight(int height) { set("BarCodeHeight", height); }
    public void setBarCodeContentPrintPos(int pos) { set("BarCodeContentPrintPos", pos); }
    public void setDoubleQRSize(int size) { set("DoubleQRSize", size); }
    public void setDoubleQR1Level(int level) { set("DoubleQR1Level", level); }
    public void setDoubleQR2Level(int level) { set("DoubleQR2Level", level); }
    public void setDoubleQR1Version(int version) { set("DoubleQR1Version", version); }
    public void setPrinterDensity(int density) { set("PrinterDensity", density); }
    public void setPrinterSpeed(int speed) { set("PrinterSpeed", speed); }
    public void setPrinterMode(int mode) { set("PrinterMode", mode); }
    public void setPrinterEncode(int encode) { set("PrinterEncode", encode); }
    public void setConnectInternalPrinter(boolean internal) { set("ConnectInternalPrinter", internal); }
}
