/*
 * Reads bytes from a Bluetooth socket on its own thread and splits the stream into frames. Each
 * byte becomes two uppercase hex digits plus a space, appended to a text buffer. When two
 * consecutive bytes are both 0xFE, the whole buffer, with that closing pair included, goes to the
 * DataReceiveChannel and a new buffer begins. run returns at once if there is no socket or its
 * input stream cannot be obtained. stop_thread ends the loop by clearing running and closing the
 * stream and the socket; any exception inside the loop also calls it.
 */
package com.caldelin.administrator.updatetool;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;

public class ReceiveThread extends Thread {
    private final boolean DEBUG = true;

    private final String TAG = "ReceiveThread";

    private BluetoothModel.DataReceiveChannel mDataReceiveChannel;

    /**
     * Set true once the stream is open, and cleared by stop_thread to end the outer loop.
     */
    private boolean running = false;
    private BluetoothSocket socket;
    private InputStream streamReader;

    public ReceiveThread(BluetoothSocket socket, BluetoothModel.DataReceiveChannel channel) {

        this.socket = socket;
        this.mDataReceiveChannel = channel;
    }

    @Override
    public void run() {

        if (socket == null) {
            if (DEBUG) {
                Log.d(TAG, "Socket==null");
            }
            return;
        }

        try {
            streamReader = socket.getInputStream();
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, e.getMessage());
            }
            e.printStackTrace();
        }

        if (streamReader == null) {
            if (DEBUG) {
                Log.d(TAG, "is==null");
            }
            return;
        }

        running = true;
        int receive_data = -1;
        // Its start value, -1, never equals a read byte (0..255), so the first byte cannot end a
        // frame.
        int previous_data = -1;

        // Example: the bytes FA 01 FE FE give the text "FA 01 FE FE ", which is delivered as one
        // frame.
        StringBuffer buffer = new StringBuffer();

        if (DEBUG) {
            Log.d(TAG, "ReceiveThread launched");
        }

        while (running) {
            try {

                // read blocks until a byte arrives and returns -1 at end of stream. The outer loop
                // then sleeps and tries again while running stays true.
                while ((receive_data = streamReader.read()) != -1) {

                    String hex = String.format("%02X", receive_data) + " ";

                    buffer.append(hex);

                    // two 0xFE bytes in a row end a frame
                    if (previous_data == receive_data) {
                        // previous_data is not reset after a frame. So FE FE FE delivers "FE FE "
                        // on the second byte, and then "FE " on the third as a frame of its own.
                        if (previous_data == 0xFE) {

                            mDataReceiveChannel.onDataReceive(buffer.toString());
                            if (DEBUG) {
                                Log.d(TAG, "Receive data: " + buffer.toString());
                            }
                            buffer = new StringBuffer();
                        }
                    }

                    previous_data = receive_data;
                }
                // This pause is reached only after read reports end of stream.
                Thread.sleep(100);
            } catch (Exception e) {
                Log.d("myth", " ReceiveThread Exception" + e.toString());
                // A read that fails, for example once the socket has been closed, stops the thread
                // through the same path as an outside stop.
                this.stop_thread();
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the stream and then the socket, and clears both references, before waiting for run to
     * end: closing is what ends a read blocked on the socket.
     */
    public void stop_thread() {
        try {
            this.running = false;
            this.interrupt();
            streamReader.close();
            streamReader = null;
            socket.close();
            socket = null;
            this.join();
            if (DEBUG) {
                Log.d(TAG, "ReceiveThread Stopped");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }

}
