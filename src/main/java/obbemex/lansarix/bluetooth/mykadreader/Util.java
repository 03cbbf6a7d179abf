package obbemex.lansarix.bluetooth.mykadreader;

import java.math.BigInteger;

public class Util {

    /**
     * The first size bytes as uppercase hex, two digits a byte: bytes 01 23 45 give "012345".
     */
    public static String toHex(byte bytes[], int size) {
        if (size <= 0)
            return "";
        byte[] temp = new byte[size];
        System.arraycopy(bytes, 0, temp, 0, size);
        return String.format("%0" + (size << 1) + "X", new BigInteger(1, temp));
    }
}
