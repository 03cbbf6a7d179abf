/*
 * Polls a UsbSerialPort on whichever thread runs it, passing each non-empty read to the listener
 * until stop is called or a read throws; an exception ends the loop and is reported once through
 * onRunError.
 */
package com.lansarix.sdk.bcrbtlib.util;

import com.lansarix.sdk.bcrbtlib.driver.UsbSerialPort;

/**
 * Reads a serial port on its own thread until stopped, handing each read to the listener.
 */
public class SerialInputOutputManager implements Runnable {

  private static final int READ_WAIT_MILLIS = 100;

  private final UsbSerialPort mPort;
  private final Listener mListener;
  /**
   * Volatile so that a stop from another thread is seen; once false, a later run returns at once.
   */
  private volatile boolean mRunning = true;

  public interface Listener {
    public void onNewData(byte[] data);

    public void onRunError(Exception e);
  }

  public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
    mPort = port;
    mListener = listener;
  }

  public void stop() {
    mRunning = false;
  }

  @Override
  public void run() {
    byte[] buffer = new byte[4096];
    try {
      while (mRunning) {
        int len = mPort.read(buffer, READ_WAIT_MILLIS);
        // Data read after stop is dropped; stop takes effect within about one 100 ms read.
        if (len > 0 && mRunning) {
          // The buffer is reused by the next read, so the listener gets its own copy of exactly
          // len bytes.
          byte[] data = new byte[len];
          System.arraycopy(buffer, 0, data, 0, len);
          mListener.onNewData(data);
        }
      }
    } catch (Exception e) {
      mRunning = false;
      mListener.onRunError(e);
    }
  }
}
