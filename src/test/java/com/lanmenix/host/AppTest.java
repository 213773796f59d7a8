package com.lanmenix.host;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.dao.SessionHolder;
import com.lanmenix.scp50.Login;
import com.lanmenix.scp50.Main;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.StartPage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stub.cardserver.CardServer;
import stub.devices.DevicesServer;

/**
 * Base of the job tests: the stand-in servers on loopback, the app's settings pointed at them, and
 * the app started from its launcher activity, as StartProgram does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CardServer card;
    protected DevicesServer devices;
    protected Host host;

    @Before
    public void startServersAndApp() throws Exception {
        // Robolectric gives each test a new application and data folder but keeps static fields:
        // SessionHolder would go on using the previous test's database.
        Field session = SessionHolder.class.getDeclaredField("daoSession");
        session.setAccessible(true);
        session.set(null, null);
        SessionHolder.init(RuntimeEnvironment.getApplication());

        card = CardServer.start();
        devices = DevicesServer.start(0, DevicesServer.DEFAULT_SEED);
        DataAccess.saveServerAddress(card.address());
        DataAccess.saveDevicesServerAddress(devices.url());
        host = new Host(false);
    }

    @After
    public void stopServers() {
        host.finishAll();
        card.stop();
        devices.stop();
    }

    /** StartPage, then Login as a person types it; returns the screen the login leads to. */
    protected Main login(String number, String password) {
        host.launch(StartPage.class);
        host.waitFor(Login.class, 20_000);
        host.type(R.id.login_usr_name, number);
        host.type(R.id.login_password, password);
        host.click(R.id.login_bt);
        return host.waitFor(Main.class, 20_000);
    }

    /** Logs in with the seed's first account (20240001 / 123456). */
    protected Main login() {
        return login("20240001", "123456");
    }
}
