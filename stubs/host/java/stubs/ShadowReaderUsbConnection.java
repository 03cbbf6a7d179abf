/*
 * Stand-in plumbing for the simulated reader (BcrReader) on USB: Robolectric's connection shadow
 * delivers no bulk IN data, so this one hands bulk OUT transfers to the reader and serves bulk IN
 * transfers from its answers.
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {

    /** The reader plugged in now; each connection keeps the one it claimed. */
    static volatile BcrReader reader;
    private BcrReader device;
    private byte[] rest = new byte[0];

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        device = reader;
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            device.usbAnswers.addAll(device.receive(buffer, offset, length));
            return length;
        }
        try {
            if (rest.length == 0) {
                byte[] next = device.usbAnswers.poll(timeout, TimeUnit.MILLISECONDS);
                if (next == null) {
                    return 0;
                }
                rest = next;
            }
        } catch (InterruptedException e) {
            return -1;
        }
        int count = Math.min(Math.min(length, endpoint.getMaxPacketSize()), rest.length);
        System.arraycopy(rest, 0, buffer, offset, count);
        rest = java.util.Arrays.copyOfRange(rest, count, rest.length);
        return count;
    }
}
