/*
 * Drives a Bluetooth LE session with one device through a single process-wide instance. connect
 * checks location permission, scans for an advertiser whose address matches the configured id,
 * opens GATT, finds the service and enables notifications on the notify characteristic. A command
 * then runs a two-step exchange: it writes a random request and receives an encrypted session
 * random under flag 0x81. Once the previous write is acknowledged, it writes the connector-built
 * command, then decrypts the 0x89 reply with that random. Every outcome, timeouts included, goes
 * through sendResult to the handler, which passes reqCode, success, data and message to the
 * connector.
 */
package com.lanmenix.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.lanmenix.scp50.R;
import com.lanmenix.util.Utility;

import java.util.UUID;

/**
 * Serves as both the scan callback and the GATT callback, so startLeScan, stopLeScan, connectGatt
 * and all GATT events refer back to this one instance.
 */
public class BleManager extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    private static final int LOCATION_PERMISSION = 1006;
    /**
     * Serves as the delayed message id for the 15-second reply wait and as the what value the
     * handler treats as a timeout; it is not 1, so it reaches the connector as a failure.
     */
    private static final int TIMEOUT_MSG = 1012;

    private static final String KEY_DATA = "keyData";
    private static final String KEY_MSG = "keyMsg";

    /**
     * Configured device id; start requires 12 characters, and onLeScan compares all but its first
     * character with scanned addresses.
     */
    private String address;

    private static final UUID SERVICE_UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CH_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CH_UUID = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns on notifications
     * from the notify characteristic.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private BluetoothGatt mGatt;
    private BluetoothDevice device;

    private BluetoothManager manager;

    private BluetoothAdapter adapter;

    private boolean isDeviceFounded = false;
    /**
     * isReceived and isWritten gate sendBusData: the command goes out only after the session
     * random has arrived and the previous write was acknowledged, in whichever order those two
     * callbacks come.
     */
    private boolean isReceived = false;
    private boolean isWritten = false;
    /**
     * Set when a result is delivered; onDescriptorWrite checks it so that no random request is
     * sent for a request that has already ended.
     */
    private boolean isFinish = false;

    /**
     * Request in progress: 1003 means connect only, and any other value is passed to the connector
     * to build the command and tag the result.
     */
    private int reqCode;

    /**
     * Scanned address without colons; it is the input for the key that decrypts the session
     * random.
     */
    private String deviceAddress;
    /**
     * Session random from the last 0x81 notification; it is also the AES key for the 0x89 reply.
     */
    private byte[] random;

    /**
     * Reconnect attempts left; reset to 5 after each successful connect and again when the
     * attempts run out.
     */
    private int connectRetryTimes = 5;

    /**
     * A Handler built without a Looper binds to the looper of the thread that creates the
     * singleton, so connector results are delivered there and not on the thread that called
     * sendResult.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any result, the timeout included, cancels a pending timeout, so a late timeout does
            // not follow a delivered result.
            handler.removeMessages(TIMEOUT_MSG);
            isFinish = true;
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray(KEY_DATA);
            String message = bundle.getString(KEY_MSG);
            // A timeout message carries no bundle, so data is null and the text is replaced; its
            // what is 1012, not 1, so it counts as a failure.
            if (msg.what == TIMEOUT_MSG) {
                message = Utility.getResString(R.string.time_out);
            }
            if (connector != null) {
                // what == 1 marks a successful result
                connector.setResult(reqCode, msg.what == 1, data, message);
            }
        }
    };

    private BleConnector connector;
    private Context context;
    private byte[] nextData;
    private BluetoothStatusReceive receive;

    /**
     * The scan gives up after 10 seconds; the whole connect, from scan to enabled notifications,
     * gives up after 35 seconds.
     */
    private ScanTimer scanTimer = new ScanTimer(10000L, 10000L);
    private ConnectTimer connectTimer = new ConnectTimer(35000L, 35000L);

    private byte[] randomCommandData;

    private BleManager() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Initialization-on-demand holder: the instance is created on the first call, and the JVM's
     * class initialization makes that creation thread-safe.
     */
    public static BleManager getInstance() {
        return BLUETOOTH_HOLDER.MANAGER;
    }

    void setBluetoothId(String address) {
        this.address = address;
    }

    void setConnector(BleConnector connector) {
        this.connector = connector;
    }

    private void start() {
        // 12 characters matches a scanned address with its colons removed; any other id fails at
        // once as a connect-only request.
        if (address != null && address.length() == 12) {
            startBle();
        } else {
            reqCode = 1003;
            sendResult(false, null, Utility.getResString(R.string.bluetooth_id_error));
        }
    }

    boolean isBluetoothEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Registers the state receiver before asking the user to enable Bluetooth, so the adapter's
     * state change reaches the connector; isFinish is cleared for the request that follows.
     */
    void openBleAdapter(Activity activity) {
        receive = new BluetoothStatusReceive();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(receive, filter);
        isFinish = false;
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivity(intent);
    }

    private void startBle() {
        Utility.printLog("开始扫描");
        isDeviceFounded = false;
        // Both timers start together: the scan timer ends the scan, and the connect timer covers
        // the full path until onDescriptorWrite or closeBle cancels it.
        adapter.startLeScan(this);
        scanTimer.start();
        connectTimer.start();
    }

    private void stopScan() {
        scanTimer.cancel();
        if (adapter != null) {
            adapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // With no configured id there is nothing to match, so scanning stops.
        if (address == null) {
            stopScan();
            return;
        }
        String id = device.getAddress().replace(":", "");
        // Characters 1 to 11 are compared, skipping the first one on both sides: scanned
        // A1B2C3D4E5F6 matches configured 01B2C3D4E5F6, since both give 1B2C3D4E5F6.
        String shortId = id.substring(1, 12);
        Utility.printLog("id = " + shortId);
        if (shortId.equalsIgnoreCase(address.substring(1, 12))) {
            // The scan stops at the first match, so later advertisements start no second
            // connectGatt.
            stopScan();
            this.deviceAddress = id;
            this.device = device;
            isDeviceFounded = true;
            Utility.printLog("开始连接");
            mGatt = device.connectGatt(context, false, this);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Utility.printLog("onConnectionStateChange = " + status);
        // Any non-success status goes through reconnect; a success is split by the new state.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connectedOrDisconnected(gatt, newState);
        } else {
            reconnect();
        }
    }

    private void connectedOrDisconnected(BluetoothGatt gatt, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Only the connection stored in mGatt goes on to service discovery; a connect event
            // from any other connection object closes that object.
            if (mGatt == gatt) {
                gatt.discoverServices();
                connectRetryTimes = 5;
            } else {
                gatt.close();
            }
        } else {
            Utility.printLog("重连中");
            // A disconnect with success status reconnects on the same object without using a
            // retry.
            gatt.connect();
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * closeBle also cancels the connect timer. If the system still reports CONNECTING, retries
     * reset and the 35-second timer restarts instead of opening another connection. Otherwise a
     * new connection opens and one retry is used: starting from 5, the sixth failure in a row
     * reports a disconnect.
     */
    private void reconnect() {
        closeBle();
        if (connectRetryTimes > 0) {
            if (getConnectStatus() == BluetoothProfile.STATE_CONNECTING) {
                connectRetryTimes = 5;
                connectTimer.start();
                return;
            }
            mGatt = device.connectGatt(context, false, this);
            connectRetryTimes--;
        } else {
            connectRetryTimes = 5;
            reqCode = 1003;
            sendResult(false, null, Utility.getResString(R.string.bluetooth_disconnected));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Reports a disconnect and closes when the service or either characteristic is missing.
        BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
        if (gattService == null || gattService.getCharacteristic(WRITE_CH_UUID) == null
                || gattService.getCharacteristic(NOTIFY_CH_UUID) == null) {
            sendResult(false, null, Utility.getResString(R.string.bluetooth_disconnected));
            closeBle();
            return;
        }
        writeCharacteristic = gattService.getCharacteristic(WRITE_CH_UUID);
        notifyCharacteristic = gattService.getCharacteristic(NOTIFY_CH_UUID);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(DESCRIPTOR_UUID);
        // Notifications need both the local flag and the descriptor write; the device's answer to
        // the write arrives in onDescriptorWrite, which continues the sequence.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        // The first byte selects the frame: 0x81 carries the encrypted session random in bytes 1
        // to 16, and anything else is handled as a reply.
        int flag = data[0] & 0xff;
        if (flag == 0x81) {
            Utility.printLog("收到随机数");
            byte[] encrypted = new byte[16];
            System.arraycopy(data, 1, encrypted, 0, 16);
            // The key comes from BleConnector for the scanned address, so it depends on the device
            // found, not on the configured id.
            byte[] key = BleConnector.getRandomKey(deviceAddress);
            random = BleEncrypt.aesDecrypt(encrypted, key);
            // The connector builds the command with the fresh random; it is held until the random
            // request's write is acknowledged.
            nextData = connector.createCommandData(reqCode, random);
            isReceived = true;
            sendBusData();
        } else {
            optResult(data);
        }
    }

    /**
     * Relies on onServicesDiscovered having set writeCharacteristic.
     */
    private void writeData(BluetoothGatt gatt, byte[] data) {
        writeCharacteristic.setValue(data);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Utility.printLog("数据发送成功");
        // Marks the last write as acknowledged, whatever its status, and lets a waiting command go
        // out.
        isWritten = true;
        sendBusData();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Utility.printLog("写特征成功, reqCode = " + reqCode);
        connectTimer.cancel();
        // 1003 means connect only, so finished setup is itself the result. Any other code means
        // sendCommand ran while still connecting, and the random request is built and sent now.
        if (reqCode == 1003) {
            sendResult(true, null, null);
        } else {
            if (!isFinish) {
                // The 15-second reply timeout starts together with the random request.
                handler.sendEmptyMessageDelayed(TIMEOUT_MSG, 15000L);
                randomCommandData = BleConnector.getRandomCommand();
                writeData(gatt, randomCommandData);
            }
        }
    }

    private void sendBusData() {
        // All three values clear after sending, so the command's own write acknowledgement cannot
        // send it a second time.
        if (isReceived && isWritten && nextData != null) {
            writeData(mGatt, nextData);
            isWritten = false;
            isReceived = false;
            nextData = null;
        }
    }

    private void optResult(byte[] data) {
        int flag = data[0] & 0xff;
        // Replies other than 0x89 fail with a data error; for 0x89, bytes 1 to 16 are decrypted
        // with the session random, and a null result also fails.
        if (flag != 0x89) {
            sendResult(false, null, Utility.getResString(R.string.data_error));
        } else {
            byte[] encrypted = new byte[16];
            System.arraycopy(data, 1, encrypted, 0, 16);
            byte[] decrypted = BleEncrypt.aesDecrypt(encrypted, random);
            if (decrypted == null) {
                sendResult(false, null, Utility.getResString(R.string.data_error));
            } else {
                BleConnector.printArray("收到数据", decrypted);
                sendResult(true, decrypted, null);
            }
        }
    }

    /**
     * Sets up a connect-only request and keeps the application context for later connectGatt
     * calls; without location permission only the permission request is made and no scan starts.
     */
    void connect(Activity activity) {
        if (manager == null) {
            manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        isFinish = false;
        reqCode = 1003;
        context = activity.getApplicationContext();
        checkPermission(activity);
    }

    private void checkPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The runtime permission check exists only from API 23 on; below that, start runs
            // directly.
            int checkCallPhonePermission = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
            } else {
                start();
            }
        } else {
            start();
        }
    }

    /**
     * Queries the system through BluetoothManager, so the result reflects the link state rather
     * than local fields; with no stored connection or device it reports disconnected. manager is
     * set in connect.
     */
    int getConnectStatus() {
        if (mGatt != null && device != null) {
            return manager.getConnectionState(device, BluetoothProfile.GATT);
        } else {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    void closeBle() {
        Utility.printLog("close mGatt------------------");
        // Clears the exchange flags, stops scanning and the connect timer, turns notifications off
        // and closes the connection.
        isWritten = false;
        isReceived = false;
        stopScan();
        connectTimer.cancel();
        if (mGatt != null) {
            if (notifyCharacteristic != null) {
                mGatt.setCharacteristicNotification(notifyCharacteristic, false);
            }
            mGatt.close();
        }
    }

    /**
     * Releases the state receiver when it has not already unregistered itself after a state
     * change.
     */
    public void unregisterReceiver(Context context) {
        if (receive != null) {
            context.unregisterReceiver(receive);
            receive = null;
        }
    }

    private void sendResult(boolean isSuccess, byte[] data, String message) {
        Message msg = handler.obtainMessage();
        // Results are posted as what 1 for success or 2 for failure, with data and message carried
        // in the bundle; either may be null.
        msg.what = isSuccess ? 1 : 2;
        Bundle bundle = new Bundle();
        bundle.putByteArray(KEY_DATA, data);
        bundle.putString(KEY_MSG, message);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * If not connected and not connecting, reports failure as a connect-only request with no
     * message. While connecting it returns quietly and keeps reqCode, so onDescriptorWrite sends
     * the random request once setup finishes. When connected, the 15-second timeout starts and the
     * random request is written at once.
     */
    void sendCommand(int reqCode) {
        this.isFinish = false;
        this.isWritten = false;
        this.isReceived = false;
        this.reqCode = reqCode;
        if (mGatt == null || device == null || getConnectStatus() != BluetoothProfile.STATE_CONNECTED) {
            if (getConnectStatus() != BluetoothProfile.STATE_CONNECTING) {
                this.reqCode = 1003;
                sendResult(false, null, null);
            }
            return;
        }
        handler.sendEmptyMessageDelayed(TIMEOUT_MSG, 15000L);
        byte[] data = BleConnector.getRandomCommand();
        this.randomCommandData = data;
        writeData(mGatt, data);
    }

    private static final class BLUETOOTH_HOLDER {
        private static BleManager MANAGER = new BleManager();
    }

    private class ScanTimer extends CountDownTimer {
        private ScanTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            stopScan();
            // If a device was found, the scan just ends and the connect timer keeps watching the
            // connection.
            if (!isDeviceFounded) {
                sendResult(false, null, Utility.getResString(R.string.no_device_scanned));
                closeBle();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    private class ConnectTimer extends CountDownTimer {
        private ConnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Fires when setup does not reach onDescriptorWrite within 35 seconds of the last
            // start, whether from startBle or from reconnect.
            sendResult(false, null, Utility.getResString(R.string.time_out));
            closeBle();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    private class BluetoothStatusReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Notifies on TURNING_ON, then unregisters on any state change, so it reacts to
                // the first change only and a later ON calls nothing.
                if (blueState == BluetoothAdapter.STATE_TURNING_ON && connector != null) {
                    connector.onAdapterEnabled();
                }
                if (receive != null) {
                    context.unregisterReceiver(receive);
                    receive = null;
                }
            }
        }
    }
}
