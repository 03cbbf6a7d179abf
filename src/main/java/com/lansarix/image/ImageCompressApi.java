/*
 * Exposes two native image routines through public methods that pass their arguments straight to
 * private native methods and return the native int unchanged; the shared library loads when the
 * class initialises.
 */
package com.lansarix.image;

public class ImageCompressApi {
	public ImageCompressApi() {
	}

	public int getRawImageSize(byte[] buff, int buffSize) {
		return JNIGETRAWIMAGESIZE(buff, buffSize);
	}

	public int getUncompressImage(byte[] buff, int buffSize, byte[] data, int dataSize) {
		return JNIGETUNCOMPRESSIMAGE(buff, buffSize, data, dataSize);
	}

	private native int JNIGETUNCOMPRESSIMAGE(byte[] buff, int buffSize, byte[] data, int dataSize);

	private native int JNIGETRAWIMAGESIZE(byte[] buff, int buffSize);

	static {
		System.loadLibrary("imageapi"); // lib begin with "lib"
	}
}
