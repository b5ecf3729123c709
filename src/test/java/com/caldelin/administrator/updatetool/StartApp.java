package com.caldelin.administrator.updatetool;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: the shadow Bluetooth adapter, switched on, plays the
 * phone's Bluetooth. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        System.out.println("discovering: " + BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
