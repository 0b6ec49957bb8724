package com.imin.printer;

/**
 * Stand-in for the iMin printer SDK, which can't be had here (see README): what the SDK tells
 * about its printer service connection.
 */
public interface InitPrinterCallback {
    void onConnected();

    void onDisconnected();
}
