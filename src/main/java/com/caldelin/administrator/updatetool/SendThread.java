/*
 * Writes byte arrays to a Bluetooth socket's output stream on its own thread. sendData puts arrays
 * into a queue that holds at most 10, and run takes them in order. After each array, run writes
 * it, flushes, logs it in hex and waits 500 ms, so messages are spaced at least half a second
 * apart. run returns without ever setting running_flag if there is no socket or stream. stopThread
 * clears the flag, interrupts the thread, waits for it to end, then closes the stream and the
 * socket.
 */
package com.caldelin.administrator.updatetool;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class SendThread extends Thread {
    private final boolean DEBUG = true;
    private final String TAG = this.getClass().getName();

    private BluetoothSocket mSocket;
    private OutputStream os;
    private boolean running_flag = false;

    /**
     * Bounded at 10 entries, so producers block in put once 10 messages are waiting.
     */
    private LinkedBlockingQueue<byte[]> mSendData;

    public SendThread(BluetoothSocket socket) {
        super();
        os = null;
        this.mSocket = socket;
        mSendData = new LinkedBlockingQueue<byte[]>(10);
    }

    /**
     * True only after the output stream was obtained, and false again once stopThread has run.
     */
    public boolean isRunning() {
        return this.running_flag;
    }

    public void run() {
        if (mSocket == null) {
            if (DEBUG) {
                Log.d(TAG, "Socket==null");
            }
            return;
        }

        try {
            os = mSocket.getOutputStream();
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, e.getMessage());
            }
            e.printStackTrace();
        }

        if (os == null) {
            if (DEBUG) {
                Log.d(TAG, "OutputStream==null");
            }
            return;
        }

        running_flag = true;
        if (DEBUG) {
            Log.d(TAG, "SendThread is launched");
        }

        while (running_flag) {
            try {
                // take blocks until a message is queued. The interrupt from stopThread makes it
                // throw, the catch below logs it, and the loop then sees running_flag as false.
                byte[] message = mSendData.take();
                os.write(message);
                os.flush();

                printSendData(message);

                Thread.sleep(500);

                if (DEBUG) {
                    Log.d(TAG, "Menu gained and data have sent to remote");
                }
            } catch (Exception e) {
                Log.d("myth", " SendThread Exception" + e.toString());
                e.printStackTrace();
            }
        }
    }

    private void printSendData(byte[] data) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < data.length; i++) {

            // Formatter turns a negative byte into its unsigned value, so (byte) 0xFA prints "FA".
            // Unlike ReceiveThread, no space is added between bytes.
            String hex = String.format("%02X", data[i]);
            buffer.append(hex);

        }

        Log.d("myth", "SendData :" + buffer.toString());
    }

    public void sendData(byte[] data) {
        // While put waits on a full queue it keeps this monitor, so other sendData callers wait
        // too. take in run does not use this monitor.
        synchronized (mSendData) {
            try {
                mSendData.put(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopThread() {
        try {
            this.running_flag = false;
            this.interrupt();
            // join waits for run to finish, so stopThread must be called from another thread, and
            // the stream is closed only after the loop has ended.
            this.join();
            os.close();
            os = null;
            mSocket.close();
            mSocket = null;

            if (DEBUG) {
                Log.d(TAG, "SendThread Stopped");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }
}
