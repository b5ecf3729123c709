package com.caldelin.administrator.updatetool;

/**
 * UUIDs of the serial module's services.
 */
public class SampleGattAttributes {
    // Serial Port Profile, the RFCOMM service of a Bluetooth serial module
    public static final String UUID = "00001101-0000-1000-8000-00805F9B34FB";
}
