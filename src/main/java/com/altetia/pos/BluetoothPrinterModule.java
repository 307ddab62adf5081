/*
 * Exposes a Bluetooth serial printer to JavaScript through promise-based methods: connect, write,
 * disconnect and isConnected. connect and write run their blocking work on a new thread each call,
 * while disconnect and isConnected run on the calling bridge thread. All four share the socket and
 * stream fields, so write and isConnected only succeed after a connect has filled both. Every
 * failure path rejects with a fixed error code and a message, using a default text when the
 * exception has none.
 */
package com.altetia.pos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds at most one socket and stream per module instance; each connect call closes and replaces
 * both fields.
 */
public final class BluetoothPrinterModule extends ReactContextBaseJavaModule {
   /**
    * Set during connect, before the connection attempt, so a failed attempt can still be closed by
    * the fallback or by the next connect.
    */
   private BluetoothSocket bluetoothSocket;
   /**
    * Stays null until a socket has connected, and write checks it alongside the socket.
    */
   private OutputStream outputStream;
   private final String TAG = "BluetoothPrinter";

   public BluetoothPrinterModule(ReactApplicationContext reactContext) {
      super(reactContext);
   }

   @Override
   public String getName() {
      return "BluetoothPrinterModule";
   }

   @ReactMethod
   public final void connect(String address, Promise promise) {
      // Bluetooth connect blocks until it succeeds or times out, so it runs off the bridge thread
      // and settles the promise from there.
      new Thread(() -> connectBlocking(promise, address, this)).start();
   }

   // Tries an insecure RFCOMM (SPP) connection first, then falls back to a secure one.
   private static final void connectBlocking(Promise promise, String address, BluetoothPrinterModule module) {
      try {
         BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
         // A device with no Bluetooth hardware has a null default adapter and gets the same
         // rejection as a switched-off one.
         if (adapter == null || !adapter.isEnabled()) {
            promise.reject("BLUETOOTH_DISABLED", "Bluetooth is not enabled");
            return;
         }

         // An address that is not a valid Bluetooth hardware address makes this throw, which
         // reaches the outer catch and rejects with CONNECTION_ERROR.
         BluetoothDevice device = adapter.getRemoteDevice(address);
         UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
         // A connection left open by an earlier connect is closed before it is replaced.
         closeQuietly(module.outputStream);
         closeQuietly(module.bluetoothSocket);

         try {
            // Stored in the field before connecting, so the catch below can close this half-open
            // socket before the secure attempt replaces it.
            module.bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
            BluetoothSocket socket = module.bluetoothSocket;
            if (socket != null) {
               socket.connect();
            }
            module.outputStream = socket != null ? socket.getOutputStream() : null;
            Log.d(module.TAG, "Connected successfully");
            promise.resolve(true);
         } catch (Exception e1) {
            try {
               // Releases the failed insecure socket so the secure attempt starts from a fresh
               // socket.
               closeQuietly(module.bluetoothSocket);
               module.bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid);
               BluetoothSocket secureSocket = module.bluetoothSocket;
               if (secureSocket != null) {
                  secureSocket.connect();
               }
               module.outputStream = secureSocket != null ? secureSocket.getOutputStream() : null;
               Log.d(module.TAG, "Connected successfully (secure)");
               promise.resolve(true);
            } catch (Exception e2) {
               Log.e(module.TAG, "Connection failed: " + e2.getMessage());
               // Exceptions may carry a null message, so a fixed text stands in to keep the
               // rejection message non-null.
               String message = e2.getMessage();
               if (message == null) {
                  message = "Connection failed";
               }

               promise.reject("CONNECTION_FAILED", message, e2);
            }
         }
      } catch (Exception e) {
         Log.e(module.TAG, "Error: " + e.getMessage(), e);
         String message = e.getMessage();
         if (message == null) {
            message = "Unknown error";
         }

         promise.reject("CONNECTION_ERROR", message, e);
      }

   }

   private static final void closeQuietly(Closeable closeable) {
      try {
         if (closeable != null) {
            closeable.close();
         }
      } catch (IOException ignored) {
      }
   }

   @ReactMethod
   public final void write(String data, Promise promise) {
      // Like connect, the stream write can block, so it runs on its own thread.
      new Thread(() -> writeBlocking(this, promise, data)).start();
   }

   private static final void writeBlocking(BluetoothPrinterModule module, Promise promise, String data) {
      try {
         BluetoothSocket socket = module.bluetoothSocket;
         // Both fields must be set and the socket still connected, otherwise the call falls
         // through to the NOT_CONNECTED rejection.
         if (socket != null && module.outputStream != null) {
            if (socket.isConnected()) {
               // The string is sent as UTF-8 with no other conversion, so for example "é" becomes
               // 2 bytes and "AB" becomes 2 bytes.
               byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
               OutputStream stream = module.outputStream;
               stream.write(bytes);
               // Flushing pushes out any buffered bytes before the promise resolves.
               stream.flush();
               Log.d(module.TAG, "Sent " + bytes.length + " bytes");
               promise.resolve(true);
               return;
            }
         }

         promise.reject("NOT_CONNECTED", "Not connected to printer");
      } catch (Exception e) {
         Log.e(module.TAG, "Write error: " + e.getMessage(), e);
         String message = e.getMessage();
         if (message == null) {
            message = "Write failed";
         }

         promise.reject("WRITE_ERROR", message, e);
      }

   }

   @ReactMethod
   public final void disconnect(Promise promise) {
      try {
         if (this.outputStream != null) {
            this.outputStream.close();
         }

         if (this.bluetoothSocket != null) {
            this.bluetoothSocket.close();
         }

         // Fields are cleared only after both closes succeed, so the next isConnected reports
         // false.
         this.outputStream = null;
         this.bluetoothSocket = null;
         promise.resolve(true);
      } catch (Exception e) {
         // The fields are cleared even when a close throws, so the module is left disconnected
         // either way.
         this.outputStream = null;
         this.bluetoothSocket = null;
         String message = e.getMessage();
         if (message == null) {
            message = "Disconnect failed";
         }

         promise.reject("DISCONNECT_ERROR", message, e);
      }
   }

   @ReactMethod
   public final void isConnected(Promise promise) {
      BluetoothSocket socket = this.bluetoothSocket;
      // All three checks must hold, so a socket that dropped after connecting reports false even
      // though the fields are still set.
      promise.resolve(socket != null && socket.isConnected() && this.outputStream != null);
   }
}
