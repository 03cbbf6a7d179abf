/*
 * Stand-in plumbing for the simulated reader (BcrReader) on BLE: Robolectric's GATT shadow keeps
 * writes to itself, so this one hands each write on the reader's TX characteristic to the reader
 * and notifies its answers on the RX characteristic, 20 bytes at a time.
 */
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(BluetoothGatt.class)
public class ShadowReaderGatt extends ShadowBluetoothGatt {

    /** The reader at the other end of this link, and its services in the order it declares them. */
    BcrReader reader;
    final List<BluetoothGattService> services = new ArrayList<>();

    @RealObject
    private BluetoothGatt realGatt;

    /** Robolectric keeps discoverable services in a hash set; a device gives them in its own order. */
    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        List<BluetoothGattService> discovered = super.getServices();
        return reader == null || discovered.isEmpty() ? discovered : new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        if (!written || reader == null || !BcrReader.TX.equals(characteristic.getUuid())) {
            return written;
        }
        byte[] value = characteristic.getValue();
        BluetoothGattCharacteristic rx = realGatt.getService(BcrReader.SERVICE).getCharacteristic(BcrReader.RX);
        for (byte[] answer : reader.receive(value, 0, value.length)) {
            for (int at = 0; at < answer.length; at += 20) {
                rx.setValue(Arrays.copyOfRange(answer, at, Math.min(at + 20, answer.length)));
                getGattCallback().onCharacteristicChanged(realGatt, rx);
            }
        }
        return true;
    }
}
