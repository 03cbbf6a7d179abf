/*
 * Wraps a native serial and framing library for code in this package. The OpenSerial overloads
 * pass the device's absolute path to a native open and turn a result of -1 into an IOException;
 * otherwise they return the int descriptor, which CloseSerial, Select and SetfdValOfFileDescriptor
 * then act on. Each remaining public method forwards its arguments to one private native method
 * and returns its result, leaving buffer sizing to the caller.
 */
package com.lansarix.sdk.bcrbtlib;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class BCRBT_API {
    
	/**
	 * Package-private, so only classes in this package, such as SerialPort, can create an
	 * instance.
	 */
	BCRBT_API() {

	}

	/**
	 * SerialPort calls this after OpenSerial to put the native int descriptor into an empty
	 * FileDescriptor, which its input and output streams then share.
	 */
	public void SetfdValOfFileDescriptor(FileDescriptor object,
			int i) {
		JNISetfdValOfFileDescriptor(object,
				i);
	}

	/**
	 * SerialPort waits through this for up to 2000 ms before each read and treats a result of zero
	 * or less as nothing to read.
	 */
	public int Select(int fd, int waittimeMS) {
		return JNISelect(fd, waittimeMS);
	}

	public int OpenSerial(File path, int baudrate,
			int flags) throws SecurityException, IOException {

		/* Open the serial port */
		int rc = JNISerialPortOpen(path.getAbsolutePath(), baudrate, flags);
		// Only -1 counts as failure here; any other value, including other negatives, is returned
		// to the caller as the descriptor.
		if (rc == -1) {
			/* Throw an exception */
			Log.e("", "native open serial returns null");
			throw new IOException();
		}
		return rc;
	}

	public int OpenSerial(File path, int baudrate,
			int flags,int i) throws SecurityException, IOException {

		/* Open the serial port */
		int rc = JNISerialPortOpen(path.getAbsolutePath(), baudrate, flags);
		if (rc == -1) {
			/* Throw an exception */
			Log.e("", "native open serial returns null");
			throw new IOException();
		}
		return rc;
	}

	/**
	 * Unlike the other overloads, this one also passes databits, parity, stopbits and hw_control
	 * to the native configuring open.
	 */
	public int OpenSerial(File path, int baudrate,
			int flags, int databits, int parity, int stopbits, int hw_control) throws SecurityException,
			IOException {

		/* Open the serial port */
		int rc = JNISerialPortOpen_cfg(path.getAbsolutePath(), baudrate, flags,databits,parity,stopbits,hw_control);
		if (rc == -1) {
			/* Throw an exception */
			Log.e("", "native open serial returns null");
			throw new IOException();
		}
		return rc;
	}

	public void CloseSerial(int fd) {
		JNISerialPortClose(fd);
	}

	private native int JNISerialPortOpen(String path, int baudrate,
			int flags);

	private native int JNISerialPortOpen_cfg(String path, int baudrate,
			int flags,int databits,int parity,int stopbits,int hw_control);

	private native int JNIBCRBTOPEN(String path, int fUnwantedTimeout);

	private native void JNISerialPortClose(int fd);

	private native int JNISelect(int fd, int waittimeMS);

	private native void JNISetfdValOfFileDescriptor(
			java.io.FileDescriptor fdObj, int fdVal);

	/**
	 * Caller-supplied arrays such as frameBuff reach native code by reference, so the native side
	 * can write into them; the caller must size them.
	 */
	public int generateBCRBTFrame(int operation, int prefix, byte[] buff, int buffinSize, byte[]frameBuff){
		return JNIBCRBTGENERATEFRAME(operation, prefix, buff, buffinSize,frameBuff);
	}
	public  void generateBCRBTSwitchFrame(int option, byte[]frameBuff){
		JNIBCRBTSWITCH(option, frameBuff);
	}
	public  int generateBCRBTExportImageFrame( byte[]frameBuff,int buffinSize){
		return JNIBCRBTEXPORTIMAGEFRAME(frameBuff, buffinSize);
	}
	public  void setCardReaderSlot(int i){
		 JNIBCRBTSETSMARTCARDSLOT(i);
	}
	public  int BCRBTCheckResp(byte[] respHeader, int bytesRead, byte HexValueOfOP1, byte HexValueOfOP2, byte HexValueIndexOfOP1, byte HexValueIndexOfOP2, byte[] extBuffer){
		return JNIBCRBTCHECKRESP( respHeader,bytesRead,HexValueOfOP1,HexValueOfOP2, HexValueIndexOfOP1, HexValueIndexOfOP2, extBuffer);
	}
	public  int BCRBTAssignChallResp( byte[] extBuffer, int challRespLen, byte[] challResp){
		return JNIBCRBTASSIGNCHALLRESP(extBuffer,challRespLen,challResp);
	}
	public  int BCRBTAssignResp( byte[] outBuff,int readLen){
		return JNIBCRBTASSIGNMARESP(outBuff, readLen);
	}
	public int BCRBT_NTOSM(byte []message,int messageLength,byte []smmessage){
		return JNIBCRBTNTOSM(message, messageLength, smmessage);
	}
	public int BCRBT_SMTON(byte []message,int messageLength,byte []smmessage){
		return JNIBCRBTSMTON(message, messageLength, smmessage);
	}

	private native int JNIBCRBTGENERATEFRAME(int operation, int prefix, byte[] buff, int buffSize, byte[] frameBuff);
	private native int JNIBCRBTNTOSM(byte []message,int messageLength,byte []smmessage);
	private native int JNIBCRBTSMTON(byte []message,int messageLength,byte []smmessage);
	private native int JNIBCRBTCHECKRESP(byte[] respHeader,int bytesRead,byte HexValueOfOP1,byte HexValueOfOP2,byte HexValueIndexOfOP1,byte HexValueIndexOfOP2,byte[] extBuffer);
	private native void JNIBCRBTSWITCH(int i, byte[] outBuffer);
	private native int JNIBCRBTEXPORTIMAGEFRAME( byte[] extBuffer, int i);
	private native void JNIBCRBTSETSMARTCARDSLOT(int i);
	private native int JNIBCRBTASSIGNCHALLRESP( byte[] respHeader, int bytesRead, byte[] extBuffer);
	private native int JNIBCRBTASSIGNMARESP( byte[] respHeader, int bytesRead);

	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
		// fails to initialise.
		System.loadLibrary("lansarix_bt_api");
	}

}
