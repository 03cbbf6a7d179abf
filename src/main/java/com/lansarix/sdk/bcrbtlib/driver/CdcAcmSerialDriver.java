/*
 * Drives a USB CDC ACM serial device through its single port. open takes the first
 * communications-class interface and the first data-class interface, claims both and picks the
 * data interface's bulk IN and OUT endpoints. read and write move bytes over those endpoints,
 * while setParameters sends class requests to the control interface. The port must be opened
 * before read, write or setParameters is used, and close releases what open claimed.
 */
package com.lansarix.sdk.bcrbtlib.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB CDC ACM (communications device class, abstract control model): a control interface and a
 * data interface with a bulk endpoint each way.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

  /**
   * bmRequestType: class request, host-to-device direction (zero bit), recipient interface (0x01).
   */
  private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01; // host to interface
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;

  private final UsbDevice mDevice;
  private final UsbSerialPort mPort;

  public CdcAcmSerialDriver(UsbDevice device) {
    mDevice = device;
    mPort = new CdcAcmSerialPort();
  }

  /**
   * The readers listed in res/xml/device_filter: vendor id to product ids.
   */
  public static Map<Integer, int[]> getSupportedDevices() {
    // One vendor id mapped to two product ids; ProbeTable turns each pair into a key such as
    // "1155:22336".
    Map<Integer, int[]> devices = new HashMap<Integer, int[]>();
    devices.put(1155, new int[] { 22336, 22352 });
    return devices;
  }

  @Override
  public UsbDevice getDevice() {
    return mDevice;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return Collections.singletonList(mPort);
  }

  class CdcAcmSerialPort implements UsbSerialPort {

    private UsbDeviceConnection mConnection;
    private UsbInterface mControlInterface;
    private UsbInterface mDataInterface;
    private UsbEndpoint mReadEndpoint;
    private UsbEndpoint mWriteEndpoint;

    @Override
    public UsbSerialDriver getDriver() {
      return CdcAcmSerialDriver.this;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      // A second open on the same port is refused rather than claiming the interfaces twice.
      if (mConnection != null) {
        throw new IOException("Already open");
      }
      for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
        UsbInterface usbInterface = mDevice.getInterface(i);
        // Only the first interface of each class is kept; later interfaces of the same class are
        // ignored.
        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) {
          mControlInterface = usbInterface;
        } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && mDataInterface == null) {
          mDataInterface = usbInterface;
        }
      }
      if (mControlInterface == null || mDataInterface == null) {
        throw new IOException("No CDC ACM interfaces");
      }
      // force true lets the claim detach any kernel driver already bound to the interface.
      if (!connection.claimInterface(mControlInterface, true) || !connection.claimInterface(mDataInterface, true)) {
        throw new IOException("Could not claim the CDC ACM interfaces");
      }
      for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
        UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
        // Only bulk endpoints carry the serial data; if several share a direction, the last one
        // listed wins.
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
          continue;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
          mReadEndpoint = endpoint;
        } else {
          mWriteEndpoint = endpoint;
        }
      }
      if (mReadEndpoint == null || mWriteEndpoint == null) {
        throw new IOException("No bulk endpoints");
      }
      // Set only after every check has passed, so read and write still refuse a port whose open
      // threw.
      mConnection = connection;
    }

    @Override
    public void close() throws IOException {
      if (mConnection == null) {
        throw new IOException("Already closed");
      }
      // Releases the data interface, then the control interface, then closes the connection;
      // clearing mConnection lets the port be opened again.
      mConnection.releaseInterface(mDataInterface);
      mConnection.releaseInterface(mControlInterface);
      mConnection.close();
      mConnection = null;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
      if (mConnection == null) {
        throw new IOException("Port not open");
      }
      // bulkTransfer returns a negative count on error or timeout; clamping to zero makes both
      // look like no data, which the read loop in SerialInputOutputManager treats as an empty
      // poll.
      int count = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
      return Math.max(count, 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
      if (mConnection == null) {
        throw new IOException("Port not open");
      }
      int offset = 0;
      while (offset < src.length) {
        // Chunks are capped at the endpoint's packet size: 150 bytes over a 64-byte endpoint go as
        // 64, 64 and 22, each step advancing by what the transfer reports.
        int length = Math.min(src.length - offset, mWriteEndpoint.getMaxPacketSize());
        int count = mConnection.bulkTransfer(mWriteEndpoint, src, offset, length, timeoutMillis);
        // Zero or less means nothing moved; throwing keeps the loop from retrying the same offset
        // forever.
        if (count <= 0) {
          throw new IOException("Error writing " + length + " bytes at offset " + offset);
        }
        offset += count;
      }
      return offset;
    }

    /**
     * Sends SET_LINE_CODING (baud rate, stop bits, parity, data bits) and raises DTR and RTS.
     */
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
      // CDC bCharFormat: 1 stop bit is sent as 0, 2 stop bits as 2, and any other value as 1,
      // which the standard reads as 1.5 stop bits.
      byte stopBitsByte = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
      // Seven-byte line coding with the baud rate little-endian first: 115200 (0x0001C200) goes
      // out as 00 C2 01 00, followed by stop bits, parity and data bits.
      byte[] lineCoding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
          stopBitsByte, (byte) parity, (byte) dataBits };
      // wIndex of a class request is the number of the interface it is addressed to.
      int index = mControlInterface.getId();
      // wValue 0x03 sets bit 0 (DTR) and bit 1 (RTS); each request waits up to 5000 ms, and the
      // second is sent only if the first succeeded.
      if (mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, 5000) < 0
          || mConnection.controlTransfer(USB_RT_ACM, SET_CONTROL_LINE_STATE, 0x03, index, null, 0, 5000) < 0) {
        throw new IOException("Could not set the line parameters");
      }
    }

    /**
     * CDC ACM has no request to empty the device's buffers: nothing is purged.
     */
    @Override
    public boolean purgeHwBuffers(boolean flushReadBuffers, boolean flushWriteBuffers) throws IOException {
      // Returning false tells the caller that no buffer was purged.
      return false;
    }
  }
}
