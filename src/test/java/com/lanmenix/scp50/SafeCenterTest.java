/*
 * Drives the safe-center screens through the test host and checks the card rows and DataAccess
 * flags they leave behind. The private helpers share one order: safeCenterRow logs in, opens the
 * safe center from the Mine page and picks a list row, then chooseQuestion and typeDealPassword
 * fill the screens that follow. Each test asserts both the screen reached through host.waitFor and
 * the account row stored in card, so a flow that shows success without writing the change still
 * fails.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** The forced settings after login and the safe-center jobs of the Mine tab. */
public class SafeCenterTest extends AppTest {

    private void typeDealPassword(String digits) {
        // Waits until the screen dump shows a dialog holding a "9" entry, so the digit keypad is
        // drawn before any key is clicked by its text.
        host.runUntil(() -> host.screen().contains("[dialog]") && host.screen().contains(" | 9"), 10_000);
        for (char digit : digits.toCharArray()) {
            host.clickText(String.valueOf(digit));
        }
    }

    private void chooseQuestion(int row) {
        host.click(R.id.password_protect_question);
        // The list is open once one of its texts shows; the row index picks the question, and the
        // tests below expect row 2 to store QuestionID 3 and row 1 to store 2.
        host.runUntil(() -> host.screen().contains("您的出生地是？"), 10_000);
        host.clickItem(R.id.choose_dialog_list, row);
    }

    private void safeCenterRow(int row, Class<?> screen) {
        login();
        ((androidx.viewpager.widget.ViewPager) host.find(R.id.main_pages)).setCurrentItem(2);
        // The 200 ms run lets the switch to page 2 settle before mine_safe is clicked.
        host.run(200);
        host.click(R.id.mine_safe);
        host.waitFor(SafeCenter.class, 5_000);
        // Rows used by these tests: 0 opens ModifyPassword, 1 PasswordProtect, 2 PaySetting, and
        // UnlockTest uses 3 for UnlockSetting.
        host.clickItem(R.id.safe_center_list, row);
        host.waitFor(screen.asSubclass(android.app.Activity.class), 5_000);
    }

    @Test
    public void aDefaultPasswordIsChangedAndTheQuestionSetBeforeMainIsUsed() {
        // Account 1002 starts with no question and with the question required, so after the forced
        // password change the flow must pass through PwdQuestionSet before Main.
        card.row("accounts", "AccNum", "1002").put("QuestionID", "");
        card.row("accounts", "AccNum", "1002").put("QuestionRequired", "1");
        host.launch(StartPage.class);
        host.waitFor(Login.class, 20_000);
        host.type(R.id.login_usr_name, "20240002");
        host.type(R.id.login_password, "654321");
        host.click(R.id.login_bt);
        host.waitFor(ForceSetPassword.class, 20_000);
        host.type(R.id.reset_password_new, "112233");
        host.type(R.id.reset_password_confirm, "112233");
        host.click(R.id.reset_password_commit);
        host.waitFor(PwdQuestionSet.class, 10_000);
        // The new password is already stored when the question screen appears, before any question
        // is answered.
        assertEquals("112233", card.row("accounts", "AccNum", "1002").get("Password"));
        chooseQuestion(2);
        host.type(R.id.password_protect_answer, "实验小学");
        host.click(R.id.password_protect_btn);
        typeDealPassword("112233");
        host.waitFor(Main.class, 10_000);
        assertEquals("3", card.row("accounts", "AccNum", "1002").get("QuestionID"));
        assertEquals("实验小学", card.row("accounts", "AccNum", "1002").get("Answer"));
    }

    @Test
    public void changesTheLoginPasswordAndRefusesAWrongOldOne() {
        safeCenterRow(0, ModifyPassword.class);
        host.type(R.id.modify_password_old, "000000");
        host.type(R.id.modify_password_new, "222222");
        host.type(R.id.modify_password_confirm, "222222");
        host.click(R.id.modify_password_complete);
        // A wrong old password gives this toast and keeps the screen open, so the same fields are
        // reused with only the old password typed again.
        host.runUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        host.type(R.id.modify_password_old, "123456");
        host.click(R.id.modify_password_complete);
        host.waitFor(SuccessActivity.class, 10_000);
        assertEquals("222222", card.row("accounts", "AccNum", "1001").get("Password"));
    }

    @Test
    public void setsThePasswordProtectionQuestion() {
        safeCenterRow(1, PasswordProtect.class);
        chooseQuestion(1);
        host.type(R.id.password_protect_answer, "王芳");
        host.click(R.id.password_protect_btn);
        typeDealPassword("123456");
        host.waitFor(SuccessActivity.class, 10_000);
        assertEquals("2", card.row("accounts", "AccNum", "1001").get("QuestionID"));
        assertEquals("王芳", card.row("accounts", "AccNum", "1001").get("Answer"));
    }

    @Test
    public void turnsFingerprintPayOnWithTheDealPasswordAndNotWithAWrongOne() {
        safeCenterRow(2, PaySetting.class);
        host.click(R.id.pay_setting_switch);
        // A wrong deal password gives a toast and must leave the switch unchecked.
        typeDealPassword("000000");
        host.runUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertFalse(((CheckBox) host.find(R.id.pay_setting_switch)).isChecked());
        host.click(R.id.pay_setting_switch);
        typeDealPassword("123456");
        // runUntil hands back the condition's last value, so the assertion fails if the flag is
        // not set within 10 s.
        assertTrue(host.runUntil(DataAccess::isUseFingerPrintPay, 10_000));
        assertTrue(((CheckBox) host.find(R.id.pay_setting_switch)).isChecked());
        // off again with a finger on the sensor: the stored password is checked
        host.click(R.id.pay_setting_switch);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(host.runUntil(() -> !DataAccess.isUseFingerPrintPay(), 10_000));
        assertFalse(((CheckBox) host.find(R.id.pay_setting_switch)).isChecked());
    }
}
