/*
 * Runs a classic Bluetooth RFCOMM link from the activity to a device: discovery, picking up a
 * device already connected through an audio or health profile, connecting with limited retries,
 * and running a send thread and a receive thread over the socket. A receiver registered in the
 * constructor turns adapter, ACL and discovery broadcasts into BLE_Listener calls carrying
 * Bundles. The usual path is bt_opened, then isConnectionSetup, then either the profile proxy
 * callback or a scan, then connect, ConnectThread and establish_communication. mBt_State,
 * clientSocket, mDevice and the retry count are shared by main-thread callbacks and connect
 * threads, and READY stops a working link from being reconnected. onActivityDestroy unregisters
 * the receiver and closes the link.
 */
package com.caldelin.administrator.updatetool;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BluetoothModelImpl implements BluetoothModel {
    private final String TAG = "BluetoothModelImpl";
    private final boolean DEBUG = true;
    /**
     * Compared with equals against each received string, so only an exact match, trailing space
     * included, ends the session as a successful update.
     */
    private final String UPDATE_SUCCEED_FLAG = "FB FB 40 00 00 00 00 00 40 FE FE ";
    private final BroadcastReceiver mGattUpdateReceiver;
    private SendThread mSendThread;
    private ReceiveThread receiveThread;
    /**
     * Written by broadcasts, scans and connect threads; only READY is checked to skip
     * reconnecting, set only after the socket reports connected.
     */
    private int mBt_State = BT_STATE_NORMAL;
    public static final int BT_STATE_CLOSED = 0;
    public static final int BT_STATE_OPENED = 1;
    public static final int BT_STATE_DISCOVERING = 2;
    public static final int BT_STATE_NORMAL = 3;
    public static final int BT_STATE_CONNECTED = 4;
    public static final int BT_STATE_DISCONNECTED = 5;
    private static final int BT_STATE_ABNORMAL = 6;
    private static final int BT_STATE_READY = 7;
    private static final String ACTION_CONNECTION_ESTABLISH = "com.example.bluetooth.ACTION_CONNECTION_ESTABLISH";
    /**
     * Reassigned with a fresh Bundle before each listener notification, so earlier Bundles handed
     * to the listener are not changed afterwards.
     */
    private Bundle b;
    private int mReconnectCount = 0;
    /**
     * With a pre-increment compared by less-than, runs with counts 1 and 2 try to connect, and the
     * third run (count 3) resets the count and shows the failure tip.
     */
    private static final int REPEAT_COUNT = 3;
    /**
     * Milliseconds before ConnectThread reruns after a failed attempt, or starts for a newly tapped
     * device once the old link is closed.
     */
    private final int delay_time = 2000;
    private BluetoothAdapter mAdapter;
    private BluetoothSocket clientSocket;
    private BluetoothDevice mRemoteDevice;
    /**
     * The device picked by connect; ConnectThread looks it up again by address into mRemoteDevice
     * before opening the socket.
     */
    private BluetoothDevice mDevice;

    private MainActivity mActivity;
    private Handler mHandler;
    private BLE_Listener bleDataReceiveListener;
    private DataReceiveChannel mDataReceiveChannel;
    /**
     * Receives the asynchronous profile proxy requested in isConnectionSetup.
     */
    private BluetoothProfile.ServiceListener mServiceListener;

    /**
     * The activity must be a MainActivity that also implements BLE_Listener, or one of the casts
     * throws ClassCastException.
     */
    public BluetoothModelImpl(Activity activity) {

        super();
        mActivity = (MainActivity) activity;
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // An ACL link alone does not mean the RFCOMM socket is usable, so the state is
                // only CONNECTED here, not READY.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    b = new Bundle();
                    b.putString("type", "connect");
                    b.putString("state", "connected");
                    b.putString("name", device.getName());
                    b.putString("address", device.getAddress());
                    bleDataReceiveListener.onConnectStateChanged(b);
                    mBt_State = BT_STATE_CONNECTED;
                    // If ConnectThread has not reached READY one second later, the profile check
                    // runs again, which either calls connect for each profile device or starts a
                    // scan.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBt_State != BT_STATE_READY) {
                                //当收到 ACTION_ACL_CONNECTED 广播时不意味着 bluetooth connection setup已完成
                                //如果一秒之后仍未能建立连接则尝试手动重连
                                isConnectionSetup();
                            }
                        }
                    }, 1000);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // Listener is told first, then both I/O threads are stopped and the socket
                    // closed.
                    mBt_State = BT_STATE_DISCONNECTED;
                    b = new Bundle();
                    b.putString("type", "communication");
                    b.putString("state", "destroy");
                    bleDataReceiveListener.onConnectStateChanged(b);
                    destroy_communication("ACTION_ACL_DISCONNECTED");
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    b = new Bundle();
                    b.putString("type", "detail");
                    // Any value other than the four listed states leaves mBt_State unchanged, yet
                    // the Bundle is still sent with only its type key.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {

                        case BluetoothAdapter.STATE_OFF:
                            b.putString("state", "手机蓝牙关闭");
                            mBt_State = BT_STATE_CLOSED;
                            break;
                        case BluetoothAdapter.STATE_ON:
                            b.putString("state", "手机蓝牙开启");
                            mBt_State = BT_STATE_OPENED;
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            b.putString("state", "手机蓝牙正在开启");
                            mBt_State = BT_STATE_OPENED;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            b.putString("state", "手机蓝牙正在关闭");
                            mBt_State = BT_STATE_CLOSED;
                            break;
                    }
                    bleDataReceiveListener.onConnectStateChanged(b);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                } else if (ACTION_CONNECTION_ESTABLISH.equals(action)) {
                    if (DEBUG) Log.d(TAG, "broadcast received");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Every device found is forwarded, duplicates included; filtering is left to
                    // the listener.
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    bleDataReceiveListener.onScanFound(device);
                } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                }
            }
        };
        // Registered for the lifetime of this object and removed only in onActivityDestroy.
        mActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        mHandler = new Handler();
        bleDataReceiveListener = (BLE_Listener) activity;
        mDataReceiveChannel = new DataReceiveChannel() {
            @Override
            public void onDataReceive(String data_receive) {
                // On the success frame, the threads are stopped and the socket closed, so the link
                // must be rebuilt with connect before another update.
                if (UPDATE_SUCCEED_FLAG.equals(data_receive)) {
                    mActivity.showTips("更新成功");
                    destroy_communication("更新成功");
                }
            }
        };
        mServiceListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                //当通过proxy获取到bluetooth device时，代表蓝牙已处于 bluetooth connection setup状态
                final List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                // An empty or null list means the profile is no longer connected, so discovery is
                // started instead.
                if (connectedDevices != null && connectedDevices.size() > 0) {
                    for (BluetoothDevice device : connectedDevices) {
                        //获取list之后pairing同时开始try connecting
                        if (mBt_State != BT_STATE_READY) {
                            connect(device);
                        }
                        Log.d(TAG, "onServiceConnected  name: " + device.getName());
                    }
                } else {
                    startScan(true);
                }
                // The proxy is only needed for this one lookup, so it is released before
                // returning.
                mAdapter.closeProfileProxy(profile, proxy);
            }
            @Override
            public void onServiceDisconnected(int profile) {

            }
        };
    }

    @Override
    public void connect(BluetoothDevice device) {
        // A live socket to the same address makes the call a no-op; a live socket to another
        // address is torn down first.
        if (mDevice != null && clientSocket != null && clientSocket.isConnected()) {
            if (device.getAddress().equals(mDevice.getAddress())) {
                return;
            } else {
                //断开和之前的连接
                try {
                    clientSocket.close();
                    if (DEBUG)
                        Log.d("myth", "mBt_State == BT_STATE_READY&&clientSocket.isConnected()&&!device.getAddress().equals(mDevice.getAddress())");
                    // Leaving READY lets profile callbacks and the ACL timer try to connect again
                    // while the switch is pending.
                    mBt_State = BT_STATE_NORMAL;
                    destroy_communication("change connection");
                    // Uses the old device name, since mDevice is replaced only after this block.
                    mActivity.showTips("断开与\"" + mDevice.getName() + "\"的连接...");
                    //重新选择的连接
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // By the time this runs, mDevice already holds the new device, so the
                            // thread connects to it.
                            new ConnectThread().start();
                        }
                    }, delay_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            //首次连接
            // ConnectThread reads mDevice, so it is set before the thread starts.
            mDevice = device;
            new ConnectThread().start();

        }
        // Also runs on the no-op and switch paths, so mDevice always ends as the last device
        // passed in.
        mDevice = device;
    }

    @Override
    public void sendData(byte[] command) {
        // mSendThread is created only in establish_communication, so commands sent before the
        // first successful connection are dropped with a log line.
        if (mSendThread == null) {
            if (DEBUG) Log.d(TAG, "mSendThread==null");
        } else {

            mSendThread.sendData(command);
        }
    }

    @Override
    public void disconnect() {
        destroy_communication("disconnect");
    }

    @Override
    public void bt_opened(BluetoothAdapter adapter) {
        // An adapter that is already READY keeps its link; nothing is scanned or reset.
        if (mBt_State == BT_STATE_READY) {
        } else {
            mAdapter = adapter;
            mBt_State = BT_STATE_NORMAL;
            // When no profile is connected this already starts a scan, and the next call cancels
            // that discovery and starts it again.
            isConnectionSetup();
            startScan(true);

        }
    }
    @Override
    public void startScan(boolean enable) {
        // Before bt_opened has supplied an adapter, both starting and stopping are no-ops.
        if (mAdapter != null) {
            if (enable) {
                mBt_State = BT_STATE_DISCOVERING;
                if (mAdapter.isDiscovering()) {
                    // Discovery in progress is cancelled first, so the scan always restarts from
                    // the beginning.
                    mAdapter.cancelDiscovery();
                }
                mAdapter.startDiscovery();
                //10秒后关闭搜索
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each start posts its own stop, so overlapping starts leave several stops
                        // queued, and the earliest one ends the newest scan.
                        startScan(false);
                    }
                }, 10000);
            } else {
                // A link that became ready during the scan stays ready.
                if (mBt_State != BT_STATE_READY) {
                    mBt_State = BT_STATE_NORMAL;
                }
                mAdapter.cancelDiscovery();
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // Closes the socket inside its own try block; the check below closes it again only if it
        // still reports connected.
        destroy_communication("onActivityDestroy");
        try {
            if (clientSocket.isConnected()) {
                clientSocket.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBt_State = BT_STATE_NORMAL;
        // Unregistering last means broadcasts are still handled during the teardown steps above.
        mActivity.unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * 用来管理传输接收client流
     */
    private void establish_communication() {
        // Any previous pair is stopped before new threads take the current clientSocket, so at
        // most one running pair refers to these fields.
        if (mSendThread != null) {
            mSendThread.stopThread();
        }
        mSendThread = new SendThread(clientSocket);
        mSendThread.start();
        if (receiveThread != null) {
            receiveThread.stop_thread();
        }
        // Received text reaches mDataReceiveChannel, where only the update-success frame triggers
        // an action.
        receiveThread = new ReceiveThread(clientSocket, mDataReceiveChannel);
        receiveThread.start();
    }

    /**
     * The string only labels the log line; every failure, including a null socket, is caught and
     * printed so teardown never throws.
     */
    private void destroy_communication(String str) {
        if (DEBUG) Log.d("myth", "arrive here destroy_communication" + str);
        try {
            if (mSendThread != null) {
                mSendThread.stopThread();
            }
            if (receiveThread != null) {
                receiveThread.stop_thread();
            }
            // Closing the socket after stopping both threads ends the link even if a thread was
            // still blocked in I/O.
            clientSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run is one connect attempt, and runs one at a time. mReconnectCount is shared by every
     * ConnectThread and reset only on success or once the attempts are used up.
     */
    private class ConnectThread extends Thread {

        @Override
        public void run() {
            // One lock for every ConnectThread, as they share clientSocket, mDevice and the count.
            synchronized (BluetoothModelImpl.this) {
                //开始连接，防止在错误的状态下进行操作
                mBt_State = BT_STATE_NORMAL;

                // Example: after two failed runs the count is 2, so the third run sees 3, resets
                // to 0 and shows the failure tip.
                if ((++mReconnectCount) < REPEAT_COUNT) {
                    try {
                        // Discovery slows a socket connect, so it is cancelled and this loop spins
                        // until the adapter reports it has stopped.
                        if (mAdapter.isDiscovering())
                            mAdapter.cancelDiscovery();
                        while (mAdapter.isDiscovering()) ;
                        // mDevice must be set before this run, or the address lookup throws and
                        // the catch schedules a retry.
                        mRemoteDevice = mAdapter.getRemoteDevice(mDevice.getAddress());
                        clientSocket = mRemoteDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(SampleGattAttributes.UUID));
                        if (DEBUG) Log.d("myth", mRemoteDevice.getAddress());
                        // An unbonded device only gets a bond request; this run ends without
                        // connecting or scheduling a retry, and the count stays incremented.
                        if (mRemoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            //通过反射调用隐藏的 createBond 方法进行配对
                            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                            createBondMethod.invoke(mRemoteDevice);
                        } else {
                            mActivity.showTips("获取socket... " + mRemoteDevice.getName());
                            // Blocks until connected. On failure it throws, the catch branch closes
                            // the socket and reruns this run() after delay_time.
                            clientSocket.connect();
                            // Connected: mark READY, reset the retry count, tell the listener and
                            // start the I/O threads, in that order.
                            if (clientSocket.isConnected()) {
                                //socket真正连接上之后才能够真正标记已就绪
                                mBt_State = BT_STATE_READY;
                                mActivity.showTips("获取socket成功");
                                mReconnectCount = 0;
                                b = new Bundle();
                                b.putString("type", "communication");
                                b.putString("state", "establish");
                                b.putString("name", mDevice.getName());
                                b.putString("address", mDevice.getAddress());
                                bleDataReceiveListener.onConnectStateChanged(b);
                                if (DEBUG) Log.d(TAG, "clientSocket is connected");
                                establish_communication();
                            } else {
                                // Reposting this object runs run() again on the handler's looper
                                // thread, not as a new thread, and the count keeps rising toward
                                // the limit.
                                mHandler.postDelayed(this,  delay_time);
                            }
                        }
                    } catch (Exception e) {
                        try {
                            clientSocket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (DEBUG) Log.d("myth", "connect exception: " + e.getMessage());
                        e.printStackTrace();
                        // The socket is closed first so the next attempt creates a fresh one.
                        mHandler.postDelayed(this, delay_time);
                    }
                } else {
                    // Resetting lets a later connect call start again with its full set of
                    // attempts.
                    mReconnectCount = 0;
                    mActivity.showTips(R.string.get_socket_failed);
                }
            }
        }
    }

    /**
     * Lists each action the receiver handles, including the app-defined connection action, which
     * is only logged.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_CONNECTION_ESTABLISH);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    /**
     * Turns the adapter off and back on three seconds later; the receiver sees both changes
     * through ACTION_STATE_CHANGED.
     */
    private void RestartBluetooth() {
        mAdapter.disable();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.enable();
            }
        }, 3000);
    }
    /**
     * Checks whether a device is already linked through an audio or health profile, so it can be
     * connected without scanning.
     */
    private void isConnectionSetup() {
        int flag = -1;
        int a2dp = mAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = mAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        // Only the first connected profile in the order A2DP, headset, health is used; the others
        // are not queried for devices.
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.A2DP;
            if (DEBUG) Log.d(TAG, "flag = A2DP");
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.HEADSET;
            if (DEBUG) Log.d(TAG, "flag = HEADSET");
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            flag = BluetoothProfile.HEALTH;
            if (DEBUG) Log.d(TAG, "flag = HEALTH");
        }
        if (DEBUG) Log.d(TAG, "isConnectionSetup() flag= : " + flag);
        // The result arrives later in mServiceListener, which connects to each device it lists or
        // scans if the list is empty.
        if (flag != -1) {
            //获取 profile proxy 异步调用
            mAdapter.getProfileProxy(mActivity, mServiceListener, flag);
        } else {
            // No connected profile means no known device, so discovery is the only way to find
            // one.
            startScan(true);
            if (DEBUG) Log.d(TAG, "flag != -1");
        }
    }
}
