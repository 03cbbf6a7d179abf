/*
 * Keeps one GATT connection to a BLE device and reports each step by broadcast. A client binds,
 * gets the service from LocalBinder, calls initialize with the BluetoothManager and then connect
 * with an address. The callback object sends ACTION_GATT_CONNECTED, starts service discovery and
 * sends ACTION_GATT_SERVICES_DISCOVERED when discovery succeeds. Each notified characteristic
 * value is appended to a shared byte buffer that get_rx_buffer drains, with one
 * ACTION_DATA_AVAILABLE broadcast per notification.
 */
package com.lansarix.sdk.bcrbtlib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Holds the GATT link to a BLE reader: connects, discovers its services, broadcasts each step and
 * keeps what the reader notifies until BCRBTLib takes it with get_rx_buffer.
 */
public class BluetoothLeService extends Service {

    /**
     * Receivers match these actions by their exact strings, so changing one breaks every intent
     * filter built from it.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Written on the GATT callback thread and drained from the caller's thread; both sides lock on
     * the stream itself.
     */
    private final ByteArrayOutputStream mRxBuffer = new ByteArrayOutputStream();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Compared with the requested address so that a live GATT object is reused for the same device
     * instead of being replaced.
     */
    private String mBluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked: any report of STATE_CONNECTED broadcasts and
            // starts discovery at once, and the discovered broadcast comes later from
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so a listener waiting for
            // ACTION_GATT_SERVICES_DISCOVERED hears no answer for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Appending keeps bytes in arrival order across notifications: two notifications of 20
            // and 5 bytes leave 25 bytes for the next get_rx_buffer.
            byte[] value = characteristic.getValue();
            synchronized (mRxBuffer) {
                mRxBuffer.write(value, 0, value.length);
            }
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the GATT object, so a later bind has to connect again.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize(BluetoothManager manager) {
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * True when the connection was asked for; the result comes by broadcast.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Same address with a live GATT object reconnects through it; any other case closes the
        // old object first so two never coexist.
        if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
            return mBluetoothGatt.connect();
        }
        close();
        // autoConnect false asks for a direct connection now rather than waiting for the device to
        // come into range.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        // Stored even when connectGatt returned null; the null GATT object keeps the reuse branch
        // above from being taken next time.
        mBluetoothDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Drops the link but keeps the GATT object, so connect with the same address can
            // reopen it; close is what frees it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null until a connection has been requested; the list holds services only after discovery
        // has finished.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public BluetoothGatt get_BluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * The bytes notified since the last call.
     */
    public byte[] get_rx_buffer() {
        synchronized (mRxBuffer) {
            // Copy and reset under one lock so that no notification can land between them and be
            // lost; an empty buffer yields an empty array.
            byte[] data = mRxBuffer.toByteArray();
            mRxBuffer.reset();
            return data;
        }
    }
}
