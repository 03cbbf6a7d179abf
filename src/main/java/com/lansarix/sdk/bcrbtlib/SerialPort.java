/*
 * Gives byte-stream access to a serial device opened through BCRBT_API. Open gets an int
 * descriptor from the native open, copies it into a FileDescriptor and wraps that in an input and
 * an output stream. Read first waits on the descriptor with Select, while Write goes straight to
 * the output stream. Open sets the API instance, descriptor and streams, so it must succeed before
 * Read or Close, which dereference bcrbtApi.
 */
package com.lansarix.sdk.bcrbtlib;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {

	private static final String TAG = "SerialPort";

	private int mJniFd;
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	private BCRBT_API bcrbtApi;

	SerialPort() {
		bcrbtApi = null;
	}

	public int Open(File device, int baudrate, int flags) {
		try {
		// Reopening closes the previous port first, so an instance holds one descriptor at a time.
		if (bcrbtApi != null) {
			Close();
		}
			bcrbtApi = new BCRBT_API();

			mJniFd = bcrbtApi.OpenSerial(device, baudrate, flags);
			if (mJniFd == -1) {
				Log.e(TAG, "native open returns null");
				throw new IOException();
			}
			// Create a corresponding file descriptor
			mFd = new java.io.FileDescriptor();

			// Both streams are built on this one descriptor, so reads and writes go to the same
			// device.
			bcrbtApi.SetfdValOfFileDescriptor(mFd, mJniFd);

			mFileInputStream = new FileInputStream(mFd);
			mFileOutputStream = new FileOutputStream(mFd);

			return (0);

		} catch (Exception ex) {
			ex.printStackTrace();
			return (-1);
		}
	}
	
	public int Open(File device, int baudrate, int flags, int parity) {
		try {
		if (bcrbtApi != null) {
			Close();
		}
			bcrbtApi = new BCRBT_API();

			// databits, stopbits and hw_control are passed as fixed values; only parity comes from
			// the caller.
			mJniFd = bcrbtApi.OpenSerial(device, baudrate, flags, 1, parity, 5, 1);
			if (mJniFd == -1) {
				Log.e(TAG, "native open returns null");
				throw new IOException();
			}
			// Create a corresponding file descriptor
			mFd = new java.io.FileDescriptor();

			bcrbtApi.SetfdValOfFileDescriptor(mFd, mJniFd);

			mFileInputStream = new FileInputStream(mFd);
			mFileOutputStream = new FileOutputStream(mFd);

			return (0);

		} catch (Exception ex) {
			ex.printStackTrace();
			return (-1);
		}
	}

	/**
	 * The streams are dropped without closing them, so the descriptor is released only by the
	 * native CloseSerial call.
	 */
	public void Close() {

		mFileInputStream = null;
		mFileOutputStream = null;

		bcrbtApi.CloseSerial(mJniFd);
		mJniFd = -1;
	}

	public int Read(byte[] buffer, int offset, int size) {
		int nread = bcrbtApi.Select(mJniFd, 2000);

		// Zero or a negative result from Select is returned as is, without reading.
		if (nread <= 0) {
			Log.e(TAG, "Read Select error!");
		} else {
			if (mFileInputStream != null) {
				try {
					/* Read from serial port */
					nread = mFileInputStream.read(buffer, offset, size);
				} catch (IOException e) {
					e.printStackTrace();
					nread = -1;
				}
			}
		}
		return (nread);
	}

	public int Read(byte[] buffer) {
		int nread = bcrbtApi.Select(mJniFd, 2000);

		if (nread <= 0) {
			Log.e(TAG, "Read Select error!");
		} else {
			if (mFileInputStream != null) {
				try {
					/* Read from serial port */
					nread = mFileInputStream.read(buffer);
				} catch (IOException e) {
					e.printStackTrace();
					nread = -1;
				}
			}
		}
		return (nread);
	}

	public void Write(byte[] buffer, int offset, int size) {

		try {
			// Before Open, or after Close, the stream is null and the bytes are silently dropped.
			if (mFileOutputStream != null)
				/* Write to serial port */
				mFileOutputStream.write(buffer, offset, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Write(byte[] buffer) {

		try {
			if (mFileOutputStream != null)
				/* Write to serial port */
				mFileOutputStream.write(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Write(int data) {

		try {
			if (mFileOutputStream != null)
				/* Write to serial port */
				mFileOutputStream.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
