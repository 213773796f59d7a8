package com.lanmenix.host;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.scp50.Login;
import com.lanmenix.scp50.Main;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.StartPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cardserver.CardServer;
import stub.devices.DevicesServer;

/**
 * The start command (README): starts the stand-in servers on loopback, points the app's settings
 * at them, as a person does on the server-setting screen, and launches the manifest's launcher
 * activity under Robolectric, printing each screen the app shows. With -Dlogin=number:password it
 * types the login and clicks the login button, as a person would.
 * Not a test: surefire runs it only by name (-Dtest=StartProgram).
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        CardServer card = CardServer.start();
        DevicesServer devices = DevicesServer.start(0, DevicesServer.DEFAULT_SEED);
        try {
            DataAccess.saveServerAddress(card.address());
            DataAccess.saveDevicesServerAddress(devices.url());
            System.out.println("card server " + card.address() + ", devices server " + devices.url());

            Host host = new Host(true);
            host.launch(StartPage.class);
            host.printScreen();
            host.waitFor(Login.class, 20_000);
            host.run(500);
            host.printScreen();

            String login = System.getProperty("login", "");
            if (login.contains(":")) {
                host.type(R.id.login_usr_name, login.substring(0, login.indexOf(':')));
                host.type(R.id.login_password, login.substring(login.indexOf(':') + 1));
                host.click(R.id.login_bt);
                host.runUntil(() -> !(host.current() instanceof Login), 20_000);
                host.run(1_000);
                host.printScreen();
            }
        } finally {
            card.stop();
            devices.stop();
        }
    }
}
