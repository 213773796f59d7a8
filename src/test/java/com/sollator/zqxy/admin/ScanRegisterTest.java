/*
 * Registers devices from their QR codes through the admin scan entry, the registration form, the
 * devices server and, for Bluetooth meters, the write-back to the meter. Tests cover invalid
 * codes, SN devices known only to the server, MAC devices, replacing a room's device, and meter
 * kinds that refuse a wrong category before accepting the right one. Each checks toasts, the
 * server record and, where a meter exists, the values written to it.
 */
package com.sollator.zqxy.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollator.zqxy.R;
import com.sollator.zqxy.ui.MainAdminActivity;
import com.sollator.zqxy.ui.admin.DeviceScanRegisterActivity;

import org.junit.Test;

import stub.meter.Meter;

/** Registering a device from its QR code: RegisterFragment's scan, the form, the server and the meter's write-back. */
public class ScanRegisterTest extends AdminJobTest {

    /**
     * Scans right away with scan rather than scanned, then gives the form a short run to load.
     */
    private void scanToForm(String code) {
        admin();
        host.clickText("扫码设备登记");
        scan(code);
        host.waitFor(DeviceScanRegisterActivity.class, 5_000);
        host.run(300);
    }

    /**
     * On failure the message shows the latest toast and the screen.
     */
    private void register(String toast) {
        host.click(R.id.device_register_btn);
        assertTrue(ShadowToastText() + " / " + host.screen(), host.runUntil(() -> toastIs(toast), 8_000));
    }

    private static String ShadowToastText() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** A meter of the given model code and kind, scanned, refused as one category and registered as another. */
    private Meter refusedThenRegistered(int model, int kind, String refusedCategory, String refusedType, String refusal,
                                        String category, String type) {
        // Uses room 102 on floor 1.
        return refusedThenRegistered(model, kind, refusedCategory, refusedType, refusal, category, type, "1层", "102");
    }

    /**
     * Scans one fixed MAC, submits a category the meter refuses, then switches category and
     * subtype on the same form and submits again.
     */
    private Meter refusedThenRegistered(int model, int kind, String refusedCategory, String refusedType, String refusal,
                                        String category, String type, String floor, String room) {
        // The MAC must match the one in the scanned code.
        Meter meter = new Meter("AA:BB:CC:00:00:03", model, kind, 0, 0).switchOn();
        scanToForm("https://d.example/r?type=MAC&dev=AA:BB:CC:00:00:03");
        fill(refusedCategory, refusedType, "1号楼", floor, room);
        register(refusal);
        // Only the category and subtype change; the room picked earlier is kept.
        pick(R.id.device_category_layout, category);
        host.clickText(type);
        register("设备登记成功");
        host.waitFor(MainAdminActivity.class, 3_000);
        assertEquals(36, meter.prjId);
        return meter;
    }

    @Test
    public void registersAnSnDeviceOnTheServerAlone() {
        admin();
        host.clickText("扫码设备登记");
        // A code without a type and a code with kind X are both rejected as invalid, and each
        // dialog is dismissed before the next scan.
        for (String notADevice : new String[]{"https://d.example/r?dev=SN0111", "SOLLATOR-Water,X,SN0111"}) {
            scanned(notADevice);
            waitShows("无效的二维码");
            host.clickText("确定");
        }
        // A type=SN code has no meter behind it, so registration goes to the server only.
        scanned("https://d.example/r?type=SN&dev=SN0111");
        host.waitFor(DeviceScanRegisterActivity.class, 5_000);
        host.run(300);
        assertTrue(host.screen(), host.shows("淋浴水表"));
        fill("洗浴", "淋浴水表", "1号楼", "1层", "102");
        register("设备登记成功");
        host.waitFor(MainAdminActivity.class, 3_000);
        String d = device("SN0111");
        // The device name joins subtype, building, floor and room with dashes.
        assertTrue(d, d.contains("\"PrjID\":36") && d.contains("\"FJName\":\"102\"")
                && d.contains("\"DevName\":\"淋浴水表-1号楼-1层-102\""));
    }

    @Test
    public void registersAMacDeviceAndWritesItBack() {
        Meter meter = new Meter("AA:BB:CC:00:00:01", 28, 0, 0, 0).switchOn();
        scanToForm("https://d.example/r?type=MAC&dev=AA:BB:CC:00:00:01");
        fill("洗浴", "淋浴水表", "1号楼", "1层", "102");
        register("设备登记成功");
        host.waitFor(MainAdminActivity.class, 3_000);
        String d = device("AA:BB:CC:00:00:01");
        assertTrue(d, d.contains("\"DevID\":" + meter.devId) && d.contains("\"FJName\":\"102\""));
        assertEquals(36, meter.prjId);
        // A shower meter gets type index 0 and device type 41.
        assertEquals(0, meter.typeIndex);
        assertEquals(41, meter.devTypeId);
    }

    @Test
    public void replacesTheDeviceOfAnOccupiedRoom() {
        Meter meter = new Meter("AA:BB:CC:00:00:02", 48, 0, 0, 0).switchOn();
        // A code of kind M carrying the MAC without colons is accepted too.
        scanToForm("SOLLATOR-Water,M,AABBCC000002");
        fill("洗浴", "淋浴水表", "1号楼", "1层", "101");
        host.click(R.id.device_register_btn);
        // Room 101 already holds a device, so submitting asks whether to replace it.
        host.runUntil(() -> host.shows("该房间已登记,是否进行替换?"), 5_000);
        host.clickText("替换");
        assertTrue(host.runUntil(() -> toastIs("设备登记成功"), 8_000));
        host.waitFor(MainAdminActivity.class, 3_000);
        // The replaced device loses its project (PrjID 0) and the new one takes the room.
        assertTrue(device("SN0101").contains("\"PrjID\":0"));
        assertTrue(device("AA:BB:CC:00:00:02").contains("\"FJName\":\"101\""));
        assertEquals(36, meter.prjId);
        assertEquals(41, meter.devTypeId);
    }

    @Test
    public void anSnDeviceReplacesTheRoomsDeviceOnTheServerAlone() {
        scanToForm("https://d.example/r?type=SN&dev=SN0999");
        fill("洗浴", "淋浴水表", "1号楼", "1层", "101");
        host.click(R.id.device_register_btn);
        host.clickText("替换");
        // For an SN device the toast reads as a replacement, not a registration.
        assertTrue(host.runUntil(() -> toastIs("设备替换成功"), 8_000));
        host.waitFor(MainAdminActivity.class, 3_000);
        assertTrue(device("SN0101").contains("\"PrjID\":0"));
        assertTrue(device("SN0999"), device("SN0999").contains("\"FJName\":\"101\""));
    }

    @Test
    public void registersACardReader() {
        scanToForm("SOLLATOR-Water,C,CR0002");
        fill("洗浴", "淋浴水表", "1号楼", "1层", "102");
        // A card reader is refused as a shower meter and accepted as a card reader.
        register("请选择正确的设备类别");
        pick(R.id.device_category_layout, "读卡器");
        host.clickText("读卡器");
        register("设备登记成功");
        host.waitFor(MainAdminActivity.class, 3_000);
        assertTrue(device("CR0002"), device("CR0002").contains("\"FJName\":\"102\""));
    }

    @Test
    public void aWasherMeterRegistersOnlyAsAWasher() {
        Meter meter = refusedThenRegistered(28, 2, "洗浴", "淋浴水表", "此设备不能登记为非洗衣机类型!", "洗衣", "滚筒洗衣机");
        // A washer meter gets type index 2 and device type 61.
        assertEquals(2, meter.typeIndex);
        assertEquals(61, meter.devTypeId);
    }

    @Test
    public void anAirConditionerMeterRegistersOnlyAsAnAirConditioner() {
        Meter meter = refusedThenRegistered(48, 5, "洗浴", "淋浴水表", "此设备不能登记为非空调类型!", "空调", "壁挂空调");
        // An air-conditioner meter gets type index 5 and device type 91.
        assertEquals(5, meter.typeIndex);
        assertEquals(91, meter.devTypeId);
    }

    @Test
    public void anOldMeterIsNoWasherAndKeepsItsOwnType() {
        Meter meter = refusedThenRegistered(23, 0, "洗衣", "滚筒洗衣机", "登记失败,旧设备不能登记为洗衣机,请重新登记!", "吹风机", "吹风机",
                "2层", "201");
        // This meter's type index stays -1, so its type 71 is checked on the server record
        // instead.
        assertEquals(-1, meter.typeIndex);
        assertTrue(device("AA:BB:CC:00:00:03").contains("\"DevTypeID\":71"));
    }
}
