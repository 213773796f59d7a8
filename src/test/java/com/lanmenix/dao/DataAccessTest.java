/*
 * Checks that request replies and login fields read back through DataAccess from a fresh database,
 * and that switching the account number hides the earlier account's password.
 */
package com.lanmenix.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {

    @Test
    public void keepsRequestResultsAndLoginFieldsPerAccount() throws Exception {
        // a job test before this one in the JVM leaves its database in SessionHolder's static field
        java.lang.reflect.Field session = SessionHolder.class.getDeclaredField("daoSession");
        // daoSession is private, so reflection clears it; init then opens the database for this
        // test's application.
        session.setAccessible(true);
        session.set(null, null);
        SessionHolder.init(RuntimeEnvironment.getApplication());

        DataAccess.saveRequestResult("AccountLogin", "<R><Code>1</Code></R>");
        DataAccess.saveRequestResult("AccountLogin", "<R><Code>1</Code><AccNum>7</AccNum></R>");
        // The second save under the same name replaced the first.
        assertEquals("<R><Code>1</Code><AccNum>7</AccNum></R>", DataAccess.getRequestResult("AccountLogin"));
        // A name never saved reads as null.
        assertNull(DataAccess.getRequestResult("GetAccInfo"));

        DataAccess.saveAccNum("1001");
        DataAccess.saveLoginNum("20240001");
        DataAccess.saveLoginType("1");
        DataAccess.setLoginStatus(true);
        DataAccess.savePassword("secret");
        assertEquals("1001", DataAccess.getAccNum());
        assertEquals("20240001", DataAccess.getLoginNum());
        assertEquals("1", DataAccess.getLoginType());
        assertTrue(DataAccess.isLogin());
        assertEquals("secret", DataAccess.getPassword());

        // user data is kept per account: another account sees none of it
        DataAccess.saveAccNum("1002");
        // The password was saved under 1001, so it reads null once 1002 is current.
        assertNull(DataAccess.getPassword());
        DataAccess.setLoginStatus(false);
        assertFalse(DataAccess.isLogin());
    }
}
