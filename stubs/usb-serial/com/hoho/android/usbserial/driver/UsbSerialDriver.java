/*
 * Stand-in for the usb-serial-for-android library (see UsbSerialProber): a USB serial device.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
