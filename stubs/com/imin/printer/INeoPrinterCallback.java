package com.imin.printer;

/**
 * Stand-in for the iMin printer SDK, which can't be had here (see README): how the printer
 * answers a call.
 */
public interface INeoPrinterCallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
