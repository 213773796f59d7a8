/*
 * Drives the bath and drinking-water flows of the devices module against stub meters over a fake
 * Bluetooth link. Meters are found by a search or a scan, connected, started and stopped, and the
 * tests then check the screens, the charge shown and the meter's state. Further tests cover a
 * bound meter reappearing, the reservation query, meters in use or of another project, and an
 * account with no project.
 */
package com.sollator.zqxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.R;

import org.junit.Test;

import stub.meter.Meter;

/** Apartment bath and drinking water: bind a meter by search or scan, use it over Bluetooth, the reservation query. */
public class BathJobsTest extends DevicesJob {
    /**
     * The bath meter's MAC, shared by most tests.
     */
    private static final String BATH = "A4:C1:38:00:01:01";

    /** Taps the meter's state image and waits for the text it leads to. */
    private void tapMeter(String then) {
        host.click(R.id.device_state_img);
        waitShows(then);
    }

    @Test
    public void aMeterFoundBySearchIsUsedAndPaidThenShownAsTheBoundMeter() {
        // The stub meter is switched on before the app looks for it.
        Meter meter = new Meter(BATH, 28, 4, 101, 36).switchOn();
        openModule("20240001");
        host.clickText("洗澡");
        host.waitFor(BathChoseActivity.class, 5_000);
        host.clickText("搜索洗澡");
        host.waitFor(SearchBratheDeviceActivity.class, 5_000);
        // Two devices are found, but only the meter appears in the list, under its room name.
        host.bluetoothFinds("meter", BATH, "phone", "11:22:33:44:55:66");
        waitShows("101淋浴");
        host.clickText("连接");
        host.waitFor(Bath2Activity.class, 5_000);
        waitShows("开始使用");
        tapMeter("使用中，点击结束");
        // Starting sets the meter in use and gives it the balance the test expects.
        assertEquals(1, meter.useState);
        assertEquals(30000, meter.balance);
        meter.elapse(150); // three minutes begun at 0.03 yuan
        host.click(R.id.device_state_img);
        host.waitFor(EleConsumeActivity.class, 10_000);
        // 150 seconds begin three minutes, and 3 × 0.03 = 0.09 is the charge shown.
        assertTrue(host.screen(), shows("0.09"));
        assertEquals(0, meter.useState);

        // Two back presses return to the module's main screen.
        host.current().onBackPressed();
        host.run(300);
        host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        host.clickText("洗澡");
        // The bath page now shows the bound meter by building and room, and tapping it reconnects.
        waitShows("1号楼101");
        host.click(R.id.device_state_img);
        host.waitFor(Bath2Activity.class, 10_000);
        waitShows("开始使用");
    }

    @Test
    public void aScannedMeterOpensAndTheReservationQueryAnswers() {
        new Meter(BATH, 28, 4, 101, 36).switchOn();
        openModule("20240001");
        host.clickText("洗澡");
        host.clickText("扫码洗澡");
        host.waitFor(com.sollator.zqxy.ui.admin.AdminCaptureActivity.class, 5_000);
        // An unknown code is refused while the scanner stays open for the next scan.
        scan("not a meter");
        waitShows("无效的二维码");
        scan("SOLLATOR-Water,4," + BATH);
        host.waitFor(Bath2Activity.class, 10_000);
        waitShows("开始使用");
        host.current().onBackPressed();
        host.waitFor(BathChoseActivity.class, 5_000);
        host.clickText("查询预约");
        host.waitFor(WashingQueryActivity.class, 5_000);
        // With no reservation the query shows an empty answer.
        waitShows("暂无预约");
    }

    @Test
    public void aMeterInUseLeavesTheReservationQueryOnTheBathPage() {
        new Meter(BATH, 28, 4, 101, 36).switchOn();
        openModule("20240001");
        host.clickText("洗澡");
        host.clickText("扫码洗澡");
        host.waitFor(com.sollator.zqxy.ui.admin.AdminCaptureActivity.class, 5_000);
        scan("SOLLATOR-Water,4," + BATH);
        host.waitFor(Bath2Activity.class, 10_000);
        waitShows("开始使用");
        tapMeter("使用中，点击结束");                    // the account's order has no time left to count
        host.current().onBackPressed();
        host.waitFor(BathChoseActivity.class, 5_000);
        host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        host.clickText("洗澡");
        host.waitFor(BathChoseActivity.class, 5_000);
        host.run(2000);                                  // the order reply
        // The bath page still offers the reservation query after returning from a meter in use.
        assertTrue(host.screen(), shows("查询预约"));
    }

    @Test
    public void aDrinkingWaterMeterIsFoundAndUsed() {
        Meter meter = new Meter("A4:C1:38:00:01:05", 28, 5, 105, 36).switchOn();
        openModule("20240001");
        host.clickText("饮水");
        host.waitFor(DrinkChoseActivity.class, 5_000);
        host.clickText("搜索饮水");
        // The search finds a drinking and a bath meter, and only the drinking one is listed.
        host.bluetoothFinds("drink", "A4:C1:38:00:01:05", "bath", BATH);
        waitShows("1层饮水机");
        assertTrue(host.screen(), !shows("101淋浴"));
        host.clickText("连接");
        host.waitFor(Bath2Activity.class, 5_000);
        waitShows("开始使用");
        tapMeter("使用中，点击结束");
        meter.elapse(30);
        meter.stopAtDevice();
        host.waitFor(EleConsumeActivity.class, 10_000);
        // 30 seconds at the device end with 0.01 shown.
        assertTrue(host.screen(), shows("0.01"));
    }

    @Test
    public void aMeterInUseByAnotherAccountOrOfAnotherProjectIsNotStarted() {
        Meter meter = new Meter(BATH, 28, 4, 101, 36).switchOn();
        // The meter is preset as in use by account 1003, so the app must not take it over.
        meter.useState = 1;
        meter.accId = 1003;
        openModule("20240001");
        host.clickText("洗澡");
        host.clickText("扫码洗澡");
        scan("SOLLATOR-Water,4," + BATH);
        host.waitFor(Bath2Activity.class, 10_000);
        waitShows("该设备正在使用中");
        assertEquals(1003, meter.accId);

        // The meter is changed while the dialog is open, so the next tap sees another project and
        // no deal is started.
        meter.useState = 0;
        meter.prjId = 37;
        host.clickText("我知道了");
        tapMeter("设备与您的项目不一致");
        assertEquals(0, meter.dealsStarted);
    }

    @Test
    public void aScannedDrinkingWaterMeterIsKeptAsTheDrinkMeterNotTheBathMeter() {
        new Meter("A4:C1:38:00:01:05", 28, 5, 105, 36).switchOn();
        openModule("20240001");
        host.clickText("饮水");
        host.clickText("扫码饮水");
        // This code keeps the MAC's colons and is still accepted.
        scan("SOLLATOR-Water,5,A4:C1:38:00:01:05");
        host.waitFor(Bath2Activity.class, 10_000);
        waitShows("1层饮水机");
        host.current().onBackPressed();
        host.run(300);
        host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        host.clickText("饮水");
        // The drinking page shows the meter by building and floor.
        waitShows("1号楼1层");
        host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        host.clickText("洗澡");
        host.waitFor(BathChoseActivity.class, 5_000);
        host.run(500);
        // The bath page must not show the drinking meter.
        assertTrue(host.screen(), !shows("1号楼1层"));
    }

    @Test
    public void anAccountWithoutAProjectIsAskedToBindOneAndJoinsTheMetersProject() {
        Meter meter = new Meter(BATH, 28, 4, 101, 36).switchOn();
        host.launch(com.lanmenix.scp50.StartPage.class); // this account must first change its initial password
        host.waitFor(com.lanmenix.scp50.Login.class, 20_000);
        host.type(com.lanmenix.scp50.R.id.login_usr_name, "20240002");
        host.type(com.lanmenix.scp50.R.id.login_password, "654321");
        host.click(com.lanmenix.scp50.R.id.login_bt);
        host.waitFor(com.lanmenix.scp50.ForceSetPassword.class, 20_000);
        host.type(com.lanmenix.scp50.R.id.reset_password_new, "246810");
        host.type(com.lanmenix.scp50.R.id.reset_password_confirm, "246810");
        host.click(com.lanmenix.scp50.R.id.reset_password_commit);
        host.waitFor(com.lanmenix.scp50.Main.class, 20_000);
        host.bluetoothOn();
        host.clickText("浴室洗澡");
        host.waitFor(MainUserActivity.class, 20_000);
        host.clickText("充值");
        // The dialog asks the account to bind a project, and confirming opens the bath search.
        waitShows("取消");
        host.clickText("确定");
        host.waitFor(SearchBratheDeviceActivity.class, 5_000);
        host.bluetoothFinds("meter", BATH);
        waitShows("101淋浴");
        host.clickText("连接");
        host.waitFor(Bath2Activity.class, 10_000);
        waitShows("开始使用"); // the meter's project is now the account's
        host.click(R.id.device_state_img);
        waitShows(host.current().getString(R.string.yuebuzu_tips)); // an empty account gets no rate
        // No deal was started on the meter.
        assertEquals(0, meter.dealsStarted);
    }
}
