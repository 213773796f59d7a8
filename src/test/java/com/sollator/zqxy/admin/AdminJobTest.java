package com.sollator.zqxy.admin;

import static org.junit.Assert.assertEquals;

import com.example.jooronjar.BluetoothService;
import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.R;
import com.sollator.zqxy.ui.MainAdminActivity;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;

import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/** The admin jobs' start: the card app's "浴室洗澡" tile with the card account that is an admin on the devices server. */
abstract class AdminJobTest extends DevicesJob {

    @Before
    public void dropTheMeterLink() {
        // the library's one BluetoothService outlives a test that ends on a connected screen
        BluetoothService.sharedManager().stop();
    }

    MainAdminActivity admin() {
        login("20249999", "123456");
        host.clickText("浴室洗澡");
        return host.waitFor(MainAdminActivity.class, 20_000);
    }

    /** A code read by the scanner screen, once it is on top. */
    void scanned(String text) {
        host.waitFor(AdminCaptureActivity.class, 5_000);
        scan(text);
    }

    /** Opens a list of the registration form and picks a row, once the list has come. */
    void pick(int layout, String row) {
        host.click(layout);
        host.runUntil(() -> host.find(R.id.spiner_layout).isShown(), 5_000);
        host.clickText(row);
    }

    /** The registration form: project, category and subtype, then the room. */
    void fill(String category, String subtype, String building, String floor, String room) {
        pick(R.id.project_name_layout, "蓝牙项目");
        pick(R.id.device_category_layout, category);
        host.runUntil(() -> host.find(R.id.spiner_layout).isShown(), 5_000);
        host.clickText(subtype);
        pick(R.id.select_area_layout, "东区");
        pick(R.id.select_building_layout, building);
        pick(R.id.select_floor_layout, floor);
        host.click(R.id.select_room_layout);
        host.runUntil(() -> host.find(R.id.spiner_layout).isShown(), 5_000);
        // each list is titled by its level, whatever the ids of the places above
        assertEquals("选择房间", ((TextView) host.find(R.id.spiner_title_txt)).getText().toString());
        host.clickText(room);
    }

    boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    String device(String snOrMac) {
        return devices.api().deviceJson(snOrMac);
    }
}
