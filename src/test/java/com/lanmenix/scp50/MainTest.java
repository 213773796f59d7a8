/*
 * Exercises Main's three pages, home, bills and Mine, by setting the ViewPager directly and
 * reading the screen text. It also covers the Mine jobs: photo, language and logout. detail()
 * opens a bill row, checks its screen and returns to Main. The late-reply test holds the server's
 * lock, so the reply arrives only after Main is left.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The three tabs of Main and the jobs of the Mine tab. */
public class MainTest extends AppTest {

    /**
     * Pages are switched directly rather than by tab clicks. The short run lets the page lay out.
     */
    private void tab(int index) {
        ((ViewPager) host.find(R.id.main_pages)).setCurrentItem(index);
        host.run(200);
    }

    private void shows(String text) {
        assertTrue(text + " not in " + host.screen(), host.runUntil(() -> host.screen().contains(text), 10_000));
    }

    private void back() {
        host.current().onBackPressed();
        host.run(200);
    }

    @Test
    public void homeTabShowsTheGridAndTheNotices() {
        login();
        shows("校园卡");
        shows("浴室洗澡");
        androidx.recyclerview.widget.RecyclerView home = host.find(R.id.main_page_recycler_view);
        // The notices sit at the end of the home list, so the list is scrolled there before their
        // text can appear.
        home.scrollToPosition(home.getAdapter().getItemCount() - 1);
        shows("新生办卡须知");
    }

    /**
     * position counts the flattened rows, month headers included.
     */
    private <T extends Activity> T detail(int position, Class<T> screen, String shown) {
        host.clickItem(R.id.my_deal_list, position);
        T detail = host.waitFor(screen, 10_000);
        shows(shown);
        back();
        host.waitFor(Main.class, 5_000);
        return detail;
    }

    @Test
    public void billsTabListsFiltersSumsAMonthAndOpensTheFourDetails() {
        // Adds a wallet transfer-out of 10.00, with the account name, in the earlier month so the
        // bills list holds all four detail types.
        card.insert("deals", "PayRecNum", "4", "CardAccNum", "5001", "WalletNum", "1", "Time", "2024-09-10 14:00:00",
                "FeeCategory", "4", "TypeNum", "30", "TypeName", "钱包转出", "Cents", "-1000", "BalanceCents", "6250",
                "AccName", "张三");
        login();
        tab(1);
        shows("钱包转出");
        // flat rows: 2024-10, consume, recharge, 2024-09, subsidy, transfer
        detail(1, ConsumeDetail.class, "一食堂3号窗口");
        detail(2, RechargeDetail.class, "中国工商银行");
        detail(4, SubsidyDetail.class, "202409");
        detail(5, TransferDetail.class, "张三");

        // A month header, here position 0, opens that month's statistics, which show a total of
        // 12.50.
        host.clickItem(R.id.my_deal_list, 0);
        host.waitFor(DealStatistics.class, 10_000);
        shows("12.50");
        back();

        host.click(R.id.my_deal_filter);
        host.waitFor(DealFilter.class, 5_000);
        // Choosing consume returns to Main showing consumption rows only, so the bank-transfer and
        // subsidy rows disappear.
        host.click(R.id.my_deal_filter_consume);
        host.waitFor(Main.class, 5_000);
        host.runUntil(() -> !host.screen().contains("银行转账"), 10_000);
        shows("消费");
        assertFalse(host.screen().contains("补助"));
    }

    @Test
    public void aDealsDetailArrivingAfterMainIsLeftOpensNothing() {
        login();
        tab(1);
        shows("银行转账");
        synchronized (card) { // the server answers once Main has been left
            host.clickItem(R.id.my_deal_list, 1);
            back();
        }
        host.run(1_000);
        // No screen remains, so the detail reply that arrived after Main closed opened nothing.
        assertEquals(null, host.current());
    }

    @Test
    public void mineTabChangesThePhotoFromTheGallery() throws Exception {
        login();
        tab(2);
        shows("张三");
        host.click(R.id.min_photo);
        host.click(R.id.picture_type_selector_gallery);
        // A real JPEG is written to the cache so the app can read the picked file like a gallery
        // result.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Supplies the result the gallery would return to the pending request.
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.waitFor(SuccessActivity.class, 10_000);
        // The upload counts as done once the account's Photo on the server is no longer empty.
        assertFalse(card.row("accounts", "AccNum", "1001").get("Photo").isEmpty());
    }

    @Test
    public void mineTabChangesTheLanguage() {
        login();
        tab(2);
        host.click(R.id.mine_language);
        host.waitFor(ChangeLanguage.class, 5_000);
        host.click(R.id.change_language_english);
        host.click(R.id.change_language_confirm);
        Main main = host.waitFor(Main.class, 5_000);
        // 2 stands for English here and 1 for Chinese, as the asserts after each switch show.
        assertEquals(2, DataAccess.getLanguage());
        // Main comes back as a new instance with the new locale, so the test waits for that
        // instance before reading its resources.
        host.runUntil(() -> host.current() != main, 5_000);
        assertEquals("en", host.current().getResources().getConfiguration().getLocales().get(0).getLanguage());
        tab(2); // the Mine tab's labels (the tab titles are Java literals)
        shows("Security Center");
        host.click(R.id.mine_language);
        host.waitFor(ChangeLanguage.class, 5_000);
        host.click(R.id.change_language_chinese);
        host.click(R.id.change_language_confirm);
        Main english = host.waitFor(Main.class, 5_000);
        host.runUntil(() -> host.current() != english, 5_000);
        tab(2);
        shows("安全中心");
        assertEquals(1, DataAccess.getLanguage());
    }

    @Test
    public void mineTabLogsOut() {
        login();
        tab(2);
        host.click(R.id.mine_quit);
        host.waitFor(Login.class, 10_000);
        // Lets the logout finish before the stored login state is checked.
        host.run(500);
        assertFalse(DataAccess.isLogin());
        // one login screen: after logging in again, leaving Main leaves the app
        host.type(R.id.login_usr_name, "20240001");
        host.type(R.id.login_password, "123456");
        host.click(R.id.login_bt);
        host.waitFor(Main.class, 20_000).finish();
        host.run(300);
        // No screen remains after Main closes, so no second Login was left underneath it.
        assertEquals(null, host.current());
    }
}
