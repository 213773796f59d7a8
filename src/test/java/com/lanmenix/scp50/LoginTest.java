/*
 * Drives login, automatic login on a new start, SMS codes, password checks, the server-address
 * setting, version updates and password recovery through the UI. Each case is steered by changing
 * the server's rows before the screen opens. toast() waits for an exact text and then clears it,
 * so a test can expect the same text twice in a row. openLogin() goes through StartPage, as a real
 * start does.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class LoginTest extends AppTest {

    /**
     * Reads the app's own strings, so expectations follow the language resources in use.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void toast(String expected) {
        // It waits first and asserts afterwards, so a toast that never appears fails with both
        // texts shown.
        host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 20_000);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // The reset stops a later call from matching this toast again.
        ShadowToast.reset();
    }

    private Login openLogin() {
        host.launch(StartPage.class);
        return host.waitFor(Login.class, 20_000);
    }

    @Test
    public void logsInFromTheStartPageAndOpensMain() {
        login();
        assertTrue(DataAccess.isLogin());
        assertEquals("1001", DataAccess.getAccNum());
    }

    @Test
    public void aNewStartLogsInAgainUnlessTheServerNowAsksForAnSmsCode() {
        // After the first login, a new start goes straight to Main without the login screen.
        login().finish();
        host.run(300);
        host.launch(StartPage.class);
        host.waitFor(Main.class, 20_000).finish();
        host.run(300);
        // Once the server asks for an SMS code, the saved automatic login fails. Confirming the
        // prompt returns to Login with the login state cleared.
        card.row("sys").put("MsgCode", "1");
        host.launch(StartPage.class);
        host.runUntil(() -> host.screen().contains(text(R.string.login_failed_prompt)), 20_000);
        host.click(R.id.common_alert_dialog_confirm);
        host.waitFor(Login.class, 5_000);
        assertFalse(DataAccess.isLogin());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        openLogin();
        host.type(R.id.login_usr_name, "20240001");
        // 000000 is wrong for this account; 123456 is the password that succeeds elsewhere.
        host.type(R.id.login_password, "000000");
        host.click(R.id.login_bt);
        toast("密码错误");
        assertTrue(host.current() instanceof Login);
    }

    @Test
    public void logsInWithAnSmsCodeWhenTheServerAsksForOne() {
        card.row("sys").put("MsgCode", "1");
        openLogin();
        // With MsgCode set, Login shows the code field before anything is typed.
        assertEquals(View.VISIBLE, host.find(R.id.login_msg_code_area).getVisibility());
        host.type(R.id.login_usr_name, "20240001");
        host.type(R.id.login_password, "123456");
        host.click(R.id.login_bt);
        // A login without a code is stopped with a prompt, and no code has been sent yet.
        toast(text(R.string.input_msg_code));
        host.click(R.id.login_send_code);
        toast(text(R.string.code_sent));
        // This picks a code certain to differ from the one the server recorded for the phone, so
        // the refusal is guaranteed.
        host.type(R.id.login_msg_code, "000000".equals(card.sms("13800000001")) ? "111111" : "000000");
        host.click(R.id.login_bt);
        toast("验证码错误");
        host.type(R.id.login_msg_code, card.sms("13800000001"));
        host.click(R.id.login_bt);
        host.waitFor(Main.class, 20_000);
        // After an SMS login the stored login type is "3".
        assertEquals("3", DataAccess.getLoginType());
    }

    @Test
    public void setsTheServerAddressThenLogsInThere() {
        // Points the app at an address where the test server is not listening, so only the address
        // set below can make the login succeed.
        DataAccess.saveServerAddress("http://127.0.0.1:9");
        openLogin();
        host.click(R.id.login_server_setting);
        host.waitFor(ServerSetting.class, 5_000);
        // The address is typed without the scheme and with a trailing slash. The stored value must
        // still equal card.address() exactly.
        host.type(R.id.server_setting_address, card.address().replace("http://", "") + "/");
        host.click(R.id.server_setting_confirm);
        host.waitFor(Login.class, 5_000);
        assertEquals(card.address(), DataAccess.getServerAddress());
        host.type(R.id.login_usr_name, "20240001");
        host.type(R.id.login_password, "123456");
        host.click(R.id.login_bt);
        host.waitFor(Main.class, 20_000);
    }

    @Test
    public void downloadsANewerVersionAndAForcedOneClosesLoginWhenRefused() throws Exception {
        // A server version newer than the app's 5.1.20.0909 makes Login offer the update dialog.
        card.row("sys").put("Version", "5.1.21.0101");
        openLogin();
        host.runUntil(() -> host.screen().contains("5.1.21.0101"), 10_000);
        host.click(R.id.common_alert_dialog_confirm);
        // The download is written as scp50.apk in the external cache. Its bytes must equal the
        // Text of file row 900.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "scp50.apk");
        String expected = card.row("files", "FileID", "900").get("Text");
        // Polls on the file length until the whole body is written, and only then reads it.
        assertTrue(host.runUntil(() -> apk.length() == expected.getBytes().length, 10_000));
        assertEquals(expected, new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

        // When the forced version matches the offered one, refusing the update finishes Login.
        card.row("sys").put("ForceVersion", "5.1.21.0101");
        Login login = openLogin();
        host.runUntil(() -> host.screen().contains("5.1.21.0101"), 10_000);
        host.click(R.id.common_alert_dialog_cancel);
        host.run(300);
        assertTrue(login.isFinishing());
    }

    /**
     * Types a mismatched confirmation first to get the different-password toast, then the matching
     * one. It ends by leaving the success screen through its back button.
     */
    private void newPassword(String password) {
        host.waitFor(FindPassword3.class, 10_000);
        host.type(R.id.find_password3_new, password);
        host.type(R.id.find_password3_again, password + "x");
        host.clickText(text(R.string.label_confirm));
        toast(text(R.string.different_password));
        host.type(R.id.find_password3_again, password);
        host.clickText(text(R.string.label_confirm));
        host.waitFor(SuccessActivity.class, 10_000);
        host.click(R.id.success_back);
    }

    @Test
    public void recoversAPasswordBySms() {
        openLogin();
        host.type(R.id.login_usr_name, "20240001");
        host.click(R.id.login_forget_pwd);
        host.waitFor(FindPassword1.class, 5_000);
        host.clickText(text(R.string.label_next));
        host.waitFor(FindPwdBySMS.class, 10_000);
        // The phone number appears masked, keeping its first three and last three digits.
        assertTrue(host.screen().contains("138*****001"));
        host.click(R.id.find_pwd_by_sms_send);
        // Waits until the server has recorded the code sent to this phone.
        host.runUntil(() -> card.sms("13800000001") != null, 10_000);
        host.type(R.id.find_pwd_by_sms_code, card.sms("13800000001"));
        host.click(R.id.find_pwd_by_sms_confirm);
        newPassword("246810");
        host.waitFor(Login.class, 10_000);
        // The new password lands on the server's account row.
        assertEquals("246810", card.row("accounts", "AccNum", "1001").get("Password"));
    }

    @Test
    public void recoversAPasswordBySecurityQuestion() {
        // With SMS disabled, recovery goes to the security question instead.
        card.row("sys").put("IsSMSEnable", "0");
        openLogin();
        host.type(R.id.login_usr_name, "20240002");
        host.click(R.id.login_forget_pwd);
        host.waitFor(FindPassword1.class, 5_000);
        host.clickText(text(R.string.label_next));
        host.waitFor(FindPwdByQuestion.class, 10_000);
        host.click(R.id.password_protect_question);
        host.runUntil(() -> host.screen().contains("您的出生地是？"), 10_000);
        // Choosing the second question with this answer is refused; the first question with its
        // own answer is accepted below.
        host.clickItem(R.id.choose_dialog_list, 1);
        host.type(R.id.password_protect_answer, "上海");
        host.click(R.id.password_protect_btn);
        toast("密保答案错误");
        host.click(R.id.password_protect_question);
        host.clickItem(R.id.choose_dialog_list, 0);
        host.type(R.id.password_protect_answer, "北京");
        host.click(R.id.password_protect_btn);
        newPassword("135790");
        host.waitFor(Login.class, 10_000);
        assertEquals("135790", card.row("accounts", "AccNum", "1002").get("Password"));
        assertFalse(host.screen().contains("FindPwd"));
    }
}
