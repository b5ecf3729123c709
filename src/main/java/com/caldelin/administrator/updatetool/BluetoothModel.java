/*
 * Operations the activity uses to drive a Bluetooth link (scan, connect, send, disconnect,
 * teardown), plus a nested channel through which received text is passed on.
 */
package com.caldelin.administrator.updatetool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public interface BluetoothModel {
    void connect(BluetoothDevice device);
    void sendData(byte[] command);
    void disconnect();
    void bt_opened(BluetoothAdapter adapter);
    void startScan(boolean enable);
    void onActivityDestroy();

    interface DataReceiveChannel {
        void onDataReceive(String data);
    }
}
