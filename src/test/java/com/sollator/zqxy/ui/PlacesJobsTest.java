/*
 * Covers the remaining menu services: the bathhouse drill-down, washing, repair, the FAQ page, and
 * leaving the module. The bathhouse test walks a popup list one level per pick: area, building,
 * floor, room, then the room's meters with free and in-use counts. The washer test finds the
 * washer by a Bluetooth search instead of a scan, then runs its second mode on a stub Meter. The
 * last test checks the repair form's toasts and the FAQ page served by the devices server, then
 * backs out through the menu to the card app's Main.
 */
package com.sollator.zqxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.GridView;

import com.lanmenix.scp50.Main;
import com.lanmenix.scp50.Web;
import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.meter.Meter;

/** Bathhouse availability, washing, repair and FAQ, and back out to the card app. */
public class PlacesJobsTest extends DevicesJob {

    @Test
    public void theBathhouseDrillDownEndsInItsMetersWithFreeAndInUseCounts() {
        openModule("20240001");
        host.clickText("澡堂");
        host.waitFor(BathOrderActivity.class, 5_000);
        host.clickText("请选择澡堂");
        waitShows("东区 | 西区");
        // Picks 东区 from the list of areas, which then shows that area's buildings.
        pick(R.id.bath_order_pop_list, 0);
        waitShows("1号楼 | 浴室楼");
        // Picking the second building, 浴室楼, shows the path chosen so far above its floors.
        pick(R.id.bath_order_pop_list, 1);
        waitShows("已选：东区-浴室楼 | 一层");
        pick(R.id.bath_order_pop_list, 0);
        waitShows("男浴室 | 女浴室");
        // The 上一级 entry steps back one level, from rooms to floors.
        host.clickText("< 上一级");
        waitShows("-一层 | 一层"); // the floors again
        pick(R.id.bath_order_pop_list, 0);
        waitShows("男浴室 | 女浴室");
        pick(R.id.bath_order_pop_list, 0);
        // At the last level the list holds the room's meters: one free and one in use.
        waitShows("空闲：1台");
        assertTrue(host.screen(), shows("使用中：1台") && shows("男浴室1号 | 空闲") && shows("男浴室2号 | 使用中"));
    }

    @Test
    public void aWasherIsFoundAndRunsAMode() {
        Meter meter = new Meter("A4:C1:38:00:01:06", 28, 2, 106, 36).switchOn();
        openModule("20240001");
        host.clickText("洗衣");
        host.waitFor(WashingChosActivity.class, 5_000);
        host.clickText("搜索洗衣机");
        // The search reports two devices, a washer and a bath, and the washer's entry 1层洗衣机 must
        // appear for connecting.
        host.bluetoothFinds("washer", "A4:C1:38:00:01:06", "bath", "A4:C1:38:00:01:01");
        waitShows("1层洗衣机");
        host.clickText("连接");
        host.waitFor(WashingActivity.class, 10_000);
        waitShows("开始使用");
        host.runUntil(() -> ((GridView) host.find(R.id.gv_model)).getCount() > 1, 10_000); // the modes' reply
        // Index 1 is the second mode, which is why the wait above needs more than one entry. It
        // gives the meter a price of 2000.
        pick(R.id.gv_model, 1);
        host.click(R.id.device_state_img);
        host.runUntil(() -> meter.useState == 1, 10_000);
        assertEquals(2000, meter.price);
        // Letting 1200 seconds pass ends the wash. Settlement must then show 2.0(元) and the mode
        // 快洗.
        meter.elapse(1200);
        host.waitFor(EleConsumeActivity.class, 10_000);
        assertTrue(host.screen(), shows("2.0(元)") && shows("快洗"));
    }

    @Test
    public void aRepairIsReportedTheFaqOpensAndBackLeavesTheModule() throws Exception {
        openModule("20240001");
        host.click(R.id.my_repair_layout);
        host.waitFor(RepairActivity.class, 5_000);
        // Submitting with no content gives the hint toast instead of sending.
        host.click(R.id.repair_submit_btn);
        assertEquals(host.current().getString(R.string.zqxy_repair_hint), ShadowToast.getTextOfLatestToast());
        host.type(R.id.repair_content_et, "水不热");
        host.click(R.id.repair_submit_btn);
        host.runUntil(() -> host.current().getString(R.string.zqxy_repair_sent).equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals(host.current().getString(R.string.zqxy_repair_sent), ShadowToast.getTextOfLatestToast());
        host.run(500);
        // After sending, the repair screen may already have gone back to the menu, so back is
        // pressed only if it is still on top.
        if (host.current() instanceof RepairActivity) host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        host.click(R.id.my_question);
        host.waitFor(Web.class, 5_000);
        // the FAQ page of the devices server, which serves it
        String faq = shadowOf((WebView) host.find(com.lanmenix.scp50.R.id.web_view)).getLastLoadedUrl();
        assertEquals(devices.url() + "/h5/cjwt.html", faq);
        // Reads the FAQ page over HTTP from that URL and looks for one of its questions, proving
        // the server really serves it.
        assertTrue(new String(new URL(faq).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("如何开始洗澡？"));
        host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        // A back press from the module's menu leaves the module for the card app's Main.
        host.current().onBackPressed();
        host.waitFor(Main.class, 5_000);
    }
}
