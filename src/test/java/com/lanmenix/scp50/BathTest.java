package com.lanmenix.scp50;

import static org.junit.Assert.assertTrue;

import com.lanmenix.host.AppTest;
import com.sollator.zqxy.ui.MainUserActivity;

import org.junit.Test;

/** The "浴室洗澡" tile enters the devices module, logged in against the devices server. */
public class BathTest extends AppTest {

    @Test
    public void theBathTileOpensTheDevicesModule() {
        login();
        host.clickText("浴室洗澡");
        host.waitFor(MainUserActivity.class, 20_000);
        assertTrue(host.runUntil(() -> host.screen().contains("蓝牙项目 | 洗澡"), 10_000));
    }
}
