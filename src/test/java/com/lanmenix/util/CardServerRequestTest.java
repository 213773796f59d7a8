package com.lanmenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.dao.SessionHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import stub.cardserver.CardServer;

/**
 * The card app's request path as the program joins it: Command builds the request, Encrypt signs
 * and ciphers it, HttpRequest sends it to the card server stand-in (the app's server setting
 * pointed at it, as ServerSetting does), XmlParser reads the reply and DataAccess keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardServerRequestTest {
    private CardServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        server = CardServer.start();
        context = RuntimeEnvironment.getApplication();
        SessionHolder.init(context);
        DataAccess.saveServerAddress(server.address());
        DataAccess.saveSessionID("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean request(String address, String params) {
        return new HttpRequest(context, address).request(params);
    }

    private XmlParser stored(String address) {
        XmlParser parser = new XmlParser(address);
        parser.parser(DataAccess.getRequestResult(address));
        return parser;
    }

    /** A login command as Login builds it, the password ciphered with a fresh Random. */
    private String loginCommand(String usrNumber, String password) {
        assertTrue(request("GetRandomNumber", Command.getRandomNumberCommand()));
        String random = stored("GetRandomNumber").getBasicField("Random");
        return Command.loginCommand(usrNumber, Utility.LOGIN_TYPE_PASSWORD, Encrypt.desEncrypt(password, random),
                "-1", "model", "5.1.20.0909", "5", "15", "device");
    }

    @Test
    public void loginReachesTheServerAndIsKept() {
        assertTrue(request("AccountLogin", loginCommand("20240001", "123456")));
        assertEquals("1", DataAccess.getLoginCode());
        assertEquals("1001", DataAccess.getAccNum());
        assertEquals("5001", stored("AccountLogin").getBasicField("CardAccNum"));

        // the session cookie of GetRandomNumber carries the login to the next request
        assertTrue(request("GetCardPackageInfo", Command.getCardPackageInfoCommand(DataAccess.getAccNum())));
        ArrayList<HashMap<String, String>> cards = new ArrayList<>();
        stored("GetCardPackageInfo").getMultiterm(cards);
        assertEquals(2, cards.size());
        assertEquals("1", cards.get(0).get("EPID"));
    }

    @Test
    public void wrongPasswordOrBadSignIsRefused() {
        assertFalse(request("AccountLogin", loginCommand("20240001", "654321")));
        assertEquals("0", DataAccess.getLoginCode());
        assertEquals("密码错误", XmlParser.getMsg());

        // a value changed after signing no longer matches its Sign
        String forged = loginCommand("20240002", "123456").replace("UsrNumber=20240002", "UsrNumber=20240001");
        assertFalse(request("AccountLogin", forged));
        assertEquals("0", DataAccess.getLoginCode());
        assertEquals("签名错误", XmlParser.getMsg());
    }
}
