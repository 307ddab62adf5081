/*
 * Stand-in for the usb-serial-for-android library (see UsbSerialProber): the driver of FTDI's
 * single-port FT232R chip, talking to it only through UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Gives a single port on interface 0; the library's FtdiSerialDriver also drives FTDI's multi-port
 * chips, with one port per interface.
 */
class FtdiSerialDriver implements UsbSerialDriver {
    private final List<UsbSerialPort> ports;

    FtdiSerialDriver(UsbDevice device) {
        ports = Collections.singletonList(new FtdiSerialPort(device));
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private static final class FtdiSerialPort implements UsbSerialPort {
        private static final int VENDOR_OUT_REQUEST_TYPE = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        private static final int SET_BAUD_RATE_REQUEST = 3;
        private static final int SET_DATA_REQUEST = 4;
        private static final int CONTROL_TIMEOUT_MS = 5000;
        /** The chip's base clock for the baud rate divisor, in eighths. */
        private static final int CLOCK_EIGHTHS = 24_000_000;
        /** How the chip encodes the eighths of a divisor (0, 1/8, 1/4, 3/8, 1/2, 5/8, 3/4, 7/8). */
        private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};
        /** Each packet from the chip starts with two modem status bytes. */
        private static final int STATUS_LENGTH = 2;

        private final UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        FtdiSerialPort(UsbDevice device) {
            this.device = device;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim the serial interface");
            }
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
                else writeEndpoint = endpoint;
            }
            if (readEndpoint == null || writeEndpoint == null) {
                connection.releaseInterface(usbInterface);
                throw new IOException("No bulk IN and OUT endpoints");
            }
            // One request serves every read, so nothing the device sends between reads is lost.
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            int eighths = (CLOCK_EIGHTHS + baudRate / 2) / baudRate;
            int divisor = (eighths >> 3) | (FRACTION_CODES[eighths & 7] << 14);
            control(SET_BAUD_RATE_REQUEST, divisor & 0xFFFF, divisor >> 16);
            int stopBitsCode = stopBits == 2 ? 2 : 0;
            control(SET_DATA_REQUEST, dataBits | (parity << 8) | (stopBitsCode << 11), 0);
        }

        private void control(int request, int value, int index) throws IOException {
            if (connection.controlTransfer(VENDOR_OUT_REQUEST_TYPE, request, value, index, null, 0, CONTROL_TIMEOUT_MS) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            int offset = 0;
            while (offset < src.length) {
                // Sends the remainder in one transfer, whereas the library splits each write into
                // pieces no larger than its write buffer.
                int written = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
                if (written < 0) throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                offset += written;
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            // Reads at most one packet and drops only its first two status bytes, whereas the
            // library's FTDI read strips the status pair from every packet of a longer read.
            ByteBuffer packet = ByteBuffer.allocate(Math.min(dest.length + STATUS_LENGTH, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(packet)) throw new IOException("Read failed");
            try {
                if (connection.requestWait(timeout) != readRequest) throw new IOException("Read failed");
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            int length = packet.position() - STATUS_LENGTH;
            if (length <= 0) return 0;
            System.arraycopy(packet.array(), STATUS_LENGTH, dest, 0, length);
            return length;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) return;
            readRequest.close();
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
