/*
 * Drives the air-conditioner screen against a stub meter and the fake devices server. Each test
 * builds a Meter, reaches the screen by scanning from the service menu's other-devices entry, and
 * then checks both the screen text and the meter and server state. The meter's preset state
 * decides which branch the screen takes: started, already running, a project mismatch, or too few
 * cards.
 */
package com.sollator.zqxy.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollator.zqxy.R;
import com.sollator.zqxy.ui.AirUsingActivity;

import org.junit.Test;

import stub.meter.Meter;

/** The air conditioner of a room, reached by scanning it from the service menu's "other devices" (capture_type 255). */
public class AirUsingTest extends AdminJobTest {

    /**
     * Switches the meter on, logs in as account 20240001 and scans a code built from the MAC
     * without colons, for example "A4:C1:38:00:01:09" gives "SOLLATOR-Water,9,A4C138000109".
     */
    private Meter open(Meter meter) {
        meter.switchOn();
        openModule("20240001");
        host.click(R.id.one_other);
        scanned("SOLLATOR-Water,9," + meter.mac.replace(":", ""));
        host.waitFor(AirUsingActivity.class, 5_000);
        return meter;
    }

    @Test
    public void startsTheAirConditionerOfTheRoomWithTheCardsValidity() {
        Meter meter = open(new Meter("A4:C1:38:00:01:09", 48, 5, 109, 36));
        waitShows("空调已开启");
        waitShows("2099-06-30");
        assertTrue(host.screen(), shows("东区-1号楼-1层-101"));
        assertEquals(1, meter.useState);
        assertEquals(1001, meter.accId);
        // The server side must record the same account as the meter's user.
        assertEquals(1001, devices.api().usedBy(meter.mac));
        // stopped at the device: the record is taken off the meter, the order settled, and it starts again
        meter.stopAtDevice();
        waitShows("开始使用");
        assertEquals(1, meter.recordsRead);
        assertEquals(0, meter.useState);
        // Settling the order clears the server's user back to 0, which can lag behind the screen,
        // hence the wait.
        assertTrue(host.runUntil(() -> devices.api().usedBy(meter.mac) == 0, 5_000));
        // Tapping the state image starts the device again for the same account.
        host.click(R.id.device_state_img);
        waitShows("空调已开启");
        assertEquals(1, meter.useState);
        assertEquals(1001, devices.api().usedBy(meter.mac));
    }

    @Test
    public void aRunningAirConditionerShowsItsStateAndTheRoomsCards() {
        Meter meter = new Meter("A4:C1:38:00:01:13", 48, 5, 113, 36);
        // The meter is preset as already running for account 1002 before the screen opens.
        meter.useState = 1;
        meter.accId = 1002;
        open(meter);
        waitShows("还有1名房间人员未购买空调卡,请购买足够卡后再使用。");
        host.clickText("申诉");
        waitShows("空调已开启");
    }

    @Test
    public void aMeterOfAnotherProjectIsNotStarted() {
        // The only change from the first test is the last Meter argument, 37 instead of 36, and
        // the screen then reports the device as changed and does not start it.
        Meter meter = open(new Meter("A4:C1:38:00:01:09", 48, 5, 109, 37));
        waitShows("该设备信息已修改，请联系管理员");
        host.clickText("我知道了");
        assertEquals(0, meter.useState);
    }

    @Test
    public void aRoomWithoutEnoughCardsIsToldHowManyAreMissing() {
        // This meter's room is the one the server reports as one card short.
        Meter meter = open(new Meter("A4:C1:38:00:01:13", 48, 5, 113, 36));
        waitShows("还有1名房间人员未购买空调卡,请购买足够卡后再使用。");
        assertTrue(host.screen(), shows("购卡"));
        assertEquals(0, meter.useState);
    }
}
