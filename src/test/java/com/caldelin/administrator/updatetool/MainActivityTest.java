/*
 * Drives MainActivity end to end under Robolectric, with shadow adapter, device and socket state
 * set up before each screen is built. The helpers build the screen, fake scan results and taps,
 * and set the password and ID fields. They read the model's private socket and send thread by
 * reflection and read each frame written to the socket's output sink. Connecting, sending and
 * receiving run on the model's own threads, so the tests poll with await, which sleeps in real
 * time while advancing the main looper. Each test builds its own activity through open or
 * buildActivity.
 */
package com.caldelin.administrator.updatetool;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, run as it joins its parts: Robolectric's shadow adapter, devices and sockets play
 * the phone's Bluetooth and the serial module.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Differs from the other reply fed in the success test only in its third byte, 40 against 41,
     * and only this one is expected to bring the success toast and close the link.
     */
    private static final String SUCCESS_REPLY = "FB FB 40 00 00 00 00 00 40 FE FE";

    /**
     * Tests set this adapter's enabled state, profile proxies and discovery before building the
     * screen and read its discovery state afterwards.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** A serial module that refuses every connection. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        /**
         * Used only where a test's Config names this shadow, so every connect on that test's
         * sockets fails with an IOException.
         */
        @Implementation
        protected void connect() throws IOException {
            throw new IOException("refused");
        }
    }

    private void open(boolean bluetoothOn) {
        // Must come before setup: the enabled state decides whether the screen starts a scan or
        // asks to switch Bluetooth on.
        shadowOf(adapter).setEnabled(bluetoothOn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private BluetoothDevice device(String address, String name, int bondState) {
        // The name and bond state set on the shadow are what the activity reads; the bond state
        // decides whether a tap asks for a bond or connects.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper is what delivers the broadcast to the activity's receiver before
        // the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    /** Lists the device as a scan would and taps its row. */
    private void tap(BluetoothDevice device) {
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        // Assumes the device is new: a repeated address adds no row, so the last row would then be
        // some other device.
        int position = activity.lv_devices.getCount() - 1;
        // The view is null and the id equals the position, matching MyAdapter's getItemId.
        activity.lv_devices.performItemClick(null, position, position);
    }

    /** Lets the model's threads run while the main looper's clock moves on ten times as fast. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleep, each advancing the looper by 100 ms, so a condition
        // gets about 5 s of real time and 50 s of looper time. The 10 s scan stop therefore fires
        // after about 100 rounds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private String title() {
        // String.valueOf turns a null title into the text "null", so callers can compare without a
        // null check.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private BluetoothModel model() {
        return ReflectionHelpers.getField(activity, "bluetoothModel");
    }

    private BluetoothSocket socket() {
        return ReflectionHelpers.getField(model(), "clientSocket");
    }

    /** Taps the bonded device and waits until its link is up, send thread included. */
    private BluetoothSocket connect(BluetoothDevice device) throws InterruptedException {
        tap(device);
        // Waiting for the send thread to be running, not just for the title, keeps a later update
        // from being checked before anything can write it.
        await(() -> title().equals("已连接：" + device.getName())
                && ReflectionHelpers.getField(model(), "mSendThread") != null
                && ((SendThread) ReflectionHelpers.getField(model(), "mSendThread")).isRunning());
        // The model replaces this field on each connect, so the returned socket is the one for
        // this device.
        return socket();
    }

    private BluetoothSocket connectModule() throws InterruptedException {
        open(true);
        return connect(device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_BONDED));
    }

    private void update(String password, String id) {
        activity.et_pwd.setText(password);
        activity.et_name.setText(id);
        activity.btn_update.performClick();
    }

    private static byte[] bytes(String hex) {
        // Expects hex pairs separated by single spaces; a double space gives an empty part and
        // parseInt throws.
        String[] parts = hex.trim().split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // For example "FE" parses to 254 and the cast stores it as the byte -2.
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /** A 42-byte frame that starts with the given bytes, zero-filled and ended by FE FE. */
    private static byte[] frame(String head) {
        // For example frame("FA FA 40 01 31 32 33 34 41 42 43") copies 11 bytes to indexes 0 to
        // 10, leaves 11 to 39 zero and sets 40 and 41 to FE. A head over 42 bytes makes arraycopy
        // throw.
        byte[] frame = new byte[42];
        byte[] b = bytes(head);
        System.arraycopy(b, 0, frame, 0, b.length);
        frame[40] = frame[41] = (byte) 0xFE;
        return frame;
    }

    private static byte[] sent(BluetoothSocket socket) throws IOException {
        byte[] b = new byte[42];
        // readFully blocks until 42 bytes have been read, so this also waits for the send thread
        // to write its frame.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(b);
        return b;
    }

    @Test
    public void openingTheScreenBindsViewsAndStartsDiscovery() {
        open(true);
        assertEquals(activity.findViewById(R.id.lv_devices), activity.lv_devices);
        assertEquals(activity.getString(R.string.app_name), title());
        assertEquals(View.INVISIBLE, activity.ll_type.getVisibility());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalClosesTheScreen() {
        open(false);
        // With Bluetooth off the screen starts the enable request for a result instead of
        // scanning.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(adapter.isDiscovering());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdapterToastsAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create is run; the toast and the finish are expected from it alone.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(created.isFinishing());
    }

    @Test
    public void scanListsEachDeviceOnceAndStopsAfterTenSeconds() {
        open(true);
        BluetoothDevice module = device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_FOUND, module);
        // The second report of the same address must not add a row.
        broadcast(BluetoothDevice.ACTION_FOUND, module);
        broadcast(BluetoothDevice.ACTION_FOUND, device("66:77:88:99:AA:BB", "OTHER", BluetoothDevice.BOND_NONE));
        assertEquals(2, activity.lv_devices.getCount());
        View row = activity.lv_devices.getAdapter().getView(0, null, activity.lv_devices);
        assertEquals("MODULE", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Ten seconds of looper time lets the scan's delayed stop run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void menuStopCancelsAndMenuScanClearsTheListAndRestarts() {
        open(true);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_NONE));
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        assertFalse(adapter.isDiscovering());
        shadowOf(activity).clickMenuItem(R.id.menu_scan);
        assertTrue(adapter.isDiscovering());
        // The scan item empties the list before discovery starts again.
        assertEquals(0, activity.lv_devices.getCount());
    }

    @Test
    public void unbondedDeviceOnlyGetsABondRequest() throws Exception {
        open(true);
        BluetoothDevice module = device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_NONE);
        // createBond on this device reports success; the test then waits for the bond state to
        // reach bonded.
        shadowOf(module).setCreatedBond(true);
        tap(module);
        await(() -> module.getBondState() == BluetoothDevice.BOND_BONDED);
        // An unbonded tap must leave the model's socket unconnected and the title unchanged.
        assertFalse(socket().isConnected());
        assertEquals(activity.getString(R.string.app_name), title());
    }

    @Test
    public void bondedDeviceEndsConnectedAndStaysReadyAfterTheScan() throws Exception {
        BluetoothSocket socket = connectModule();
        assertTrue(socket.isConnected());
        assertEquals(View.VISIBLE, activity.ll_type.getVisibility());
        // the scan's own stop, 10 s on, keeps the link ready: coming back starts no scan
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Pausing and resuming re-runs the resume path, which must not start a new scan while
        // linked.
        controller.pause().resume();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void tappingAnotherDeviceClosesTheFirstLink() throws Exception {
        BluetoothSocket first = connectModule();
        // Connecting to the second device replaces the model's socket, and the first must end
        // closed.
        BluetoothSocket second = connect(device("66:77:88:99:AA:BB", "OTHER", BluetoothDevice.BOND_BONDED));
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
    }

    @Test
    @Config(shadows = RefusingSocket.class)
    public void socketThatNeverConnectsEndsInTheFailureToast() throws Exception {
        open(true);
        tap(device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_BONDED));
        String failed = activity.getString(R.string.get_socket_failed);
        // The failure toast comes from the model's thread, so it is polled rather than checked
        // once.
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.app_name), title());
    }

    @Test
    public void deviceConnectedThroughAProfileIsConnected() throws Exception {
        BluetoothDevice module = device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_BONDED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(module);
        shadowOf(headset).addConnectedDevice(device("66:77:88:99:AA:BB", "OTHER", BluetoothDevice.BOND_BONDED));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // The headset proxy and its two connected devices are set before the screen is built, so
        // startup finds both through the profile.
        open(true);
        // each device gets a connect call; the last one is kept
        await(() -> title().equals("已连接：OTHER") && socket().isConnected());
    }

    @Test
    public void updateSendsTheFrameWithPasswordAndId() throws Exception {
        BluetoothSocket socket = connectModule();
        update("1234", "ABC");
        // Password "1234" and ID "ABC" appear byte for byte as 31 32 33 34 and 41 42 43 after the
        // flag 01.
        assertArrayEquals(frame("FA FA 40 01 31 32 33 34 41 42 43"), sent(socket));
    }

    @Test
    public void autoPairedUpdateSendsFlagZeroAndNoPassword() throws Exception {
        BluetoothSocket socket = connectModule();
        activity.rb_autoPaired.performClick();
        update("1234", "ABC");
        // Auto-paired mode writes flag 00 and four zero bytes even though a password was typed.
        assertArrayEquals(frame("FA FA 40 00 00 00 00 00 41 42 43"), sent(socket));
    }

    @Test
    public void refusedUpdatesToastAndSendNothing() throws Exception {
        BluetoothSocket socket = connectModule();
        // Each row holds a password, an ID and the toast that must refuse them. No refusal may
        // write anything: the first frame read below must be the one for "12", not one from a
        // refused update.
        String[][] refusals = {
                {"", "ABC", "请输入密码"},
                {"12345", "ABC", "长度过长，请确认"},
                {"1234", "", "请输入ID"},
                // 11 characters but 33 UTF-8 bytes
                {"1234", "模块模块模块模块模块模", "长度过长，请确认"},
        };
        for (String[] refusal : refusals) {
            update(refusal[0], refusal[1]);
            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
        }
        update("12", "ABC");
        // A two-character password is zero-filled to the four password bytes: 31 32 00 00.
        assertArrayEquals(frame("FA FA 40 01 31 32 00 00 41 42 43"), sent(socket));
    }

    @Test
    public void autoPairedLocksThePasswordFieldAndPasswordModeRestoresIt() {
        open(true);
        // Choosing auto-paired must clear the password option and stop the password field taking
        // focus.
        activity.rb_autoPaired.performClick();
        assertFalse(activity.rb_pwd.isChecked());
        assertFalse(activity.et_pwd.isFocusable());
        activity.rb_pwd.performClick();
        assertFalse(activity.rb_autoPaired.isChecked());
        assertTrue(activity.et_pwd.isFocusable());
    }

    @Test
    public void successReplyToastsAndClosesTheLinkAnotherLeavesItOpen() throws Exception {
        BluetoothSocket socket = connectModule();
        shadowOf(socket).getInputStreamFeeder().write(bytes("FB FB 41 00 00 00 00 00 40 FE FE"));
        // Real time lets the receive thread read the frame; idling then runs anything it posted to
        // the main thread.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(socket.isConnected());
        shadowOf(socket).getInputStreamFeeder().write(bytes(SUCCESS_REPLY));
        await(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()) && !socket.isConnected());
    }

    @Test
    public void receiveThreadCutsFramesAtTwoFeBytesAndClosesALostLink() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // Built without the activity, on the same service UUID the app uses, to test ReceiveThread
        // alone.
        BluetoothSocket socket = device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_BONDED)
                .createInsecureRfcommSocketToServiceRecord(UUID.fromString(SampleGattAttributes.UUID));
        socket.connect();
        // A copy-on-write list because frames are added on the receive thread while the test
        // thread reads them.
        List<String> frames = new CopyOnWriteArrayList<>();
        ReceiveThread thread = new ReceiveThread(socket, frames::add);
        thread.start();
        // the module sends, then goes away: the next read fails and the thread closes the socket
        Thread module = new Thread(new FutureTask<Void>(() -> {
            shadowOf(socket).getInputStreamFeeder().write(bytes("01 FE 02 FE FE 03 FE FE"));
            return null;
        }));
        module.start();
        // join returns once all eight bytes are in the feeder.
        module.join();
        await(() -> frames.size() == 2 && !socket.isConnected());
        // A lone FE does not end a frame; only FE FE does. "01 FE 02 FE FE" closes the first frame
        // and "03 FE FE" the second, each as uppercase hex pairs, each followed by a space.
        assertEquals(Arrays.asList("01 FE 02 FE FE ", "03 FE FE "), frames);
    }

    @Test
    public void aclDisconnectedRestoresTheTitleAndClosesTheLink() throws Exception {
        BluetoothSocket socket = connectModule();
        // A device with the same address as the linked module stands for it in the broadcast.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, adapter.getRemoteDevice("00:11:22:33:44:55"));
        assertEquals(activity.getString(R.string.app_name), title());
        assertEquals(View.INVISIBLE, activity.ll_type.getVisibility());
        assertFalse(socket.isConnected());
    }

    @Test
    public void aclConnectedChecksTheLinkAfterASecond() {
        open(true);
        // Discovery is stopped first, so finding it on again shows the connected-device handling
        // restarted it.
        adapter.cancelDiscovery();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", "MODULE", BluetoothDevice.BOND_BONDED));
        assertFalse(adapter.isDiscovering());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one second of looper time is enough for the delayed check to run.
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void closingTheScreenClosesTheLinkAndUnregistersTheReceiver() throws Exception {
        BluetoothSocket socket = connectModule();
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
        // No receiver left for ACTION_FOUND shows the screen unregistered its receiver on destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        BluetoothSocket socket = connectModule();
        model().disconnect();
        assertFalse(socket.isConnected());
        update("1234", "ABC");
        Thread.sleep(200);
        // After disconnect an update must write nothing; 200 ms of real time gives any send thread
        // a chance first.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }
}
