/*
 * Drives the admin screen that sets a bathroom's machine number. The tests switch projects and
 * check the listed numbers, pick a bathroom through four levels and start and leave setting mode,
 * or press set and exit with no bathroom chosen.
 */
package com.sollator.zqxy.admin;

import static org.junit.Assert.assertTrue;

import com.sollator.zqxy.R;
import com.sollator.zqxy.ui.AdminDeviceSettingNumberActivity;
import com.sollator.zqxy.ui.MainAdminActivity;

import org.junit.Test;

public class SettingNumberTest extends AdminJobTest {

    /**
     * The screen counts as loaded once it shows the shower meter number 41 from the first project.
     */
    private void open() {
        admin();
        host.clickText("设置机号");
        host.waitFor(AdminDeviceSettingNumberActivity.class, 5_000);
        host.runUntil(() -> host.shows("淋浴水表编号：41"), 5_000);
    }

    @Test
    public void setsABathroomsNumberAndExits() {
        open();
        // Picking another project and campus replaces the list, which then shows the hair dryer
        // number 71; picking back restores the first list.
        host.clickText("蓝牙项目");
        host.clickText("南校区");
        host.runUntil(() -> !host.shows("淋浴水表编号：41"), 5_000);
        assertTrue(host.screen(), host.shows("吹风机编号：71"));
        host.clickText("南校区");
        host.clickText("蓝牙项目");
        host.runUntil(() -> host.shows("淋浴水表编号：41"), 5_000);

        host.click(R.id.setting_number_bath_layout);
        // Area, building, floor and bathroom are chosen in order, and their joined path appears on
        // screen.
        for (String level : new String[]{"东区", "浴室楼", "一层", "男浴室"}) {
            host.clickText(level);
        }
        assertTrue(host.screen(), host.shows("东区-浴室楼-一层-男浴室"));
        host.click(R.id.setting_number_set_btn);
        assertTrue(host.runUntil(() -> toastIs("已进入设置，请在水表上设置机号"), 5_000));
        host.click(R.id.setting_number_exit_set_btn);
        host.waitFor(MainAdminActivity.class, 5_000);
    }

    @Test
    public void setNeedsABathroomAndExitWithoutOneLeavesAtOnce() {
        open();
        host.click(R.id.setting_number_set_btn);
        // The toast appears at once, with no server round trip.
        assertTrue(toastIs("请选择澡堂"));
        host.click(R.id.setting_number_exit_set_btn);
        // Exit with no bathroom chosen returns to the main admin screen within one second.
        host.waitFor(MainAdminActivity.class, 1_000);
    }
}
