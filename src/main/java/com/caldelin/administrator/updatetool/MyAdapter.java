/*
 * Shows Bluetooth devices as list rows using the platform's two-line item layout, with the name on
 * the first line and the address on the second. It keeps a reference to the caller's list rather
 * than a copy, so the count and the rows follow whatever the list holds when the list view next
 * asks.
 */
package com.caldelin.administrator.updatetool;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the device list: the device's name above its address. Backed by the caller's list, so
 * the caller calls notifyDataSetChanged after changing it.
 */
public class MyAdapter extends BaseAdapter {

    private List<BluetoothDevice> devices;
    private Context context;

    public MyAdapter(List<BluetoothDevice> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a device when the list changes order
        // or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has both text views, so only a fresh row is inflated.
        if (convertView == null) {
            // The parent is passed only to set the layout params; attachToRoot is false because
            // the list view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
