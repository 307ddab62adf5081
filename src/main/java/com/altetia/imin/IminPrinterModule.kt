/*
 * Exposes a React Native module that lists, connects to and sends raw base64-decoded bytes to
 * receipt printers over USB or Bluetooth RFCOMM. Each bridge method does its work on a new thread
 * and settles its Promise once. USB state (connection, device, endpoint) is guarded by usbIoLock
 * and is set only by attachUsbPrinter, after ensureUsbPermission has obtained the user's grant.
 * Bluetooth state (socket and stream) is set by connect, which first drops any USB attachment.
 * print sends over USB when a USB printer is attached and otherwise writes to the Bluetooth
 * stream.
 */
package com.altetia.imin

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One instance serves the React context, so its connection fields are shared by every worker
 * thread its methods start.
 */
class IminPrinterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    companion object {
        const val NAME = "IminPrinter"
        /**
         * Action of the intent wrapped in the permission PendingIntent; the grant itself is
         * detected by polling hasPermission in waitForUsbPermissionGrant.
         */
        private const val ACTION_USB_PERMISSION = "com.altetia.imin.USB_PERMISSION"
    }
    
    private val TAG = "IminPrinter"
    
    // Known USB printer vendor IDs
    private val PRINTER_VENDOR_IDS = setOf(
        0x04B8, // Epson
        0x0519, // Star Micronics
        0x0416, // Winbond/NCR
        0x04D8, // Microchip
        0x0FE6, // ICS-Adel
        0x28E9, // QNP
        0x1504, // Prolific
        0x0483, // STMicroelectronics
        0x0525, // Netchip
        0x1A86  // QinHeng
    )
    
    // Common vendor names
    private val VENDOR_NAMES = mapOf(
        0x04B8 to "Epson",
        0x0519 to "Star Micronics",
        0x0416 to "Winbond/NCR",
        0x04D8 to "Microchip",
        0x0FE6 to "ICS-Adel",
        0x28E9 to "QNP",
        0x1504 to "Prolific",
        0x0483 to "STMicroelectronics",
        0x0525 to "Netchip",
        0x1A86 to "QinHeng"
    )

    // Inner printer Bluetooth device names
    private val INNER_PRINTER_NAMES = arrayOf(
        "InnerPrinter",
        "BluetoothPrinter",
        "innerprinter",
        "bluetoothprinter"
    )

    // Currently connected Bluetooth socket
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Taken from bluetoothSocket in connect; the two are set together under synchronized(this) and
     * cleared together by disconnectBluetoothSync.
     */
    private var outputStream: OutputStream? = null

    /**
     * Used for both the secure and the insecure service-record sockets in openBluetoothSocket; the
     * channel fallback does not use it.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Currently connected USB printer. All USB I/O and attach/detach is serialized
    // behind this lock.
    private val usbIoLock = Any()
    /**
     * Non-null only between a successful attachUsbPrinter and the next disconnectUsbSyncLocked;
     * print checks it together with usbEndpoint to choose USB.
     */
    private var usbConnection: UsbDeviceConnection? = null
    /**
     * Compared by deviceId in isAlreadyConnected, and counted with usbConnection by isConnected.
     */
    private var usbDevice: UsbDevice? = null
    /**
     * The first bulk OUT endpoint of the claimed interface; every USB print byte goes to it.
     */
    private var usbEndpoint: UsbEndpoint? = null

    private fun getUsbManager(): UsbManager =
            reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Matches deviceId first; if no device has that ID, it returns the first device with equal
     * vendor and product IDs, so two identical printers cannot be told apart by this fallback.
     */
    private fun findUsbDevice(
            manager: UsbManager,
            deviceId: Int,
            vendorId: Int,
            productId: Int
    ): UsbDevice? {
        // A null device list becomes empty, so the lookup then returns null rather than throwing.
        val deviceList = manager.deviceList?.values ?: emptyList()
        return deviceList.firstOrNull { it.deviceId == deviceId }
                ?: deviceList.firstOrNull { it.vendorId == vendorId && it.productId == productId }
    }

    /**
     * Scans interfaces and their endpoints in index order and returns the first OUT bulk endpoint
     * together with its interface, which attachUsbPrinter needs for claimInterface. Null means no
     * such endpoint; isPrinterDevice also uses this as a printer test.
     */
    private fun findBulkOutEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (j in 0 until iface.endpointCount) {
                val endpoint = iface.getEndpoint(j)
                if (endpoint.direction == UsbConstants.USB_DIR_OUT &&
                                endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                ) {
                    return Pair(iface, endpoint)
                }
            }
        }
        return null
    }

    /**
     * The request code packs both IDs into one Int, for example vendorId 0x1A86 and productId
     * 0x7523 give 0x1A867523, so a repeated request for the same pair reuses and updates the same
     * PendingIntent.
     */
    private fun buildUsbPermissionPendingIntent(device: UsbDevice): PendingIntent {
        // Setting the package makes the broadcast explicit to this app.
        val intent = Intent(ACTION_USB_PERMISSION).apply { `package` = reactApplicationContext.packageName }
        // One request code per vendor/product pair
        val requestCode = (device.vendorId shl 16) or (device.productId and 0xFFFF)
        // From Android 12 a mutability flag must be given; the mutable choice lets the sender add
        // extras to the intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(
            reactApplicationContext,
            requestCode,
            intent,
            flags
        )
    }

    /** Polls until the device is present with permission granted or the timeout passes. Blocks the calling thread. */
    private fun waitForUsbPermissionGrant(
        manager: UsbManager,
        deviceId: Int,
        vendorId: Int,
        productId: Int,
        timeoutMs: Long = 120_000L
    ): UsbDevice? {
        // Wall-clock deadline polled every 200 ms, so the default 120,000 ms allows about 600
        // checks.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val device =
                findUsbDevice(manager, deviceId, vendorId, productId)
            // Returns the freshly looked-up device, which may be a different object from the one
            // passed to ensureUsbPermission if it matched by vendor and product.
            if (device != null && manager.hasPermission(device)) return device
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                // An interrupt ends the wait as if permission were denied.
                return null
            }
        }
        return null
    }

    /**
     * Returns the device at once if permission is already held. Otherwise it posts the system
     * permission request to the UI thread, starts a polling thread, and blocks the caller for up
     * to 120 seconds; connectUsb calls it from its worker thread.
     */
    private fun ensureUsbPermission(
        activity: Activity,
        manager: UsbManager,
        device: UsbDevice,
        deviceId: Int
    ): UsbDevice? {
        if (manager.hasPermission(device)) return device

        // Counted down exactly once: by the polling thread when it finishes, or by the catch when
        // the request throws.
        val latch = CountDownLatch(1)
        // Written by the polling thread and read after await returns; still null on timeout,
        // denial or request failure.
        var granted: UsbDevice? = null

        activity.runOnUiThread {
            try {
                val pendingIntent = buildUsbPermissionPendingIntent(device)
                manager.requestPermission(device, pendingIntent)
                // Polling runs on its own thread so the UI thread is free to show the permission
                // dialog.
                Thread {
                    granted = waitForUsbPermissionGrant(manager, deviceId, device.vendorId, device.productId)
                    latch.countDown()
                }.start()
            } catch (e: Exception) {
                Log.e(TAG, "requestPermission failed: ${e.message}", e)
                latch.countDown()
            }
        }

        // The await result is not checked; after a timeout granted is simply returned as it is,
        // usually null.
        latch.await(120, TimeUnit.SECONDS)
        return granted
    }

    /**
     * Called with usbIoLock held. The old connection is dropped first, so after any later failure
     * no USB printer is attached. Opening is tried up to 5 times with a 100 ms sleep after each
     * failure, and the fields are assigned only when open and claim both succeed.
     */
    @SuppressLint("MissingPermission")
    private fun attachUsbPrinter(manager: UsbManager, usbDevice: UsbDevice) {
        disconnectUsbSyncLocked()

        val (iface, endpoint) = findBulkOutEndpoint(usbDevice)
            ?: throw IllegalStateException("No bulk OUT endpoint found")

        var connection: UsbDeviceConnection? = null
        for (attempt in 0 until 5) {
            connection = manager.openDevice(usbDevice)
            if (connection != null) break
            try { Thread.sleep(100) } catch (_: InterruptedException) {}
        }
        val conn = connection ?: throw IllegalStateException("Failed to open USB device")

        // Passing true forces the claim even when a kernel driver is bound to the interface; on
        // failure the connection is closed before throwing.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw IllegalStateException("Failed to claim USB interface")
        }

        // Fields are written last so print never sees a half-attached printer.
        usbConnection = conn
        this.usbDevice = usbDevice
        usbEndpoint = endpoint
        Log.d(TAG, "Connected to USB printer: ${usbDevice.deviceName}")
    }

    /**
     * Android 12 and later check BLUETOOTH_CONNECT; older versions check the legacy BLUETOOTH
     * permission.
     */
    private fun hasBluetoothPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Returns every bonded device whose name does not match INNER_PRINTER_NAMES ignoring case, as
     * name/address maps. Unlike findInnerPrinter, a missing or disabled adapter resolves an empty
     * array instead of rejecting.
     */
    @SuppressLint("MissingPermission")
    @ReactMethod
    fun getExternalBluetoothPrinters(promise: Promise) {
        Thread {
            try {
                if (!hasBluetoothPermission()) {
                    promise.reject("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission is required. Please grant the permission in app settings.")
                    return@Thread
                }

                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    promise.resolve(Arguments.createArray())
                    return@Thread
                }
                if (!adapter.isEnabled) {
                    promise.resolve(Arguments.createArray())
                    return@Thread
                }

                val bondedDevices = adapter.bondedDevices
                val resultArray: WritableArray = Arguments.createArray()
                for (device in bondedDevices) {
                    // A null name becomes an empty string, which matches no inner name, so such a
                    // device is listed with an empty name.
                    val deviceName = device.name ?: ""
                    val isInnerPrinter = INNER_PRINTER_NAMES.any {
                        deviceName.equals(it, ignoreCase = true)
                    }
                    if (isInnerPrinter) continue

                    val deviceMap = Arguments.createMap()
                    deviceMap.putString("name", deviceName)
                    deviceMap.putString("address", device.address)
                    resultArray.pushMap(deviceMap)
                }
                Log.d(TAG, "Found ${resultArray.size()} external Bluetooth printer(s)")
                promise.resolve(resultArray)
            } catch (e: Exception) {
                Log.e(TAG, "Error getting external Bluetooth printers: ${e.message}", e)
                promise.reject("ERROR", "Failed to get external Bluetooth printers: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Resolves with the first bonded device whose name matches INNER_PRINTER_NAMES ignoring case,
     * in the iteration order of the bonded set; each failure cause rejects with its own code.
     */
    @SuppressLint("MissingPermission")
    @ReactMethod
    fun findInnerPrinter(promise: Promise) {
        Thread {
            try {
                if (!hasBluetoothPermission()) {
                    promise.reject("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission is required. Please grant the permission in app settings.")
                    return@Thread
                }

                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    promise.reject("NO_BLUETOOTH", "Bluetooth not available on this device")
                    return@Thread
                }
                if (!adapter.isEnabled) {
                    promise.reject("BLUETOOTH_DISABLED", "Bluetooth is not enabled")
                    return@Thread
                }
                val bondedDevices = adapter.bondedDevices
                for (device in bondedDevices) {
                    val deviceName = device.name ?: ""
                    val isInnerPrinter = INNER_PRINTER_NAMES.any { 
                        deviceName.equals(it, ignoreCase = true) 
                    }
                    if (isInnerPrinter) {
                        val deviceMap = Arguments.createMap()
                        deviceMap.putString("name", deviceName)
                        deviceMap.putString("address", device.address)
                        Log.d(TAG, "Found InnerPrinter: $deviceName at ${device.address}")
                        promise.resolve(deviceMap)
                        return@Thread
                    }
                }
                promise.reject("NOT_FOUND", "InnerPrinter not found in paired devices")
            } catch (e: Exception) {
                Log.e(TAG, "Error finding InnerPrinter: ${e.message}", e)
                promise.reject("ERROR", "Failed to find InnerPrinter: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Lists devices accepted by isPrinterDevice; the deviceId returned here is the value
     * connectUsb expects.
     */
    @ReactMethod
    fun getUsbPrinters(promise: Promise) {
        Thread {
            try {
                val manager = getUsbManager()
                val resultArray: WritableArray = Arguments.createArray()
                val deviceList = manager.deviceList?.values ?: emptyList()
                for (device in deviceList) {
                    if (isPrinterDevice(device)) {
                        val deviceMap = Arguments.createMap()
                        deviceMap.putInt("deviceId", device.deviceId)
                        deviceMap.putString("deviceName", getUsbDeviceFriendlyName(manager, device))
                        deviceMap.putInt("vendorId", device.vendorId)
                        deviceMap.putInt("productId", device.productId)
                        resultArray.pushMap(deviceMap)
                    }
                }
                promise.resolve(resultArray)
            } catch (e: Exception) {
                Log.e(TAG, "Error getting USB printers: ${e.message}", e)
                promise.reject("ERROR", "Failed to get USB printers: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Three tests in order: a known vendor ID, any bulk OUT endpoint, or an interface of printer
     * or mass-storage class. Any one is enough, so devices that are not printers but have a bulk
     * OUT endpoint are listed as well.
     */
    private fun isPrinterDevice(device: UsbDevice): Boolean {
        if (PRINTER_VENDOR_IDS.contains(device.vendorId)) return true
        if (findBulkOutEndpoint(device) != null) return true
        return (0 until device.interfaceCount).any { i ->
            val iface = device.getInterface(i)
            iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER || iface.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
        }
    }

    /**
     * Uses deviceName unless it is empty or looks like a device path, then the product string read
     * from the device, then a vendor label. For example vendorId 0x04B8 with no readable product
     * string gives "Epson Printer", and an unknown vendor gives "USB Printer".
     */
    @SuppressLint("MissingPermission")
    private fun getUsbDeviceFriendlyName(manager: UsbManager, device: UsbDevice): String {
        val nodeName = device.deviceName
        val isPlaceholder =
            nodeName.isEmpty() ||
                nodeName.startsWith("/dev/") ||
                nodeName.contains("/bus/usb/")
        if (!isPlaceholder) {
            return nodeName
        }
        val productName = tryReadUsbProductName(manager, device)
        if (!productName.isNullOrBlank()) return productName
        val vendor = VENDOR_NAMES[device.vendorId] ?: "USB"
        return "$vendor Printer"
    }

    /**
     * Reads the product string only when permission is already held; it never requests permission.
     * It opens its own connection, which the finally block closes on every path, including the
     * early returns inside try.
     */
    @SuppressLint("MissingPermission")
    private fun tryReadUsbProductName(manager: UsbManager, device: UsbDevice): String? {
        if (!manager.hasPermission(device)) return null
        val connection = manager.openDevice(device) ?: return null
        return try {
            val desc = ByteArray(18)
            // Fewer than 18 returned bytes gives null; byte 15 is then read as the iProduct index,
            // and 0 there means no string exists.
            if (connection.controlTransfer(0x80, 0x06, 0x0100, 0, desc, desc.size, 5000) < 18) return null
            val iProduct = desc[15].toInt() and 0xFF
            if (iProduct == 0) return null
            val strBuf = ByteArray(256)
            // Requests the string at that index with language 0. Byte 0 of the reply is its total
            // length, including the 2-byte header, and the text after it is UTF-16LE; for example
            // len 10 gives 8 bytes, or 4 characters.
            if (connection.controlTransfer(0x80, 0x06, 0x0300 or iProduct, 0, strBuf, strBuf.size, 5000) < 2) return null
            val len = strBuf[0].toInt() and 0xFF
            if (len < 2) return null
            String(strBuf, 2, len - 2, Charsets.UTF_16LE).trim()
        } catch (e: Exception) {
            Log.w(TAG, "Could not read USB product name: ${e.message}")
            null
        } finally {
            connection.close()
        }
    }

    /**
     * The activity is checked on the calling thread because the permission dialog needs one. The
     * worker then resolves true early if this device is already attached, waits for permission,
     * and attaches under usbIoLock. The lock is not held during the permission wait, so prints and
     * disconnects are not held up for those up to 120 seconds.
     */
    @ReactMethod
    fun connectUsb(deviceId: Int, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "App must be in foreground to request USB permission")
            return
        }

        Thread {
            try {
                val manager = getUsbManager()
                // Only an exact deviceId match is accepted here; the vendor/product fallback
                // applies only in isAlreadyConnected and in permission polling.
                val device = manager.deviceList.values.firstOrNull { it.deviceId == deviceId }
                    ?: run {
                        promise.reject("DEVICE_NOT_FOUND", "USB device not found: $deviceId")
                        return@Thread
                    }

                synchronized(usbIoLock) {
                    if (isAlreadyConnected(manager, deviceId, device.vendorId, device.productId)) {
                        promise.resolve(true)
                        return@Thread
                    }
                }

                val granted =
                    ensureUsbPermission(activity, manager, device, deviceId)
                if (granted == null) {
                    promise.reject("PERMISSION_DENIED", "USB permission not granted. Please allow access when prompted.")
                    return@Thread
                }

                // Any IllegalStateException from attachUsbPrinter reaches the catch and rejects
                // with CONNECT_FAILED and its message.
                synchronized(usbIoLock) {
                    attachUsbPrinter(manager, granted)
                }
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "USB connect error: ${e.message}", e)
                promise.reject("CONNECT_FAILED", e.message ?: "Failed to connect USB printer", e)
            }
        }.start()
    }

    /** Must be called while holding [usbIoLock]. */
    private fun disconnectUsbSyncLocked() {
        // Close errors are logged and ignored, so the three fields are always cleared.
        try { usbConnection?.close() } catch (e: Exception) { Log.w(TAG, "USB close: ${e.message}") }
        usbConnection = null
        usbDevice = null
        usbEndpoint = null
    }

    /**
     * Caller holds usbIoLock. It is true only when the attached device has the same deviceId as
     * the device found here and both connection and endpoint are set.
     */
    private fun isAlreadyConnected(
        manager: UsbManager,
        deviceId: Int,
        vendorId: Int,
        productId: Int
    ): Boolean {
        val device = findUsbDevice(manager, deviceId, vendorId, productId) ?: return false
        return usbDevice?.deviceId == device.deviceId &&
                usbConnection != null &&
                usbEndpoint != null
    }

    /**
     * Closes any USB attachment under the lock and resolves true, even when nothing was attached;
     * Bluetooth is left alone.
     */
    @ReactMethod
    fun disconnectUsb(promise: Promise?) {
        Thread {
            try {
                synchronized(usbIoLock) {
                    disconnectUsbSyncLocked()
                }
                promise?.resolve(true)
            } catch (e: Exception) {
                promise?.reject("DISCONNECT_ERROR", "Failed to disconnect: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Caller holds usbIoLock. It returns false when nothing is attached, otherwise it sends the
     * decoded bytes in chunks of up to 8 KiB. For example 20,000 bytes sent in full go as 8192,
     * 8192 and 3616.
     */
    private fun printToUsb(base64Data: String): Boolean {
        val conn = usbConnection ?: return false
        val endpoint = usbEndpoint ?: return false
        val data = Base64.decode(base64Data, Base64.DEFAULT)
        val maxChunk = 8 * 1024
        // 20s per-transfer timeout; a failed transfer is retried up to 6 times
        // with a growing delay.
        val timeoutMs = 20000
        val maxRetries = 6
        var offset = 0
        while (offset < data.size) {
            val chunkLen = minOf(maxChunk, data.size - offset)
            // Starting at -1 makes the retry loop run at least once.
            var transferred = -1
            var retry = 0
            while (retry < maxRetries && transferred < 0) {
                transferred = conn.bulkTransfer(endpoint, data, offset, chunkLen, timeoutMs)
                if (transferred < 0) {
                    retry++
                    Log.w(TAG, "USB bulkTransfer retry $retry/$maxRetries at offset=$offset len=$chunkLen")
                    // Wait with increasing delay (20ms, 40ms, ... capped at 120ms)
                    val delayMs = (20L * retry).coerceAtMost(120)
                    try { Thread.sleep(delayMs) } catch (_: InterruptedException) {}
                }
            }
            // A return of 0 ends the retry loop, since it is not negative, but is treated as
            // failure here, so the outer loop never spins on zero-length transfers.
            if (transferred <= 0) {
                Log.e(TAG, "USB bulkTransfer failed at offset=$offset len=$chunkLen (total=${data.size}) after retries")
                return false
            }
            // The offset advances only by what was actually sent. For example 4096 of an 8192-byte
            // chunk moves the offset by 4096, skips the 2 ms pause, and the next pass sends the
            // rest.
            offset += transferred

            if (transferred >= chunkLen) {
                // Brief pause after each full chunk
                try { Thread.sleep(2) } catch (_: InterruptedException) {}
            }
        }
        // Short pause after the last chunk so the printer can drain its buffer
        try { Thread.sleep(120) } catch (_: InterruptedException) {}
        return true
    }

    /**
     * Drops any USB attachment and any existing Bluetooth socket, cancels discovery, opens a
     * socket through openBluetoothSocket, then installs it under synchronized(this). On any
     * failure the Bluetooth fields are cleared, so print then rejects with NOT_CONNECTED.
     */
    @SuppressLint("MissingPermission")
    @ReactMethod
    fun connect(address: String, promise: Promise) {
        Thread {
            try {
                if (!hasBluetoothPermission()) {
                    promise.reject("PERMISSION_DENIED", "BLUETOOTH_CONNECT permission is required. Please grant the permission in app settings.")
                    return@Thread
                }

                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    promise.reject("NO_BLUETOOTH", "Bluetooth not available")
                    return@Thread
                }
                if (!adapter.isEnabled) {
                    promise.reject("BLUETOOTH_DISABLED", "Bluetooth is not enabled")
                    return@Thread
                }

                // A malformed address makes getRemoteDevice throw, which rejects with
                // CONNECTION_FAILED.
                val device = adapter.getRemoteDevice(address)
                val deviceName = device.name ?: address
                Log.d(TAG, "Connecting to Bluetooth printer: $deviceName ($address)")

                synchronized(usbIoLock) { disconnectUsbSyncLocked() }
                disconnectBluetoothSync()
                adapter.cancelDiscovery()

                val socket = openBluetoothSocket(device)
                // A socket that a concurrent connect set meanwhile is closed before it is replaced.
                synchronized(this) {
                    disconnectBluetoothSync()
                    bluetoothSocket = socket
                    outputStream = socket.outputStream
                }
                Log.d(TAG, "Connected to Bluetooth printer: $deviceName")
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "Connection error: ${e.message}", e)
                disconnectBluetoothSync()
                promise.reject("CONNECTION_FAILED", "Failed to connect: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Tries secure SPP, then insecure SPP, then createRfcommSocket on channels 1 to 3, for at most
     * five attempts. connect blocks until each attempt succeeds or fails; every failed socket is
     * closed, the first connected socket is returned, and otherwise the last attempt's error is
     * thrown.
     */
    @SuppressLint("MissingPermission")
    private fun openBluetoothSocket(device: BluetoothDevice): BluetoothSocket {
        val attempts = listOf(
            "secure SPP" to { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            "insecure SPP" to { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
        )

        var lastError: Throwable? = null
        for ((label, create) in attempts) {
            var socket: BluetoothSocket? = null
            try {
                socket = create()
                Log.d(TAG, "Trying $label for ${device.address}")
                socket.connect()
                return socket
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "$label failed for ${device.address}: ${e.message}")
                try { socket?.close() } catch (_: Exception) {}
            }
        }

        // createRfcommSocket(int) is looked up by reflection; if the lookup fails, each channel
        // records that error and moves on.
        for (channel in 1..3) {
            var socket: BluetoothSocket? = null
            try {
                val fallback =
                    device.javaClass.getMethod(
                        "createRfcommSocket",
                        Int::class.javaPrimitiveType
                    )
                socket = fallback.invoke(device, channel) as BluetoothSocket
                Log.d(TAG, "Trying RFCOMM channel $channel for ${device.address}")
                socket.connect()
                return socket
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "RFCOMM channel $channel failed for ${device.address}: ${e.message}")
                try { socket?.close() } catch (_: Exception) {}
            }
        }

        throw lastError ?: IOException("Could not connect to Bluetooth printer")
    }

    /**
     * Closes only the Bluetooth link; a USB attachment stays in place.
     */
    @ReactMethod
    fun disconnect(promise: Promise?) {
        Thread {
            try {
                disconnectBluetoothSync()
                Log.d(TAG, "Disconnected from Bluetooth printer")
                promise?.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "Disconnect error: ${e.message}", e)
                promise?.reject("DISCONNECT_ERROR", "Failed to disconnect: ${e.message}", e)
            }
        }.start()
    }

    /**
     * Closes the stream before the socket, logs close errors, and clears both fields in every
     * case. It takes no lock itself; connect calls it inside synchronized(this).
     */
    private fun disconnectBluetoothSync() {
        try { outputStream?.close() } catch (e: Exception) { Log.w(TAG, "Bluetooth output stream close: ${e.message}") }
        try { bluetoothSocket?.close() } catch (e: Exception) { Log.w(TAG, "Bluetooth socket close: ${e.message}") }
        outputStream = null
        bluetoothSocket = null
    }

    /**
     * Runs on the calling thread without a lock. Bluetooth counts only if the socket reports
     * connected, USB counts when connection and device are set, and either one is enough.
     */
    @ReactMethod
    fun isConnected(promise: Promise) {
        try {
            val btConnected = bluetoothSocket?.isConnected == true
            val usbConnected = usbConnection != null && usbDevice != null
            promise.resolve(btConnected || usbConnected)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * USB is tried first under usbIoLock, so prints wait for any attach or disconnect and USB
     * prints run one at a time. A failed USB transfer rejects with PRINT_ERROR without falling
     * back to Bluetooth. Invalid base64 throws and also rejects with PRINT_ERROR.
     */
    @ReactMethod
    fun print(base64Data: String, promise: Promise) {
        Thread {
            try {
                synchronized(usbIoLock) {
                    if (usbConnection != null && usbEndpoint != null) {
                        if (printToUsb(base64Data)) {
                            // The data is decoded a second time here only to log its size.
                            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                            Log.d(TAG, "Printed ${bytes.size} bytes to USB")
                            promise.resolve(true)
                        } else {
                            promise.reject("PRINT_ERROR", "USB bulk transfer failed")
                        }
                        return@Thread
                    }
                }

                // The fields are copied into locals so a concurrent disconnect that clears them
                // cannot cause a null dereference; the write then fails with an exception instead.
                val socket = bluetoothSocket
                val output = outputStream
                if (socket == null || output == null || !socket.isConnected) {
                    promise.reject("NOT_CONNECTED", "Not connected to printer")
                    return@Thread
                }

                val data = Base64.decode(base64Data, Base64.DEFAULT)
                output.write(data)
                output.flush()
                promise.resolve(true)
            } catch (e: Exception) {
                Log.e(TAG, "Print error: ${e.message}", e)
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }.start()
    }
}
