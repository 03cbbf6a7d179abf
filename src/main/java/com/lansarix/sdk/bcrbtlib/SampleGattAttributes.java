package com.lansarix.sdk.bcrbtlib;

public class SampleGattAttributes {
    // Client Characteristic Configuration descriptor: turns a characteristic's notifications on
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
