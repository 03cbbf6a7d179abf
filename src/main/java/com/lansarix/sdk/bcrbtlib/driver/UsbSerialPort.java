package com.lansarix.sdk.bcrbtlib.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a {@link UsbSerialDriver}.
 */
public interface UsbSerialPort {

  public UsbSerialDriver getDriver();

  public void open(UsbDeviceConnection connection) throws IOException;

  public void close() throws IOException;

  /**
   * @return the number of bytes read, 0 when nothing came within timeoutMillis
   */
  public int read(byte[] dest, int timeoutMillis) throws IOException;

  /**
   * @return the number of bytes written
   */
  public int write(byte[] src, int timeoutMillis) throws IOException;

  public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  public boolean purgeHwBuffers(boolean flushReadBuffers, boolean flushWriteBuffers) throws IOException;
}
