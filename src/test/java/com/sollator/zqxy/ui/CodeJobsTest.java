/*
 * Exercises the usage-code screens through the test host. A code is set and its refusals are
 * checked, then it is toggled off and on, modified, and set anew through the forget link. Toggling
 * is refused while the account has a booked bath. A running bath can be ended by force from the
 * booking query. submitCode fills and submits the setting form, and toast waits for and asserts
 * the newest toast; every check in the first two tests ends in one of them.
 */
package com.sollator.zqxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollator.zqxy.DevicesJob;
import com.sollator.zqxy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.meter.Meter;

/** The usage code: set, show and toggle, modify, forget; blocked while a bath is booked or in use. */
public class CodeJobsTest extends DevicesJob {

    /**
     * Fills the code and its repeat into the setting form and submits. The 300 ms run gives the
     * submit's handling time before the caller looks at the toast.
     */
    private void submitCode(String code, String again) {
        host.type(R.id.code_setting_code_et, code);
        host.type(R.id.code_setting_code_again_et, again);
        host.click(R.id.code_setting_submit_btn);
        host.run(300);
    }

    /**
     * Waits up to 10 s for the latest toast to read text, then asserts it, so a toast left over
     * from an earlier step cannot pass for this one.
     */
    private void toast(String text) {
        host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCodeIsSetShownToggledModifiedAndForgotten() {
        openModule("20240001");
        host.click(R.id.my_code_setting_layout);
        host.waitFor(CodeSettingActivity.class, 10_000);
        // Five equal digits count as too simple under the code rules (see CodeRulesTest), so the
        // form refuses them.
        submitCode("11111", "11111");
        toast("使用码设置过于简单，请按规则设置");
        // Codes that differ only in the last digit are refused as not matching.
        submitCode("59317", "59318");
        toast("输入的使用码不一致");
        submitCode("59317", "59317");
        host.waitFor(CodeSettingSucessActivity.class, 10_000);
        waitShows("用水密码");
        // Saves the screen text showing code 59317, to compare with it after the modify.
        String shown = host.screen();
        // The toggle switches the code off and then on, each with its own toast.
        host.click(R.id.code_setting_sucess_tg_btn);
        toast("关闭成功");
        host.click(R.id.code_setting_sucess_tg_btn);
        toast("开启成功");

        host.click(R.id.code_setting_sucess_modify_tv);
        host.waitFor(CodeModifyActivity.class, 10_000);
        host.type(R.id.code_modify_old_et, "59317");
        host.type(R.id.code_modify_new_et, "60428");
        host.type(R.id.code_modify_new_again_et, "60428");
        host.click(R.id.code_modify_submit_btn);
        toast("修改成功");
        host.waitFor(CodeSettingSucessActivity.class, 10_000);
        // The success screen must come to show something other than the saved text, the digits of
        // 60428 replacing those of 59317.
        host.runUntil(() -> !host.screen().equals(shown), 5_000);
        assertTrue(host.screen(), !host.screen().equals(shown)); // the new code's digits

        // The forget link leads back to the setting form, where a new code is set without the old
        // one; this path is answered with the same 修改成功 toast as a modify.
        host.click(R.id.code_setting_sucess_forget_tv);
        host.waitFor(CodeSettingActivity.class, 10_000);
        submitCode("59317", "59317");
        toast("修改成功");
        host.waitFor(CodeSettingSucessActivity.class, 10_000);
    }

    @Test
    public void aBookedBathBlocksTheCodeUntilTheBookingIsCancelled() {
        // For account 20240003 the entry opens the success screen directly, not the setting form,
        // and the account has a booked bath, so the toggle gives a refusal dialog with a way to
        // cancel the booking.
        openModule("20240003");
        host.click(R.id.my_code_setting_layout);
        host.waitFor(CodeSettingSucessActivity.class, 10_000);
        host.click(R.id.code_setting_sucess_tg_btn);
        waitShows("已预约设备，该功能不能启用");
        host.clickText("取消预约");
        host.waitFor(BathOrderInfoActivity.class, 10_000);
        waitShows("4 | 7 | 2");
        host.click(R.id.bath_order_close_btn);
        // Closing the booking's order screen cancels the booking and returns to the code screen.
        toast("取消成功");
        host.waitFor(CodeSettingSucessActivity.class, 10_000);
        host.run(1500); // the status is asked again on return
        host.click(R.id.code_setting_sucess_tg_btn);
        // With the booking gone, the same toggle now switches the code off.
        toast("关闭成功");
    }

    @Test
    public void aBathInUseIsShownByTheQueryAndCanBeForcedToEnd() {
        // The meter's MAC and kind 4 match the fields of the QR text scanned below, and 101 is the
        // device id the query lists as 101淋浴.
        new Meter("A4:C1:38:00:01:01", 28, 4, 101, 36).switchOn();
        openModule("20240001");
        host.clickText("洗澡");
        host.clickText("扫码洗澡");
        scan("SOLLATOR-Water,4,A4:C1:38:00:01:01");
        host.waitFor(Bath2Activity.class, 10_000);
        waitShows("开始使用");
        // Tapping the state image starts the bath; the screen then offers to end it (使用中，点击结束).
        host.click(R.id.device_state_img);
        waitShows("使用中，点击结束");
        host.current().onBackPressed();
        host.waitFor(BathChoseActivity.class, 5_000);
        host.clickText("查询预约");
        host.waitFor(WashingQueryActivity.class, 5_000);
        waitShows("101淋浴");
        // The query's open button leads to the order, which is still running and offers to force
        // it to end (订单未结束,强制结束).
        host.click(R.id.query_open_btn);
        host.waitFor(BathOrderInfoActivity.class, 5_000);
        waitShows("订单未结束,强制结束");
        host.click(R.id.bath_order_close_btn);
        host.waitFor(WashingQueryActivity.class, 5_000);
        host.current().onBackPressed();
        host.waitFor(BathChoseActivity.class, 5_000);
        host.current().onBackPressed();
        host.waitFor(MainUserActivity.class, 5_000);
        // Coming in again from the menu, the query finds nothing booked, so the forced end took
        // effect.
        host.clickText("洗澡");
        host.clickText("查询预约");
        host.waitFor(WashingQueryActivity.class, 5_000);
        waitShows("暂无预约");
    }
}
