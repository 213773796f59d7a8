package stub.water;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadow.api.Shadow;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a campus water controller, a Bluetooth LE device that is not to be had here. It
 * lives on Robolectric's Bluetooth shadows: it answers the phone's LE scan with its address, serves
 * the GATT service the app looks for (write ff01, notify ff04 with its 0x2902 descriptor on service
 * ff12), and answers each written frame a moment later through a notification, as a device does.
 *
 * Frames are 17 bytes. 0x01 asks for a session random: the answer is 0x81 + AES-128/ECB(random)
 * under a key made from the device's address (its six bytes last-first, then the sums and the
 * differences of neighbouring bytes). A command is 0x09 + AES(16-byte block, key = the random), the
 * block's last byte a CRC-8 (polynomial 0x07) of the first 15; a bad CRC gets no answer. The
 * answer is 0x89 + AES(block). Commands (the YT controller's): f0 status (answers wallet number at
 * byte 2, valve at byte 5), f1 open / close (byte 13: 1 opens; closing answers the valve at byte 1
 * and the charge in cents, 3 bytes little-endian, at byte 2), f2 terminal closed. The UMC
 * controller's: e3 status (valve at byte 1, no pending record at byte 2), e1 open / close (wallet
 * at byte 8, byte 10: 1 opens; answers the valve at byte 1 and, on closing, the charge in cents, 4
 * bytes little-endian, at byte 2).
 */
public class WaterControllerStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final byte[] addressKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom rng = new SecureRandom();
    private byte[] random;
    private int valve;
    private int walletNum;
    private long flowCents;

    /** A controller with the given address ("A1:B2:C3:D4:E5:F6"). */
    public WaterControllerStandIn(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
        addressKey = key(address.replace(":", ""));
    }

    /** Answers the LE scans that are running with the device's advertisement. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Water runs while the valve is open: the cents it costs are charged when it closes. */
    public void flow(long cents) {
        if (valve == 1) {
            flowCents += cents;
        }
    }

    public int valve() {
        return valve;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                main.post(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    byte[] answer = answer(frame);
                    if (answer != null) {
                        notify.setValue(answer);
                        app.onCharacteristicChanged(g, notify);
                    }
                });
            }
        });
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        ((ShadowBluetoothManager) Shadow.extract(manager)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        main.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private byte[] answer(byte[] frame) {
        if ((frame[0] & 0xff) == 0x01) {
            random = new byte[16];
            rng.nextBytes(random);
            return frame(0x81, aes(Cipher.ENCRYPT_MODE, random, addressKey));
        }
        if ((frame[0] & 0xff) != 0x09 || random == null) {
            return null;
        }
        byte[] command = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 1, 17), random);
        if (crc8(command, 15) != (command[15] & 0xff)) {
            return null;
        }
        byte[] reply = new byte[16];
        reply[0] = command[0];
        switch (command[0] & 0xff) {
            case 0xf0:
                reply[2] = (byte) walletNum;
                reply[5] = (byte) valve;
                break;
            case 0xf1:
                walletNum = command[8] & 0xff;
                if (command[13] == 1) {
                    valve = 1;
                    flowCents = 0;
                } else {
                    valve = 0;
                    for (int i = 0; i < 3; i++) {
                        reply[2 + i] = (byte) (flowCents >> (8 * i));
                    }
                }
                reply[1] = (byte) valve;
                break;
            case 0xf2:
                break;
            case 0xe3:
                reply[1] = (byte) valve;
                break;
            case 0xe1:
                walletNum = command[8] & 0xff;
                if (command[10] == 1) {
                    valve = 1;
                    flowCents = 0;
                } else {
                    valve = 0;
                    for (int i = 0; i < 4; i++) {
                        reply[2 + i] = (byte) (flowCents >> (8 * i));
                    }
                }
                reply[1] = (byte) valve;
                break;
            default:
                return null;
        }
        reply[15] = (byte) crc8(reply, 15);
        return frame(0x89, aes(Cipher.ENCRYPT_MODE, reply, random));
    }

    private static byte[] frame(int flag, byte[] block) {
        byte[] frame = new byte[17];
        frame[0] = (byte) flag;
        System.arraycopy(block, 0, frame, 1, 16);
        return frame;
    }

    private static byte[] key(String hex) {
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(10 - 2 * i, 12 - 2 * i), 16);
        }
        byte[] key = Arrays.copyOf(b, 16);
        for (int i = 0; i < 5; i++) {
            key[6 + i] = (byte) (b[i] + b[i + 1]);
            key[11 + i] = (byte) (b[i] - b[i + 1]);
        }
        return key;
    }

    private static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xff;
            }
        }
        return crc;
    }

    private static byte[] aes(int mode, byte[] block, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
