package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void logsInFromTheStartPageAndOpensMain() {
        login();
        assertTrue(DataAccess.isLogin());
        assertEquals("1001", DataAccess.getAccNum());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        host.launch(StartPage.class);
        host.waitFor(Login.class, 20_000);
        host.type(R.id.login_usr_name, "20240001");
        host.type(R.id.login_password, "000000");
        host.click(R.id.login_bt);
        host.runUntil(() -> ShadowToast.getLatestToast() != null, 20_000);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof Login);
    }
}
