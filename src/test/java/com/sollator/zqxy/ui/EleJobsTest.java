/*
 * Tests the hair dryer and the charger from scan to settlement, with a stub Meter standing in for
 * the device. startFirstMode does the common part: scan, start, pick mode 0 and wait for the meter
 * to report use. Each test then checks the rate and time the meter received and how use ends. The
 * dryer runs until its time is over, and the charger is stopped early at the device. A third test
 * switches the meter off and follows the out-of-reach link to the help page.
 */
package com.sollator.zqxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanmenix.scp50.Web;

import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.R;

import org.junit.Test;

import stub.meter.Meter;

/** Hair dryer and charger: scan, choose a mode, the rate goes to the meter, timed use, settlement. */
public class EleJobsTest extends DevicesJob {

    /** Scans the device from the given menu entry, picks the first mode and returns the running meter. */
    private Meter startFirstMode(String entry, String mac, int kind, int devId, Class<?> modeScreen) {
        // The kind and MAC passed here are the ones written into the scanned text, so the scan
        // reaches this meter.
        Meter meter = new Meter(mac, 28, kind, devId, 36).switchOn();
        openModule("20240001");
        host.clickText(entry);
        scan("SOLLATOR-Water," + kind + "," + mac);
        host.waitFor(EleUsingActivity.class, 10_000);
        waitShows("开始使用");
        host.click(R.id.device_state_img);
        // asSubclass turns the Class<?> parameter into an Activity class for waitFor, and throws
        // if a non-Activity class is passed.
        host.waitFor(modeScreen.asSubclass(android.app.Activity.class), 5_000);
        waitShows("30.00元");
        host.click(R.id.ele_model_btn); // nothing chosen yet
        assertTrue(modeScreen.isInstance(host.current()));
        pick(R.id.gv_model, 0);
        host.click(R.id.ele_model_btn);
        host.waitFor(EleUsingActivity.class, 5_000);
        // useState becomes 1 once the meter has been started with the chosen mode.
        host.runUntil(() -> meter.useState == 1, 10_000);
        return meter;
    }

    @Test
    public void aHairDryerRunsItsModesTimeAndSettles() {
        Meter meter = startFirstMode("吹风机", "A4:C1:38:00:01:07", 7, 107, DryerModelActivity.class);
        // Mode 0 of the dryer gives the meter a price of 500 and 300 seconds.
        assertEquals(500, meter.price);
        assertEquals(300, meter.seconds);
        waitShows("吹风中..");
        // Letting the full 300 seconds pass ends the use at the meter. The settlement screen must
        // then show 0.5(元) and the mode name 快速, with the meter back at state 0.
        meter.elapse(300);
        idle(300);
        host.waitFor(EleConsumeActivity.class, 10_000);
        assertTrue(host.screen(), shows("0.5(元)") && shows("快速"));
        assertEquals(0, meter.useState);
    }

    @Test
    public void aChargerRunsItsModeAndAnEarlyStopAtTheDeviceSettles() {
        Meter meter = startFirstMode("其它", "A4:C1:38:00:01:08", 8, 108, ElectricityModelActivity.class);
        // The charger's first mode runs for 3600 seconds.
        assertEquals(3600, meter.seconds);
        waitShows("充电中..");
        // Only 600 of the 3600 seconds pass before the stop at the device, so settlement starts
        // before the time is over. It must show 1.0(元) and 1小时.
        meter.elapse(600);
        meter.stopAtDevice();
        host.waitFor(EleConsumeActivity.class, 10_000);
        assertTrue(host.screen(), shows("1.0(元)") && shows("1小时"));
    }

    @Test
    public void aDeviceOutOfReachLinksToTheHelpPage() {
        com.example.jooronjar.BluetoothService.sharedManager().stop(); // an earlier test's link
        // A switched-off meter cannot be reached, so the using screen shows 未连接到设备? instead of the
        // start button.
        new Meter("A4:C1:38:00:01:07", 28, 7, 107, 36).switchOff();
        openModule("20240001");
        host.clickText("吹风机");
        scan("SOLLATOR-Water,7,A4:C1:38:00:01:07");
        host.waitFor(EleUsingActivity.class, 10_000);
        waitShows("未连接到设备?");
        // Tapping the device name opens the help page lbssb.html from the devices server in the
        // library's Web screen.
        host.click(R.id.device_name_txt);
        host.waitFor(Web.class, 5_000);
        WebView web = host.find(com.lanmenix.scp50.R.id.web_view);
        assertEquals(devices.url() + "/h5/lbssb.html", shadowOf(web).getLastLoadedUrl());
    }
}
