/*
 * Exercises the card package screens from end to end: opening a card's options, making it the
 * default, deleting it, applying for cards from the list and the keyword search, and paging
 * through the application records. Checks cover the screen text, the local DataAccess store and
 * the server's rows. The helpers start from a fresh login and return to a named screen with the
 * back key.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;

import org.junit.Test;

/** The card package (IsSCP "1"): set default, delete, apply for a card, the application records. */
public class CardPackageTest extends AppTest {

    /**
     * Leaves the card's option dialog open, so callers click one of its choices next. It logs in
     * itself, so it must be the first step of a test.
     */
    private void openCard(String name) {
        login();
        host.clickText("卡包");
        host.waitFor(CardPackage.class, 10_000);
        host.runUntil(() -> host.screen().contains(name), 10_000);
        host.clickText(name);
        host.waitFor(CardDetail.class, 10_000);
        host.click(R.id.card_detail_opt);
    }

    /**
     * Back is sent straight to the current activity. Waiting for the target screen makes the next
     * click land on that screen.
     */
    private void back(Class<? extends android.app.Activity> to) {
        host.current().onBackPressed();
        host.waitFor(to, 10_000);
    }

    @Test
    public void setsAnotherCardAsTheDefault() {
        openCard("图书馆");
        host.click(R.id.card_package_dialog_show);
        host.click(R.id.common_alert_dialog_confirm);
        // The condition never holds, so this just lets the app run for a second. That gives the
        // work started by the confirm time to finish before the screen is left.
        host.runUntil(() -> false, 1000);
        back(CardPackage.class);
        // The screen text lists the visible texts in order, separated by " | ". This checks that
        // the default mark now follows the card just chosen.
        assertTrue(host.runUntil(() -> host.screen().contains("校园卡 | 图书馆 | 默认"), 10_000));
        // "2" is the ID stored for the card made default above.
        assertEquals("2", DataAccess.getDefaultCardID());
    }

    @Test
    public void deletesACardThenAppliesAndTheRecordsShowBoth() {
        openCard("图书馆");
        host.click(R.id.card_package_dialog_delete);
        host.click(R.id.common_alert_dialog_confirm);
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen().contains("删除卡片的申请已提交"));
        host.click(R.id.success_back);
        host.waitFor(CardPackage.class, 10_000);
        assertTrue(host.runUntil(() -> !host.screen().contains("图书馆"), 10_000));
        assertEquals(1, DataAccess.getCardPackage().size());     // the deleted card is no longer stored

        // AddEpCard lists what one may apply for; SearchEPs narrows it by a keyword.
        host.clickText("+ 添加卡片");
        host.waitFor(AddEpCard.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("图书馆 | 体育馆"), 10_000));
        host.clickText("搜索单位");
        host.waitFor(SearchEPs.class, 10_000);
        // Typing alone does not search. The search runs on the keyboard's search action, which is
        // fired directly on the field.
        host.type(R.id.search_eps_condition, "体育");
        ((EditText) host.find(R.id.search_eps_condition)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.runUntil(() -> host.screen().contains("体育馆"), 10_000));
        // The other unit must be missing, which shows that the keyword filtered the list.
        assertFalse(host.screen().contains("图书馆"));
        host.clickText("体育馆");
        host.waitFor(ApplyEpCard.class, 10_000);
        host.clickText("提交申请");
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen().contains("卡片申请成功"));      // IsAuto "1": the card is added at once
        host.click(R.id.success_back);
        // Back from the success screen returns to the apply list, where the second unit is still
        // offered.
        back(AddEpCard.class);
        assertTrue(host.runUntil(() -> host.screen().contains("图书馆"), 10_000));
        host.clickText("图书馆");
        host.waitFor(ApplyEpCard.class, 10_000);
        host.clickText("提交申请");
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen().contains("申请已提交，请等待审核"));  // IsAuto "0": it waits for an audit
        host.click(R.id.success_back);
        back(CardPackage.class);
        // The package now holds the default campus card and the auto-added card. The card whose
        // application waits for an audit is not shown.
        assertTrue(host.runUntil(() -> host.screen().contains("校园卡 | 默认 | 体育馆 | + 添加卡片"), 10_000));

        host.clickText("申请记录");
        host.waitFor(CPRecord.class, 10_000);
        // The three applications appear newest first, each with its time: the pending application,
        // the auto-added one, then the earlier deletion.
        assertTrue(host.runUntil(() -> host.screen().matches(".*图书馆 \\| [-0-9: ]+ \\| 体育馆 \\| [-0-9: ]+ \\| 图书馆.*"), 10_000));
    }

    @Test
    public void theApplicationRecordsLoadPageAfterPage() {
        // Seventeen audit rows are more than the first page of 15 can hold, so a second load of 2
        // more rows is needed.
        for (int i = 0; i < 17; i++) {
            card.insert("auditing", "AccNum", "1001", "EPID", "2", "OptTime", "2024-01-01 00:00:00",
                    "Opt", "1", "Auditing", "1", "Reason", "");
        }
        login();
        host.clickText("卡包");
        host.waitFor(CardPackage.class, 10_000);
        host.clickText("申请记录");
        host.waitFor(CPRecord.class, 10_000);
        ListView list = host.find(R.id.cp_record_list);
        host.runUntil(() -> list.getAdapter().getCount() > 1, 10_000);
        // The adapter counts 15 rows plus a footer view.
        assertEquals(15 + 1, list.getAdapter().getCount());         // the rows and the footer
        // Robolectric does not scroll by itself. Selecting the last item and then calling the
        // scroll listener with the idle state is what triggers the next page load.
        list.setSelection(list.getAdapter().getCount() - 1);
        host.run(300);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        host.runUntil(() -> list.getAdapter().getCount() != 15 + 1, 10_000);
        host.run(300);
        // The remaining 2 rows arrive, so the count is 17 plus the footer.
        assertEquals(17 + 1, list.getAdapter().getCount());
    }
}
