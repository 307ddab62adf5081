/*
 * Runs ZallaViaModule through JsSide with FTDI devices that are registered with access granted.
 * scaleAnswers then plays the scale on a daemon thread, reading each inquiry from the module's USB
 * connection and writing back the next reply. getWeight answers only through onWeightUpdate
 * events, so the tests start it without waiting and watch js.events.
 */
package com.zallavia

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.altetia.pos.JsSide
import com.altetia.pos.awaitUntil
import com.altetia.pos.bulkEndpoint
import com.altetia.pos.usbDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ZallaViaModuleTest {
    private lateinit var js: JsSide
    private lateinit var scale: ZallaViaModule
    private lateinit var usb: UsbManager

    @Before
    fun setUp() {
        js = JsSide()
        scale = js.module("ZallaVia")
        usb = js.app.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    @Test
    fun connectsToTheFtdiScale() {
        attach("/dev/bus/usb/001/002", 0x6015)
        // With only a 0x6015 device attached, connectScale rejects with CONNECT_ERROR; adding a
        // 0x6001 device lets it connect.
        assertEquals("CONNECT_ERROR", js.call { scale.connectScale(it) }.error)
        attach("/dev/bus/usb/001/003", 0x6001)
        assertEquals("Scale connected successfully.", js.call { scale.connectScale(it) }.value)
    }

    @Test
    fun weighsUntilTheSameWeightComesBackFiveMoreTimes() {
        attach("/dev/bus/usb/001/003", 0x6001)
        js.call { scale.connectScale(it) }
        // Ten replies, one of them ERR. The module must complete on the tenth, since an eleventh
        // inquiry would get no answer and the wait for two events would time out.
        val inquiries = scaleAnswers(" 0.00kg", " 1.20kg", " 1.25kg", " 1.25kg", "  ERR  ", *Array(5) { " 1.25kg" })

        js.start { scale.getWeight(it) } // answers through events only
        awaitUntil { js.events.size == 2 }
        // Exactly two events: PROGRESS with a null unit, then COMPLETED in KG with the weight as
        // the string 1.25.
        assertEquals(listOf("onWeightUpdate" to mapOf("status" to "PROGRESS", "unit" to null),
            "onWeightUpdate" to mapOf("status" to "COMPLETED", "unit" to "KG", "weight" to "1.25")),
            js.events.map { (name, data) -> name to data.toHashMap() })
        assertEquals(List(10) { "W\r" }, inquiries)
    }

    @Test
    fun getWeightNeedsAConnectionAndOnePollAtATime() {
        attach("/dev/bus/usb/001/003", 0x6001)
        assertEquals("NOT_CONNECTED", js.call { scale.getWeight(it) }.error)
        js.call { scale.connectScale(it) }
        val inquiries = scaleAnswers(" 0.00kg")
        js.start { scale.getWeight(it) }
        // A second getWeight while the first is still polling rejects with POLLING.
        assertEquals("POLLING", js.call { scale.getWeight(it) }.error)
        awaitUntil { inquiries.size == 1 }

        assertEquals("Scale disconnected successfully.", js.call { scale.disconnectScale(it) }.value)
        assertEquals("NOT_CONNECTED", js.call { scale.getWeight(it) }.error)
    }

    @Test
    fun aFailedReadIsReportedAsAnError() {
        attach("/dev/bus/usb/001/003", 0x6001)
        js.call { scale.connectScale(it) }
        scaleAnswers(" 1.2") // then the scale goes silent, as unplugged

        js.start { scale.getWeight(it) } // answers through events only
        awaitUntil { js.events.size == 2 }
        // The message ends with the text of the IOException that FtdiSerialPort.read throws.
        assertEquals("ERROR", js.events[1].second.getString("status"))
        assertEquals("Failed to read weight: Read failed", js.events[1].second.getString("message"))
    }

    /** An FTDI device; its IN endpoint's packets hold the chip's 2 status bytes and a 7-byte reply. */
    private fun attach(name: String, productId: Int) = shadowOf(usb).addOrUpdateUsbDevice(usbDevice(name, 0x0403, productId,
        UsbConstants.USB_CLASS_VENDOR_SPEC, bulkEndpoint(UsbConstants.USB_DIR_IN, 9), bulkEndpoint(UsbConstants.USB_DIR_OUT)), true)

    /** Plays the scale: answers each inquiry it is sent with the next reply, then stops; lists those answered. */
    private fun scaleAnswers(vararg replies: String): List<String> {
        // The module's private serialPort and that port's connection, so these streams are the
        // ones the module writes to and reads from.
        val port = ReflectionHelpers.getField<Any>(scale, "serialPort")
        val connection = shadowOf(ReflectionHelpers.getField<UsbDeviceConnection>(port, "connection"))
        val inquiries = CopyOnWriteArrayList<String>()
        thread(isDaemon = true) {
            for (reply in replies) {
                // Blocks until the module sends its two-byte inquiry, so each reply follows an
                // inquiry.
                val inquiry = String(connection.outgoingDataStream.readNBytes(2))
                // The two status bytes plus a 7-byte reply fill the IN endpoint's 9-byte packet,
                // which FtdiSerialPort.read strips back down to the reply.
                connection.writeIncomingData(byteArrayOf(0x01, 0x60) + reply.toByteArray())
                // Added after the reply is written, so the list counts answered inquiries.
                inquiries.add(inquiry)
            }
        }
        return inquiries
    }
}
