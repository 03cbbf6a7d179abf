/*
 * Stand-in plumbing for the simulated reader (BcrReader) on classic Bluetooth: gives the insecure
 * RFCOMM socket that BCRBTLib opens (Robolectric only shadows the secure one), a new one each call
 * as a device does, and links it to the reader.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {

    static volatile BcrReader reader;

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (reader != null && BcrReader.CLASSIC_ADDRESS.equals(realDevice.getAddress())) {
            reader.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        }
        return socket;
    }
}
