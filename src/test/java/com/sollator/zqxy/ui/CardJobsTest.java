/*
 * Drives the campus-card flow through the test host for account 20240001. A reader code is scanned
 * and the bind is confirmed. The card is bound again through the change link after
 * devices.api().placeCard is called for reader CR0001, then unbound. The menu's binding entry is
 * the check throughout: it opens the scanner while no card is bound and the bound-card screen once
 * one is.
 */
package com.sollator.zqxy.ui;

import static org.junit.Assert.assertEquals;

import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The campus card: bind by scanning a card reader, unbind, change card. */
public class CardJobsTest extends DevicesJob {

    @Test
    public void aCardIsBoundAtAReaderThenUnboundAndChanged() {
        openModule("20240001");
        host.click(R.id.my_card_bind);
        host.waitFor(CardScanActivity.class, 5_000);
        // The same reader code with M in place of C is refused as an invalid QR code, and the
        // scanner stays open for the C form that follows.
        scan("SOLLATOR-Water,M,CR0001");
        waitShows("无效的二维码");
        scan("SOLLATOR-Water,C,CR0001");
        host.waitFor(CardBindLoadingActivity.class, 10_000);
        waitShows("确认是否绑定该卡片");
        host.clickText("确定");
        host.waitFor(CardBindSucessActivity.class, 15_000);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the check after the change can only pass on a new 绑定成功
        // toast.
        ShadowToast.reset();
        // Going back to the menu and in again shows the bind held: the entry now opens the
        // bound-card screen, not the scanner.
        host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        host.click(R.id.my_card_bind);
        host.waitFor(CardBindSucessActivity.class, 5_000);

        devices.api().placeCard("CR0001", "20005678");
        host.click(R.id.card_change_tv);
        host.waitFor(CardScanActivity.class, 5_000);
        scan("SOLLATOR-Water,C,CR0001");
        host.waitFor(CardBindLoadingActivity.class, 10_000);
        waitShows("确认是否绑定该卡片");
        host.clickText("确定");
        host.waitFor(CardBindSucessActivity.class, 15_000);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());

        // Unbinding asks for confirmation and ends with the 解绑成功 toast. The extra second of run
        // lets the screens settle before backing out.
        host.click(R.id.card_unbind_tv);
        waitShows("确认是否解绑该卡片");
        host.clickText("确定");
        host.runUntil(() -> "解绑成功".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        host.run(1000);
        // Each back press gets 300 ms to take effect before the top screen is checked again.
        while (!(host.current() instanceof MainUserActivity)) { // the screen the change started from
            host.current().onBackPressed();
            host.run(300);
        }
        // With the card unbound, the entry leads to the scanner again.
        host.click(R.id.my_card_bind);
        host.waitFor(CardScanActivity.class, 5_000);
    }
}
