/*
 * Stand-in for the usb-serial-for-android library, which no registry reachable here serves: only
 * the members that ZallaViaModule calls. It finds the driver for the scale's FTDI chip.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final int FTDI_VENDOR_ID = 0x0403;
    private static final int FT232R_PRODUCT_ID = 0x6001;

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** The driver for a supported chip, or null for any other device. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        // Only FT232R matches, unlike the library, whose default prober accepts many other chips.
        if (device.getVendorId() == FTDI_VENDOR_ID && device.getProductId() == FT232R_PRODUCT_ID) {
            return new FtdiSerialDriver(device);
        }
        return null;
    }
}
