package com.lansarix.sdk.bcrbtlib;

/**
 * Wraps raw 8-bit grey pixels, row by row from the top, in a BMP file: the image is taken as square
 * when its size allows, else as rows of its square root's width.
 */
public class AndroidBmpUtil {

    public byte[] getBmpImage(byte[] pixels) {
        int width = (int) Math.sqrt(pixels.length);
        int height = pixels.length / width;
        int stride = (width + 3) & ~3;
        int offset = 14 + 40 + 256 * 4;
        byte[] bmp = new byte[offset + stride * height];

        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, offset);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 8;
        putInt(bmp, 34, stride * height);
        putInt(bmp, 46, 256);
        for (int i = 0; i < 256; i++) {
            bmp[54 + i * 4] = bmp[55 + i * 4] = bmp[56 + i * 4] = (byte) i;
        }
        // BMP rows run from the bottom up
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, bmp, offset + (height - 1 - y) * stride, width);
        }
        return bmp;
    }

    private static void putInt(byte[] buff, int at, int value) {
        for (int i = 0; i < 4; i++) {
            buff[at + i] = (byte) (value >> (8 * i));
        }
    }
}
