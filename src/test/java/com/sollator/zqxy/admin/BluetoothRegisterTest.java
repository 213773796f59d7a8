/*
 * Registers a Bluetooth device through the admin menu's two entries, a search or a QR scan, and
 * then through the shared registration form. Both tests end in the same tail, which fills room
 * 102, submits and checks the toast, the server record and the project the meter was given.
 */
package com.sollator.zqxy.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollator.zqxy.R;
import com.sollator.zqxy.ui.SearchAdminDeviceActivity;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;
import com.sollator.zqxy.ui.admin.BluetoothDeviceRegisterActivity;
import com.sollator.zqxy.ui.admin.DeviceScanRegisterActivity;

import org.junit.Test;

import stub.meter.Meter;

/** The Bluetooth-registration menu: a device found by a search, or scanned, goes to the registration form. */
public class BluetoothRegisterTest extends AdminJobTest {

    /**
     * The shared tail waits for the form, fills the shower meter into room 102, submits and
     * expects the success toast; back names the screen the app returns to, which differs between
     * the two entries.
     */
    private void registerInRoom102(Meter meter, Class<? extends android.app.Activity> back) {
        host.waitFor(DeviceScanRegisterActivity.class, 5_000);
        fill("洗浴", "淋浴水表", "1号楼", "1层", "102");
        host.click(R.id.device_register_btn);
        assertTrue(host.runUntil(() -> toastIs("设备登记成功"), 8_000));
        host.waitFor(back, 3_000);
        // The server's record for the MAC must now carry the room name.
        assertTrue(device(meter.mac).contains("\"FJName\":\"102\""));
        assertEquals(36, meter.prjId);
    }

    @Test
    public void registersADeviceFoundBySearch() {
        Meter meter = new Meter("AA:BB:CC:00:00:04", 28, 0, 0, 0).switchOn();
        host.bluetoothOn();
        admin();
        host.clickText("蓝牙设备登记");
        host.click(R.id.bluetooth_serach_register_layout);
        host.waitFor(SearchAdminDeviceActivity.class, 5_000);
        // The fake scan reports one device with this name and MAC, which the list then shows.
        host.bluetoothFinds("JR-W", meter.mac);
        assertTrue(host.screen(), host.shows("MAC：" + meter.mac));
        host.clickText("连接");
        registerInRoom102(meter, BluetoothDeviceRegisterActivity.class);
    }

    @Test
    public void registersAScannedDeviceWithTheServersRecord() {
        Meter meter = new Meter("A4:C1:38:00:01:11", 28, 0, 0, 0).switchOn();
        admin();
        host.clickText("蓝牙设备登记");
        host.click(R.id.bluetooth_scan_register_layout);
        // The code's last field is the meter's MAC without colons.
        scanned("SOLLATOR-Water,4,A4C138000111");
        host.waitFor(DeviceScanRegisterActivity.class, 5_000);
        // The form is prefilled from the server's record of the scanned device.
        assertTrue(host.screen(), host.runUntil(() -> host.shows("淋浴水表"), 3_000));
        registerInRoom102(meter, AdminCaptureActivity.class);
        // The device id from the server is written back to the meter.
        assertEquals(111, meter.devId);
    }
}
