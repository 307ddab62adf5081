/*
 * Stand-in for the usb-serial-for-android library (see UsbSerialProber): one serial port of a
 * USB serial device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {
    int PARITY_EVEN = 2;

    /** Claims the port's interface on the connection and finds its bulk endpoints. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Fills dest with what the device sent; returns the byte count, 0 when nothing came in time. */
    int read(byte[] dest, int timeout) throws IOException;
}
