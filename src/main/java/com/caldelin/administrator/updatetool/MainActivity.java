/*
 * Lets the user scan for Bluetooth devices, connect to one from the list, and send it a 42-byte
 * frame that carries an optional password and an ID string. onCreate gets the default adapter and
 * builds one BluetoothModelImpl with this activity as its listener. It also builds one SendData
 * frame that is reused for every send. Scan results arrive through onScanFound and fill the
 * devices list shown by MyAdapter, and tapping a row connects to that device. Connection-state
 * bundles show or hide the ll_type panel and change the action bar title. onResume asks the system
 * to turn Bluetooth on when it is off, and declining that request closes the activity.
 */
package com.caldelin.administrator.updatetool;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements BLE_Listener {

    @BindView(R.id.btn_update)
    Button btn_update;
    @BindView(R.id.et_name)
    EditText et_name;
    @BindView(R.id.rb_pwd)
    RadioButton rb_pwd;
    @BindView(R.id.rb_autoPaired)
    RadioButton rb_autoPaired;
    @BindView(R.id.et_pwd)
    EditText et_pwd;
    @BindView(R.id.lv_devices)
    ListView lv_devices;
    @BindView(R.id.ll_type)
    LinearLayout ll_type;


    private BluetoothAdapter bluetoothAdapter;

    private BluetoothModel bluetoothModel;

    /**
     * The same list instance backs MyAdapter and the item click handler, so a row position indexes
     * straight into it. It is emptied when a new scan starts.
     */
    private List<BluetoothDevice> devices;

    private MyAdapter myAdapter;

    /**
     * This is the request code that onActivityResult checks to recognise the answer to the
     * enable-Bluetooth prompt.
     */
    private final int REQUEST_ENABLE_BT_CODE = 1;

    private ActionBar actionBar;
    /**
     * Captured once in onCreate and put back when a connection ends.
     */
    private String mActionBarTitle;

    /**
     * One frame is reused for every send, which is why each click begins by clearing it.
     */
    private SendData sendData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);
        actionBar = getSupportActionBar();
        // Requires the theme to supply an action bar, because actionBar is used here and again in
        // onConnectStateChanged.
        mActionBarTitle = (String) actionBar.getTitle();


        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // finish only schedules the activity to close, so onCreate keeps running the lines below
        // it.
        if (bluetoothAdapter == null) {
            Toast.makeText(MainActivity.this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            finish();

        }

        sendData = new SendData();

        bluetoothModel = new BluetoothModelImpl(this);

        devices = new ArrayList<>();
        myAdapter = new MyAdapter(devices, this);

        lv_devices.setAdapter(myAdapter);

        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index in devices, the list MyAdapter was built on.
                bluetoothModel.connect(devices.get(position));
            }
        });


        rb_autoPaired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Greying the field and making it unfocusable leaves its text in place. The update
                // click reads et_pwd only when rb_pwd is checked.
                if (isChecked) {
                    et_pwd.setFocusable(false);
                    et_pwd.setFocusableInTouchMode(false);
                    et_pwd.setClickable(false);
                    et_pwd.setBackgroundColor(Color.rgb(211, 211, 211));
                    et_pwd.setTextColor(Color.rgb(140, 140, 140));
                } else {
                    et_pwd.setClickable(true);
                    et_pwd.setFocusable(true);
                    et_pwd.setFocusableInTouchMode(true);
                    et_pwd.setTextColor(Color.BLACK);
                    et_pwd.setBackgroundColor(Color.rgb(255, 255, 255));
                }
            }
        });

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // drop bytes left over from a previous, longer password or name
                sendData.clearData();

                // With rb_pwd checked, the password fills frame bytes 4..7 and
                // SendData.setPassword sets the encryption flag to 1.
                if (rb_pwd.isChecked()) {
                    String pwd = et_pwd.getText().toString().trim();

                    if (TextUtils.isEmpty(pwd)) {
                        showTips("请输入密码");
                        return;
                    }

                    // The limit of 4 matches the four-byte password slot, data[4..7]; for example
                    // "1234" gives 4 bytes.
                    if (pwd.length() > 4) {
                        showTips("长度过长，请确认");
                        return;
                    }

                    sendData.setPassword(pwd);

                    Log.d("myth", String.valueOf(pwd.getBytes().length));

                } else {
                    // In auto-paired mode the frame carries flag 0 at byte 3 and zeros at bytes
                    // 4..7.
                    sendData.setEncryption(false);
                    sendData.setPassword(null);
                }

                String name = et_name.getText().toString().trim();

                if (TextUtils.isEmpty(name)) {
                    showTips("请输入ID");
                    return;
                }

                // Length is measured in encoded bytes because the ID slot, data[8..39], holds 32
                // bytes. A 32-character ASCII name fits, but 33 characters are rejected.
                int len = name.getBytes().length;

                if (len > 32) {
                    showTips("长度过长，请确认");
                    return;
                }

                sendData.setName(name);

                // getData returns the frame's live array, so the next click's clearData rewrites
                // these same bytes.
                bluetoothModel.sendData(sendData.getData());
                Log.d("myth", "name length :" + name.getBytes().length);


            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume. If Bluetooth is off, the system enable dialog opens;
        // otherwise the model is told the adapter is ready.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_CODE);
        } else {

            bluetoothModel.bt_opened(bluetoothAdapter);
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothModel.onActivityDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // The list is cleared after the scan starts, so the rows show only devices found
                // from now on.
                bluetoothModel.startScan(true);
                devices.clear();
                myAdapter.notifyDataSetChanged();

                break;
            case R.id.menu_stop:
                bluetoothModel.startScan(false);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT_CODE) {
            // On RESULT_OK nothing happens here. When the activity comes back to the foreground,
            // onResume runs and finds Bluetooth enabled.
            if (resultCode == Activity.RESULT_OK) {

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Declining to turn Bluetooth on closes the activity.
                finish();
            }
        }

    }

    /**
     * UI Toast
     *
     * @param s res
     */
    public void showTips(int s) {
        // Posting through runOnUiThread lets both showTips overloads be called from any thread.
        // This overload takes a string resource id.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(s), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * UI Toast
     *
     * @param s 内容
     */
    public void showTips(String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * 收到的数据
     *
     * @param s 内容
     */
    @Override
    public void onDataReceive(String s) {

    }

    /**
     * 扫描结果
     */
    @Override
    public void onScanFound(BluetoothDevice device) {

        Log.d("myth", String.valueOf(device.getName()));
        // BluetoothDevice equality compares hardware addresses, so a device reported again during
        // the scan is not added a second time.
        if (!devices.contains(device)) {

            devices.add(device);
            myAdapter.notifyDataSetChanged();

        }

    }

    /**
     * 连接状态
     */
    @Override
    public void onConnectStateChanged(final Bundle s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only "communication" events change the UI. "establish" shows ll_type and puts
                // the device name in the title, and "destroy" hides the panel and restores the
                // saved title. INVISIBLE keeps the panel's layout space.
                if (s.getString("type").equals("communication")) {
                    if (s.getString("state").equals("establish")) {
                        ll_type.setVisibility(View.VISIBLE);
                        actionBar.setTitle("已连接：" + s.getString("name"));
                    } else if (s.getString("state").equals("destroy")) {
                        ll_type.setVisibility(View.INVISIBLE);
                        actionBar.setTitle(mActionBarTitle);
                    }
                }
            }
        });
    }


}
