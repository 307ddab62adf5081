package com.zallavia

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Exposed to JavaScript as "ZallaVia"; calls answer through promises, and readings and errors
 * arrive as "onWeightUpdate" events.
 */
class ZallaViaModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val COMPATIBLE_VENDOR_ID = 0x0403 // Vendor ID of the supported scale
        private const val COMPATIBLE_PRODUCT_ID = 0x6001 // Product ID of the supported scale
    }

    /**
     * Blocking serial reads and writes run on the IO dispatcher, off the thread that invokes React
     * methods.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private var serialPort: UsbSerialPort? = null
    private var isConnected = false // Flag to track scale connection state
    /**
     * Also the stop signal: clearing it ends the polling loop at its next check.
     */
    private var isPolling = false // Flag to manage polling loop
    private var usbManager: UsbManager? = null

    override fun getName(): String = "ZallaVia"

    /**
     * Helper: Check if a USB device matches the compatible Vendor/Product IDs.
     */
    private fun isCompatibleDevice(device: UsbDevice): Boolean {
        return (device.vendorId == COMPATIBLE_VENDOR_ID && device.productId == COMPATIBLE_PRODUCT_ID)
    }

    /**
     * Notify React Native of an error via an event.
     */
    private fun notifyError(message: String) {
        val errorMap = WritableNativeMap().apply {
            putString("status", "ERROR")
            putString("message", message)
        }
        sendEvent("onWeightUpdate", errorMap)
    }

    /**
     * Connects to the USB scale device.
     */
    @ReactMethod
    fun connectScale(promise: Promise) {
        // Only the first device matching both IDs is used.
        usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
        var connection: UsbDeviceConnection? = null
        try {
            val usbDevice = usbManager?.deviceList?.values?.firstOrNull {
                isCompatibleDevice(it)
            } ?: throw Exception("No compatible USB device found.")

            val prober = UsbSerialProber.getDefaultProber()
            val driver = prober.probeDevice(usbDevice)
                ?: throw Exception("No compatible USB serial driver found.")

            connection = usbManager?.openDevice(usbDevice)
                ?: throw Exception("Unable to open USB device connection.")

            val port = driver.ports.firstOrNull()
                ?: throw Exception("No serial ports found on the device.")

            port.open(connection)
            // 9600 baud, 7 data bits, 1 stop bit, even parity; these must match the scale's serial
            // settings.
            port.setParameters(9600, 7, 1, UsbSerialPort.PARITY_EVEN)

            // State is set only after the port is opened and configured, so a failed attempt
            // leaves isConnected unchanged. A port from an earlier connect is closed here.
            try { serialPort?.close() } catch (_: IOException) {}
            serialPort = port
            isConnected = true

            promise.resolve("Scale connected successfully.")
        } catch (e: Exception) {
            // Closing the connection releases a device that this failed attempt opened.
            connection?.close()
            promise.reject("CONNECT_ERROR", "Failed to connect to scale: ${e.message}")
        }
    }

    /**
     * Disconnects from the USB scale device.
     */
    @ReactMethod
    fun disconnectScale(promise: Promise) {
        try {
            serialPort?.close()
            isConnected = false
            isPolling = false // Stop polling
            promise.resolve("Scale disconnected successfully.")
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", "Failed to disconnect scale: ${e.message}")
        }
    }

    /**
     * Starts polling the weighing scale for stable weight.
     */
    @ReactMethod
    fun getWeight(promise: Promise) {
        if (!isConnected) {
            promise.reject("NOT_CONNECTED", "Scale is not connected.")
            return
        }

        if (isPolling) {
            // Reject if polling is already in progress
            promise.reject("POLLING", "Polling is already in progress.")
            return
        }

        // Set before the coroutine starts, so an immediate second call is rejected.
        isPolling = true
        sendStatusToReactNative("PROGRESS")

        ioScope.launch {
            // Starts at "0", so the first positive reading always counts as a change and resets
            // the counter.
            var lastWeight: String? = "0"
            var stableCounter = 0
            try {
                while (isPolling) {
                    // Send an inquiry to the scale
                    sendInquiry()

                    // Receive and parse the response
                    val (weight, unit) = receiveResponse()
                    Log.d("ZallaVia","Received Weight: $weight")

                    // If the weight is valid and not zero
                    if (weight.toFloat() > 0) {
                        if (weight == lastWeight) {
                            stableCounter++
                        } else {
                            stableCounter = 0
                            lastWeight = weight
                        }
                    }
                    else {
                        Log.d("ZallaVia","Zero weight detected. Retrying...")
                        stableCounter = 0
                    }

                    // If consistent readings for 5 consecutive times =>COMPLETED
                    if (stableCounter >= 5 && lastWeight!!.toFloat() > 0) {
                        sendStatusToReactNative("COMPLETED", lastWeight, unit)
                        break
                    }

                    // Poll every 500 ms
                    delay(500)
                }
                // Clearing the flag lets the next getWeight call start.
                isPolling = false
            } catch (e: Exception) {
                // Failures are reported as an ERROR event on "onWeightUpdate".
                notifyError("Failed to read weight: ${e.message}")
                isPolling = false
            }
        }
    }

    /**
     * Sends a polling command to the scale.
     */
    private fun sendInquiry() {
        // "W" followed by a carriage return is the weight inquiry sent each cycle.
        val command = byteArrayOf('W'.code.toByte(), '\r'.code.toByte()) // "W\r"
        serialPort?.write(command, 2000)
    }

    /**
     * Receives a response from the scale (with a timeout).
     */
    @Throws(IOException::class)
    fun receiveResponse(): Pair<String, String> {
        val buffer = ByteArray(2048)
        val allData = StringBuilder()
        val timeout = 2000 // 2 seconds timeout
        val startTime = System.currentTimeMillis()

        while (true) {
            // Each read blocks for up to 2000 ms, so one call can run close to 4 s before the time
            // check ends the loop.
            val bytesRead = serialPort!!.read(buffer, 2000)
            if (bytesRead > 0) {
                allData.append(String(buffer, 0, bytesRead))
            }

            // Exit if minimum message length is met or timeout occurs
            if (allData.length >= 7 || System.currentTimeMillis() - startTime > timeout) break
        }

        if (allData.isNotEmpty()) {
            // Trimming drops spaces and control characters such as CR and LF.
            val rawResponse = allData.toString().trim { it <= ' ' }
            println("Raw response: $rawResponse")

            // Match digits + optional decimal + unit like KG, G, etc.
            val pattern = Pattern.compile("(\\d+(?:\\.\\d+)?)(KG|LB|OZ|G|kg|lb|oz|g)")
            val matcher = pattern.matcher(rawResponse)
            // The first match anywhere is used. For example, " 1.25kg" gives ("1.25", "KG").
            return if (matcher.find()) {
                val weight = matcher.group(1)
                val unit = matcher.group(2).uppercase(Locale.getDefault())
                Pair(weight, unit)
            } else {
                println("Invalid response format or status message: $rawResponse")
                // ("0", "") means no reading, and the caller treats it as zero weight.
                Pair("0", "")
            }
        }

        println("No response received within the timeout period.")
        return Pair("0", "")
    }

    /**
     * Helper: Emit events with success/completion.
     */
    private fun sendStatusToReactNative(status: String, weight: String? = null, unit: String? = null) {
        val weightData =  WritableNativeMap()
        weightData.putString("status",status)
        weightData.putString("unit",unit)
        // The weight key is present only when a weight is passed, as on COMPLETED.
        weight?.let{weightData.putString("weight",weight)}
        sendEvent("onWeightUpdate",weightData)
    }

    /**
     * Sends a weight update event to React Native via DeviceEventEmitter.
     */
    private fun sendEvent(eventName: String, params: WritableNativeMap) {
        reactApplicationContext
            .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Required for NativeEventEmitter in React Native.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    /**
     * Together with addListener, this is required for NativeEventEmitter; both are no-ops because
     * events are emitted whether or not listeners exist.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
