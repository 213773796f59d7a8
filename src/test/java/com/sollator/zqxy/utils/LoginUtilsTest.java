/*
 * Tests the module's entry from the card app's tile and its session rule against the devices
 * server. A user lands on the service menu and leaves with back. An administrator gets the
 * registration menu. Once the server's clock has moved a day past the login, the next request is
 * refused and the module logs out back to Main.
 */
package com.sollator.zqxy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmenix.scp50.Main;
import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.ui.MainAdminActivity;
import com.sollator.zqxy.ui.MainUserActivity;

import org.junit.Test;

/** The module's way in from the card app's tile (LoginUtils.login) and its session rule. */
public class LoginUtilsTest extends DevicesJob {

    @Test
    public void theTileLogsAUserIntoTheServiceMenuAndBackLeavesTheModule() {
        openModule("20240001");
        // The user menu is recognised by three of its entries.
        assertTrue(host.screen(), shows("蓝牙项目") && shows("我的账单") && shows("绑定校园卡"));
        host.current().onBackPressed();
        host.waitFor(Main.class, 5_000);
    }

    @Test
    public void anAdministratorGetsTheRegistrationMenu() {
        // Logs in as the administrator account directly; the tile then opens MainAdminActivity
        // instead of the user menu, and the wait allows up to 20 s.
        login("20249999", "123456");
        host.clickText("浴室洗澡");
        host.waitFor(MainAdminActivity.class, 20_000);
    }

    @Test
    public void anExpiredLoginAnswersSevenAndTheModuleLogsOut() {
        openModule("20240001");
        host.clickText("洗澡");
        // Moves the server's time on by 24 × 60 = 1440 minutes, so the next request, the booking
        // query, is made on a stale login.
        devices.api().advanceMinutes(24 * 60);
        host.clickText("查询预约");
        waitShows("登录已失效");
        // Confirming the 登录已失效 dialog leaves the module for the card app's Main.
        host.clickText("确定");
        host.waitFor(Main.class, 5_000);
    }
}
