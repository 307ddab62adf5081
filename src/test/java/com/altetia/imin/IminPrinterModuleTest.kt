/*
 * Runs IminPrinterModule as JavaScript would, through JsSide's promises, against Robolectric's
 * Bluetooth adapter and USB manager, with ShadowUsbPrinterConnection answering USB descriptor
 * reads and recording bulk writes. setUp grants BLUETOOTH_CONNECT and turns Bluetooth on, so each
 * test removes only what it checks. The helpers pair devices, attach USB devices with or without
 * access, and resume an activity, which connectUsb needs. Each answer is read either as a resolved
 * value or as a rejection code.
 */
package com.altetia.imin

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.util.Base64
import com.altetia.pos.Answer
import com.altetia.pos.JsSide
import com.altetia.pos.bulkEndpoint
import com.altetia.pos.usbDevice
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbPrinterConnection::class])
class IminPrinterModuleTest {
    private lateinit var js: JsSide
    private lateinit var printer: IminPrinterModule
    private lateinit var adapter: BluetoothAdapter
    private lateinit var usb: UsbManager

    @Before
    fun setUp() {
        js = JsSide()
        printer = js.module("IminPrinter")
        // Granted for every test; the permission test denies it again to check the rejections.
        shadowOf(js.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        usb = js.app.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    @Test
    fun listsPairedPrintersButTheInnerOne() {
        // Only Kitchen should come back: InnerPrinter and BLUETOOTHPRINTER are both left out, and
        // each entry carries just its name and address.
        pair("InnerPrinter" to "00:11:22:33:44:01", "Kitchen" to "00:11:22:33:44:02", "BLUETOOTHPRINTER" to "00:11:22:33:44:03")
        val answer = js.call { printer.getExternalBluetoothPrinters(it) }
        assertEquals(listOf(mapOf("name" to "Kitchen", "address" to "00:11:22:33:44:02")),
            (answer.value as ReadableArray).toArrayList())
    }

    @Test
    fun findsTheInnerPrinter() {
        pair("Kitchen" to "00:11:22:33:44:02")
        // With no inner printer paired, the lookup rejects with NOT_FOUND instead of resolving
        // null.
        assertEquals("NOT_FOUND", js.call { printer.findInnerPrinter(it) }.error)
        // pair replaces the whole bonded set, so Kitchen is paired again here; the lowercase name
        // must still be found, and it is answered exactly as it was paired.
        pair("Kitchen" to "00:11:22:33:44:02", "innerprinter" to "00:11:22:33:44:01")
        val answer = js.call { printer.findInnerPrinter(it) }
        assertEquals(mapOf("name" to "innerprinter", "address" to "00:11:22:33:44:01"), (answer.value as ReadableMap).toHashMap())
    }

    @Test
    fun bluetoothJobsNeedThePermissionAndBluetoothOn() {
        shadowOf(js.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Without BLUETOOTH_CONNECT every Bluetooth call rejects with PERMISSION_DENIED, the
        // listing included.
        assertEquals("PERMISSION_DENIED", js.call { printer.getExternalBluetoothPrinters(it) }.error)
        assertEquals("PERMISSION_DENIED", js.call { printer.findInnerPrinter(it) }.error)
        assertEquals("PERMISSION_DENIED", js.call { printer.connect(ADDRESS, it) }.error)

        shadowOf(js.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        // With Bluetooth off the listing resolves an empty array rather than rejecting, while
        // lookup and connect reject with BLUETOOTH_DISABLED.
        assertEquals(0, (js.call { printer.getExternalBluetoothPrinters(it) }.value as ReadableArray).size())
        assertEquals("BLUETOOTH_DISABLED", js.call { printer.findInnerPrinter(it) }.error)
        assertEquals("BLUETOOTH_DISABLED", js.call { printer.connect(ADDRESS, it) }.error)
    }

    @Test
    fun listsUsbPrintersByTheirBestName() {
        val out = bulkEndpoint(UsbConstants.USB_DIR_OUT)
        attach(usbDevice("/dev/bus/usb/001/002", 0x04B8, 0x0202, UsbConstants.USB_CLASS_VENDOR_SPEC), false)
        attach(usbDevice("/dev/bus/usb/001/003", 0x1234, 0x0001, UsbConstants.USB_CLASS_PRINTER, productName = "Receipt 80"), true)
        attach(usbDevice("Label printer", 0x1234, 0x0002, UsbConstants.USB_CLASS_VENDOR_SPEC, out), false)
        attach(usbDevice("/dev/bus/usb/001/005", 0x1234, 0x0003, UsbConstants.USB_CLASS_VENDOR_SPEC, out), false)
        attach(usbDevice("/dev/bus/usb/001/006", 0x1234, 0x0004, UsbConstants.USB_CLASS_HID), false)

        // vendorId arrives as a Double because the native maps behind the answer keep numbers as
        // doubles; the set makes listing order irrelevant.
        val printers = (js.call { printer.getUsbPrinters(it) }.value as ReadableArray).toArrayList()
            .map { (it as Map<*, *>)["deviceName"] to (it["vendorId"] as Double).toInt() }.toSet()
        // Expected: vendor 0x04B8 with no endpoints as Epson Printer, the product name Receipt 80
        // instead of its path, Label printer under its own name, the last path-named device as USB
        // Printer, and no HID device.
        assertEquals(setOf("Epson Printer" to 0x04B8, "Receipt 80" to 0x1234, "Label printer" to 0x1234, "USB Printer" to 0x1234), printers)
    }

    @Test
    fun connectsAUsbPrinterOnceTheUserAllowsIt() {
        val device = attachEpson(false)
        inForeground()
        // connectUsb starts with no access; the grant arrives 300 ms later from another thread
        // while call keeps idling the main looper, so the module must wait for it rather than
        // reject.
        thread { Thread.sleep(300); shadowOf(usb).addOrUpdateUsbDevice(device, true) } // the user allows access
        assertEquals(Answer(true, null), js.call { printer.connectUsb(0, it) })
        assertEquals(Answer(true, null), js.call { printer.connectUsb(0, it) })
        assertEquals(true, js.call { printer.isConnected(it) }.value)
        assertEquals(true, js.call { printer.disconnectUsb(it) }.value)
        assertEquals(false, js.call { printer.isConnected(it) }.value)
    }

    @Test
    fun usbConnectNeedsAnActivityTheDeviceAndAccess() {
        attachEpson(false)
        assertEquals("NO_ACTIVITY", js.call { printer.connectUsb(0, it) }.error)
        inForeground()
        assertEquals("DEVICE_NOT_FOUND", js.call { printer.connectUsb(7, it) }.error)
        // Access refused: the module waits out its 120 s for a grant that never comes
        assertEquals("PERMISSION_DENIED", js.call(130_000) { printer.connectUsb(0, it) }.error)
    }

    @Test
    fun printsToUsbInEightKibChunks() {
        attachEpson(true)
        inForeground()
        js.call { printer.connectUsb(0, it) }
        // The bytes cycle through all 256 values, so a lost or misordered chunk would show in the
        // byte comparison below.
        val receipt = ByteArray(20_000) { it.toByte() }
        assertEquals(true, js.call { printer.print(Base64.encodeToString(receipt, Base64.DEFAULT), it) }.value)
        // 20,000 bytes leave as 8,192 + 8,192 + 3,616, each length logged by
        // ShadowUsbPrinterConnection.bulkTransfer.
        assertEquals(listOf(8192, 8192, 3616), ShadowUsbPrinterConnection.transfers)
        assertArrayEquals(receipt, ShadowUsbPrinterConnection.received.toByteArray())
    }

    @Test
    fun bluetoothConnectClosesUsbAndPrintsToTheSocket() {
        attachEpson(true)
        inForeground()
        assertEquals("NOT_CONNECTED", js.call { printer.print("aGk=", it) }.error)
        js.call { printer.connectUsb(0, it) }

        // Connecting Bluetooth while USB is connected moves printing to the SPP socket: the two
        // bytes arrive there and USB receives none.
        assertEquals(true, js.call { printer.connect(ADDRESS, it) }.value)
        assertEquals(true, js.call { printer.print("aGk=", it) }.value)
        assertEquals("hi", String(shadowOf(sppSocket(adapter.getRemoteDevice(ADDRESS))).outputStreamSink.readNBytes(2)))
        assertEquals(0, ShadowUsbPrinterConnection.received.size())

        assertEquals(true, js.call { printer.disconnect(it) }.value)
        assertEquals(false, js.call { printer.isConnected(it) }.value)
        // A malformed address rejects with CONNECTION_FAILED, whereas BluetoothPrinterModule
        // answers the same input with CONNECTION_ERROR.
        assertEquals("CONNECTION_FAILED", js.call { printer.connect("not an address", it) }.error)

        // Robolectric's one secure socket is closed now, so connect falls back to another
        assertEquals(true, js.call { printer.connect(ADDRESS, it) }.value)
        assertEquals(true, js.call { printer.print("aGk=", it) }.value)
        // The fallback socket is not the one sppSocket returns, so it is read from the module's
        // private bluetoothSocket field.
        val fallback = ReflectionHelpers.getField<BluetoothSocket>(printer, "bluetoothSocket")
        assertEquals("hi", String(shadowOf(fallback).outputStreamSink.readNBytes(2)))
    }

    private fun pair(vararg devices: Pair<String, String>) {
        shadowOf(adapter).setBondedDevices(devices.map { (name, address) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }.toSet())
    }

    /**
     * Registers the device with Robolectric's UsbManager, with access granted or not, and returns
     * it so that a later grant can name it.
     */
    private fun attach(device: android.hardware.usb.UsbDevice, allowed: Boolean) =
        device.also { shadowOf(usb).addOrUpdateUsbDevice(it, allowed) }

    /**
     * A printer-class device with the vendor id that the listing test expects as Epson Printer,
     * and one OUT bulk endpoint to print through.
     */
    private fun attachEpson(allowed: Boolean) = attach(usbDevice("/dev/bus/usb/001/002", 0x04B8, 0x0202,
        UsbConstants.USB_CLASS_PRINTER, bulkEndpoint(UsbConstants.USB_DIR_OUT)), allowed)

    private fun inForeground() = js.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

    /** Robolectric hands out one secure SPP socket, the one the printer sees. */
    private fun sppSocket(device: BluetoothDevice) = device.createRfcommSocketToServiceRecord(SPP)

    companion object {
        // A well-formed address that is never paired; connect is still expected to succeed with
        // it.
        const val ADDRESS = "00:11:22:33:44:55"
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
