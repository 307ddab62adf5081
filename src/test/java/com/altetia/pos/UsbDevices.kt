/*
 * Builds UsbDevice and UsbEndpoint objects like those Android's USB service lists, for tests to
 * register with Robolectric's UsbManager.
 */
package com.altetia.pos

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader

/** A USB device as Android lists it, with one interface of the given class and endpoints. */
fun usbDevice(name: String, vendorId: Int, productId: Int, interfaceClass: Int, vararg endpoints: UsbEndpoint,
              productName: String? = null): UsbDevice {
    // Interface 0 in its first alternate setting, so device.getInterface(0) returns it.
    val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0, 0).apply { setEndpoints(endpoints) }
    val configuration = UsbConfiguration(0, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
    return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, productName, "1.0", arrayOf(configuration),
        null, false, false, false, false, false).build(IUsbSerialReader.Default())
}

/**
 * Bit 7 of the address gives the direction, so USB_DIR_IN makes address 0x81 and USB_DIR_OUT makes
 * 0x01, both endpoint 1.
 */
fun bulkEndpoint(direction: Int, maxPacketSize: Int = 64) =
    UsbEndpoint(direction or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0)
