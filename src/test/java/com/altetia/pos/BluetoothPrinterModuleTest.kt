/*
 * Runs BluetoothPrinterModule through JsSide against Robolectric's Bluetooth adapter, which setUp
 * switches on. One test connects, writes and disconnects, checking the socket's bytes and the
 * module's private fields; the other checks each rejection code.
 */
package com.altetia.pos

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterModuleTest {
    private lateinit var js: JsSide
    private lateinit var printer: BluetoothPrinterModule

    @Before
    fun setUp() {
        js = JsSide()
        printer = js.module("BluetoothPrinterModule")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @Test
    fun connectsWritesUtf8AndDisconnects() {
        assertEquals(false, js.call { printer.isConnected(it) }.value)
        assertEquals(true, js.call { printer.connect("00:11:22:33:44:55", it) }.value)
        assertEquals(true, js.call { printer.isConnected(it) }.value)
        // Read from the module's private field so that the bytes it writes can be taken from
        // Robolectric's socket sink.
        val socket = ReflectionHelpers.getField<BluetoothSocket>(printer, "bluetoothSocket")

        assertEquals(true, js.call { printer.write("€5", it) }.value)
        // The text goes out as UTF-8: € takes 3 bytes and 5 takes one, hence readNBytes(4).
        assertEquals("€5", String(shadowOf(socket).outputStreamSink.readNBytes(4)))

        assertEquals(true, js.call { printer.disconnect(it) }.value)
        // Disconnect must close the socket and clear the outputStream field, not just report
        // false.
        assertEquals(false, socket.isConnected)
        assertNull(ReflectionHelpers.getField(printer, "outputStream"))
        assertEquals(false, js.call { printer.isConnected(it) }.value)
    }

    @Test
    fun rejectsWithoutBluetoothAnAddressOrAConnection() {
        assertEquals("NOT_CONNECTED", js.call { printer.write("hi", it) }.error)
        // A malformed address rejects with CONNECTION_ERROR even with Bluetooth on; with Bluetooth
        // off a good address gets BLUETOOTH_DISABLED.
        assertEquals("CONNECTION_ERROR", js.call { printer.connect("not an address", it) }.error)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals("BLUETOOTH_DISABLED", js.call { printer.connect("00:11:22:33:44:55", it) }.error)
    }
}
