/*
 * Covers the bill tabs and the recharge screen. The bill test reads row counts from each tab's
 * list through the current activity's fragments and drives the tabs' pull-to-refresh layout to
 * load a second page and refresh back. The recharge test picks a package and tries each pay mode
 * the project offers, checking that none completes a payment and that the balance is unchanged.
 */
package com.sollator.zqxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmenix.scp50.Web;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.R;
import com.sollator.zqxy.bill.BillListFragment;
import com.sollator.zqxy.bill.ConsumeBillFragment;
import com.sollator.zqxy.bill.QueryBillFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My bills (tabs, pages, refresh, load-more) and recharge (packages, bonus, pay modes that stay unpaid). */
public class AccountJobsTest extends DevicesJob {

    /**
     * Returns the first fragment of that type in the current activity and fails the test if none
     * is attached.
     */
    private Fragment tab(Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private int rows(Class<? extends Fragment> type) {
        ListView list = tab(type).getView().findViewById(R.id.lv_bill);
        // A list with no adapter yet counts as 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private SmartRefreshLayout refresh(Class<? extends Fragment> type) {
        return tab(type).getView().findViewById(R.id.refreshLayout);
    }

    @Test
    public void theBillTabsPageRefreshAndLoadMore() {
        openModule("20240003");
        host.clickText("我的账单");
        host.waitFor(MyBillInfoActivity.class, 5_000);
        // The wait's result is not checked here; the asserts that follow report any shortfall.
        host.runUntil(() -> rows(QueryBillFragment.class) == 10 && rows(ConsumeBillFragment.class) == 10, 10_000);
        assertEquals(10, rows(QueryBillFragment.class)); // the newest page
        assertEquals(10, rows(ConsumeBillFragment.class));
        // Load-more appends the second page, taking the query tab from 10 rows to 12.
        refresh(QueryBillFragment.class).autoLoadmore();
        host.runUntil(() -> rows(QueryBillFragment.class) == 12, 10_000);
        assertEquals(12, rows(QueryBillFragment.class));
        assertTrue(refresh(QueryBillFragment.class).autoLoadmore()); // the spinner stopped
        host.run(1000);
        assertEquals(12, rows(QueryBillFragment.class)); // no third page
        // The load-more state is ended before the refresh is started.
        refresh(QueryBillFragment.class).finishLoadmore();
        refresh(QueryBillFragment.class).autoRefresh();
        // A refresh reloads only the newest page, back to 10 rows.
        host.runUntil(() -> rows(QueryBillFragment.class) == 10, 10_000);
        assertEquals(10, rows(QueryBillFragment.class));

        ((androidx.viewpager.widget.ViewPager) host.find(R.id.pager)).setCurrentItem(2);
        // The third tab lists only the account's single recharge.
        host.runUntil(() -> rows(BillListFragment.class) == 1, 10_000);
        assertEquals(1, rows(BillListFragment.class)); // the recharge only
    }

    @Test
    public void aRechargeOffersPackagesWithBonusAndEveryPayModeStaysUnpaid() {
        openModule("20240001");
        host.clickText("充值");
        host.waitFor(RechageActivity.class, 5_000);
        // The activity text and the package list come from the server before any choice.
        waitShows("活动说明：充 300元 送 30元");
        assertTrue(host.screen(), shows("25.00") && shows("300元 | 500元 | 1000元 | 自定义"));
        // Picks the first package, 300 yuan.
        pick(R.id.package_grid, 0);
        host.clickText("立即充值");
        waitShows("选择支付方式 | 微信支付 | 支付宝支付 | 聚合支付 | 取消"); // the project's modes
        host.clickText("支付宝支付");
        // Alipay ends with a failure toast.
        host.runUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        host.clickText("立即充值");
        waitShows("选择支付方式");
        host.clickText("微信支付"); // the served SDK finds no WeChat app: nothing is paid
        host.run(1500);
        host.clickText("立即充值");
        waitShows("选择支付方式");
        host.clickText("聚合支付");
        // The aggregate mode opens the web page at the server's H5 pay address for the order.
        host.waitFor(Web.class, 10_000);
        WebView web = host.find(com.lanmenix.scp50.R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains(devices.url() + "/pay/h5?order="));
        host.current().onBackPressed();
        host.waitFor(RechageActivity.class, 5_000);
        // After leaving the web page the balance is still 25.00.
        assertTrue(host.screen(), shows("25.00"));
    }
}
