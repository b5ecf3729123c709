/*
 * Callback contract through which the Bluetooth model reports scan results, received data and
 * connection-state Bundles.
 */
package com.caldelin.administrator.updatetool;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

public interface BLE_Listener {

    void onScanFound(BluetoothDevice device);

    void onDataReceive(String str);

    void onConnectStateChanged(Bundle b);
}
