/*
 * Takes over UsbDeviceConnection's transfers for IminPrinterModuleTest, which lists it in @Config.
 * Descriptor reads are answered from the connection's own UsbDevice, and bulk writes go into
 * companion lists that the @Resetter empties after each test.
 */
package com.altetia.imin

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

/**
 * Plays the USB printer behind Robolectric's connection: answers GET_DESCRIPTOR with the device's
 * product name as a USB string descriptor, and keeps each bulk transfer it is sent.
 */
@Implements(UsbDeviceConnection::class)
class ShadowUsbPrinterConnection : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int,
                                 timeout: Int): Int {
        val product = ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").productName
        // In GET_DESCRIPTOR's value the high byte holds the descriptor type and the low byte the
        // index, so 0x0100 is the device descriptor and 0x0302 is string 2. For Receipt 80 that
        // string is 20 UTF-16LE bytes behind a length byte of 22 and type 3.
        val descriptor = when {
            product == null -> return -1
            value == 0x0100 -> ByteArray(18).also { it[0] = 18; it[1] = 1; it[15] = 2 } // iProduct is string 2
            value == 0x0302 -> product.toByteArray(Charsets.UTF_16LE).let { byteArrayOf((it.size + 2).toByte(), 3) + it }
            else -> return -1
        }
        // A caller asking for 2 bytes gets only the length and type bytes.
        val size = minOf(length, descriptor.size)
        descriptor.copyInto(buffer!!, 0, 0, size)
        return size
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // Because the full length is always reported, a writer never has to retry a partial chunk.
        transfers.add(length)
        received.write(buffer, offset, length)
        return length
    }

    companion object {
        val transfers = mutableListOf<Int>()
        val received = ByteArrayOutputStream()

        @Resetter
        @JvmStatic
        fun reset() {
            transfers.clear()
            received.reset()
        }
    }
}
