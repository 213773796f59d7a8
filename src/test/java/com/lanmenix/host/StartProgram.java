package com.lanmenix.host;

import com.lanmenix.scp50.Login;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.StartPage;

import org.junit.Test;

/**
 * The start command (README): the stand-in servers on loopback, the app's server settings pointed
 * at them (AppTest), then the manifest's launcher activity under Robolectric, printing each screen
 * the app shows. With -Dlogin=number:password it types the login and clicks the login button, as a
 * person would. Not a test: surefire runs it only by name (-Dtest=StartProgram).
 */
public class StartProgram extends AppTest {

    @Test
    public void start() {
        System.out.println("card server " + card.address() + ", devices server " + devices.url());
        host = new Host(true);
        host.launch(StartPage.class);
        host.printScreen();
        host.waitFor(Login.class, 20_000);
        host.run(500);
        host.printScreen();

        String login = System.getProperty("login", "");
        if (login.contains(":")) {
            host.type(R.id.login_usr_name, login.substring(0, login.indexOf(':')));
            host.type(R.id.login_password, login.substring(login.indexOf(':') + 1));
            host.printScreen();
            host.click(R.id.login_bt);
            host.runUntil(() -> !(host.current() instanceof Login), 20_000);
            host.run(1_000);
            host.printScreen();
        }
    }
}
