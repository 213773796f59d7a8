/*
 * Checks the card's bill and related screens through Host after login. The bill groups deals under
 * month headers. Each row opens a detail screen chosen by its kind, and a month header opens that
 * month's statistics. One test inserts zero-amount deals and draws the statistics pie chart.
 * Others cover the Bills tab's consume-only filter and the card's consume and door authority tabs.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lanmenix.host.AppTest;
import com.lanmenix.widget.SumPieChart;

import org.junit.Test;

/** The card bill with its detail screens and the month's statistics, the Bills tab's filter, the card's authority. */
public class BillTest extends AppTest {

    /**
     * Logs in and opens CardDetail, the screen where the bill and authority buttons live.
     */
    private void openCardDetail() {
        login();
        host.click(R.id.main_card_area_more);
        host.waitFor(CardDetail.class, 10_000);
    }

    /**
     * Opens a bill row by its text and waits for the expected detail screen and text, with the
     * screen's text as the failure message. It then presses back and waits for EpBill, so
     * consecutive calls each start from the bill.
     */
    private void detail(String row, Class<? extends android.app.Activity> screen, String shows) {
        host.clickText(row);
        host.waitFor(screen, 10_000);
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(shows), 10_000));
        host.current().onBackPressed();
        host.waitFor(EpBill.class, 10_000);
    }

    @Test
    public void theBillGroupsByMonthAndOpensEachDetailAndTheMonthsStatistics() {
        openCardDetail();
        host.click(R.id.card_detail_bill);
        host.waitFor(EpBill.class, 10_000);
        // The joined screen text shows the October header, its two deals newest first, and then
        // the September header.
        assertTrue(host.runUntil(() -> host.screen().contains(
                "2024-10 | 08日 | 11:52 | 消费 | 校园卡 | -12.50 | 02日 | 09:30 | 银行转账 | 校园卡 | 50.00 | 2024-09 | 15日"), 10_000));
        detail("消费", ConsumeDetail.class, "商户 | 第一食堂 | 终端 | 一食堂3号窗口");
        detail("银行转账", RechargeDetail.class, "银行卡号 | 6222 **** **** 1234 | 充值渠道 | 银行圈存");
        detail("补助", SubsidyDetail.class, "状态 | 已领取 | 补助批次 | 202409");
        // Clicking a month header opens that month's statistics. Here October's totals are 12.50
        // consumed and 50.00 recharged.
        host.clickText("2024-10");
        host.waitFor(DealStatistics.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("10 | 月 | 2024 | 年 | 消费 | 12.50"), 10_000));
        assertTrue(host.screen().contains("充值 | 50.00"));
    }

    @Test
    public void aMonthWhoseConsumptionSumsToZeroDrawsItsChart() {
        // Adds two November deals, type numbers 1 and 2, each of 0 cents. November's consumption
        // therefore sums to zero.
        for (String type : new String[]{"1", "2"}) {
            card.insert("deals", "PayRecNum", "1" + type, "CardAccNum", "5001", "WalletNum", "1",
                    "Time", "2024-11-0" + type + " 12:00:00", "FeeCategory", "1", "TypeNum", type,
                    "TypeName", "消费" + type, "Cents", "0", "BalanceCents", "10000");
        }
        login();
        host.clickText("账单");
        assertTrue(host.runUntil(() -> host.screen().contains("2024-11"), 10_000));
        host.clickText("2024-11");
        host.waitFor(DealStatistics.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("消费2 | 0.00"), 10_000));
        SumPieChart chart = host.find(R.id.deal_statistics_chart_pie);
        // The chart is drawn onto a 480×800 bitmap. The test passes as long as draw returns
        // without throwing.
        chart.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theBillsTabFilterShowsOnlyConsumption() {
        login();
        host.clickText("账单");
        host.clickText("筛选");
        host.waitFor(DealFilter.class, 10_000);
        // Picking the consume filter returns to Main, whose Bills tab then reloads with only
        // consumption.
        host.click(R.id.my_deal_filter_consume);
        host.waitFor(Main.class, 10_000);
        // the list empties, then shows the consumption alone
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(
                "2024-10 | 08日 | 11:52 | 消费 | 校园卡 | -12.50 | 已全部加载"), 10_000));
        // Transfers and subsidies must be gone from the filtered list.
        assertFalse(host.screen().contains("银行转账"));
        assertFalse(host.screen().contains("补助"));
    }

    @Test
    public void theAuthorityTabsListConsumeAndDoorRights() {
        openCardDetail();
        host.click(R.id.card_detail_authority);
        host.waitFor(CardAuthority.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("第一食堂 | 06:00-22:00 | 200.00 | 校园超市"), 10_000));
        // The door tab replaces the consume rights with door rights, each shown with its time
        // window.
        host.click(R.id.card_authority_door);
        assertTrue(host.runUntil(() -> host.screen().contains("图书馆东门 | 07:00-22:30"), 10_000));
    }
}
