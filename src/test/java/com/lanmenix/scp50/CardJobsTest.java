/*
 * Drives the home grid's card jobs through the UI and checks both the screen text and the rows the
 * server keeps. A shared helper goes from Main through the report-loss screen and the six-digit
 * password pad to the success screen, then back to Main, so each call leaves the app where the
 * next call can start.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmenix.host.AppTest;

import org.junit.Test;

/** The card jobs of the home grid: report a card lost and cancel the loss, found-card notices. */
public class CardJobsTest extends AppTest {

    /**
     * One helper serves both directions because the same button offers either action. The expected
     * label confirms which action is on offer before it is pressed, so a card left in the wrong
     * state fails at this check.
     */
    private void lostOrFound(String button, String result) {
        host.clickText("挂失");
        host.waitFor(ReportLost.class, 10_000);
        assertEquals(button, host.<android.widget.Button>find(R.id.report_lost_item_btn).getText().toString());
        host.click(R.id.report_lost_item_btn);
        // The password is entered one key at a time by the key labels. 123456 is the password the
        // login tests also use for this account.
        for (char c : "123456".toCharArray()) host.clickText(String.valueOf(c));
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen(), host.screen().contains(result));
        host.click(R.id.success_back);
        host.waitFor(Main.class, 10_000);
    }

    @Test
    public void reportsTheCardLostThenCancelsTheLoss() {
        login();
        lostOrFound("挂失", "挂失成功");
        // CardStatusNum becomes 2 after the loss and 1 again after cancelling. Each action writes
        // exactly one operation record.
        assertEquals("2", card.rows("cards", "CardAccNum", "5001").get(0).get("CardStatusNum"));
        lostOrFound("解挂", "解挂成功");
        assertEquals("1", card.rows("cards", "CardAccNum", "5001").get(0).get("CardStatusNum"));
        assertEquals(1, card.rows("optRecs", "AccNum", "1001", "TypeName", "挂失").size());
        assertEquals(1, card.rows("optRecs", "AccNum", "1001", "TypeName", "解挂").size());
    }

    @Test
    public void listsTheNoticesOfFoundCards() {
        login();
        host.clickText("拾卡");
        host.waitFor(PickCard.class, 10_000);
        // The notice list fills only after the activity opens, so the test waits for part of the
        // notice before checking the whole line.
        host.runUntil(() -> host.screen().contains("卡务中心"), 10_000);
        assertTrue(host.screen(), host.screen().contains("2024-10-05 15:20:00 | 姓名 | 校园卡 | 学工号 | 20240001 | 领卡地点 | 您的卡片已被拾到，请到卡务中心领取 | 拾卡人 | 王老师"));
    }
}
