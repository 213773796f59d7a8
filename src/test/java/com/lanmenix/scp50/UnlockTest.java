/*
 * Exercises the unlock settings, what the app asks for when it comes back to the foreground, and
 * the crash path through CrashExceptionHandler. openUnlockSetting reaches UnlockSetting through
 * row 3 of the safe center; backToMain unwinds to Main so that host.background and host.foreground
 * start from the main screen; draw feeds touch events straight into the GesturePwdView. Gesture
 * keys are stored as the drawn cell digits in drawing order, as the checks on
 * DataAccess.getShapeKey show.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;
import com.lanmenix.util.CrashExceptionHandler;
import com.lanmenix.widget.GesturePwdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.List;

import stub.mail.MailServer;

/** Unlock settings, the re-lock on return to the foreground, the exit broadcast and the crash report. */
public class UnlockTest extends AppTest {

    /** Draws through the centres of the cells (0-8, row by row) as a finger would. */
    private void draw(int... cells) {
        GesturePwdView view = host.find(R.id.shape_locker_view);
        // Cells form a centred 3 by 3 grid sized by the shorter side; for a 300 by 600 view, size
        // is 100 and cell 5 lands at x 250 and y 150 + 150 = 300.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (int cell : cells) {
            float x = (view.getWidth() - 3 * size) / 2 + (cell % 3 + 0.5f) * size;
            float y = (view.getHeight() - 3 * size) / 2 + (cell / 3 + 0.5f) * size;
            // The first point is a down event and every later one a move, so the whole list makes
            // one stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        // The up event ends the stroke, and its position is not at any cell; the 100 ms run lets
        // the view act on the finished pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        host.run(100);
    }

    private void openUnlockSetting() {
        login();
        ((ViewPager) host.find(R.id.main_pages)).setCurrentItem(2);
        host.run(200);
        host.click(R.id.mine_safe);
        host.waitFor(SafeCenter.class, 5_000);
        host.clickItem(R.id.safe_center_list, 3);
        host.waitFor(UnlockSetting.class, 5_000);
    }

    private void backToMain() {
        // Each pass presses back on the current screen and runs 200 ms, until Main is on top.
        while (!(host.current() instanceof Main)) {
            host.current().onBackPressed();
            host.run(200);
        }
    }

    @Test
    public void aGestureSetInUnlockSettingIsAskedOnReturnToTheForeground() {
        openUnlockSetting();
        host.click(R.id.unlock_setting_shape_switch);
        host.waitFor(ShapeLocker.class, 5_000);
        // A new gesture is drawn twice, once to enter it and once to confirm it, and is then
        // stored as "0125".
        draw(0, 1, 2, 5);
        draw(0, 1, 2, 5);
        host.waitFor(UnlockSetting.class, 5_000);
        assertTrue(DataAccess.isUseShapeUnlock());
        assertEquals("0125", DataAccess.getShapeKey());
        host.click(R.id.unlock_setting_shape_setting);
        host.waitFor(ShapeLocker.class, 5_000);
        // Changing the gesture first asks for the current one, then for the new one twice.
        draw(0, 1, 2, 5);
        draw(2, 4, 6, 7);
        draw(2, 4, 6, 7);
        host.waitFor(UnlockSetting.class, 5_000);
        assertEquals("2467", DataAccess.getShapeKey());
        backToMain();

        // Going to the background and back makes the app ask for the stored gesture before Main is
        // shown again.
        host.background();
        host.foreground();
        host.waitFor(ShapeLocker.class, 10_000);
        draw(2, 4, 6, 7);
        host.waitFor(Main.class, 5_000);
    }

    @Test
    public void fiveWrongGesturesLeadToLoginAndClearTheGesture() {
        openUnlockSetting();
        host.click(R.id.unlock_setting_shape_switch);
        host.waitFor(ShapeLocker.class, 5_000);
        draw(4, 0, 3, 6);
        draw(4, 0, 3, 6);
        host.waitFor(UnlockSetting.class, 5_000);
        backToMain();
        host.background();
        host.foreground();
        host.waitFor(ShapeLocker.class, 10_000);
        // Five wrong patterns in a row end the session, lead to Login and turn gesture unlock off.
        for (int i = 0; i < 5; i++) {
            draw(0, 1, 2, 5);
        }
        host.waitFor(Login.class, 5_000);
        assertFalse(DataAccess.isLogin());
        assertFalse(DataAccess.isUseShapeUnlock());
    }

    @Test
    public void fingerprintUnlockIsAskedOnReturnAndBackThereExitsTheApp() {
        openUnlockSetting();
        host.click(R.id.unlock_setting_finger_switch);
        // Turning fingerprint unlock on sets the flag at once, with no password step.
        assertTrue(DataAccess.isUseFingerPrintUnlock());
        backToMain();
        host.background();
        host.foreground();
        host.waitFor(FingerprintVerify.class, 10_000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.waitFor(Main.class, 5_000);
        host.background();
        host.foreground();
        host.waitFor(FingerprintVerify.class, 10_000);
        // Back on the fingerprint screen closes the app, so the host is left with no current
        // activity.
        host.current().onBackPressed();
        host.runUntil(() -> host.current() == null, 5_000);
        assertEquals(null, host.current());
    }

    @Test
    public void cancellingTheFingerprintOnReturnLeadsToLogin() {
        openUnlockSetting();
        host.click(R.id.unlock_setting_finger_switch);
        backToMain();
        host.background();
        host.foreground();
        host.waitFor(FingerprintVerify.class, 10_000);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        host.waitFor(Login.class, 5_000);
        assertFalse(DataAccess.isLogin());
    }

    @Test
    public void aSessionEndedOnTheServerLeadsToLoginOnReturn() {
        login();
        host.background();
        // The session is ended on the server side while the app is in the background, so the check
        // on return finds it gone.
        card.endSession("1001");
        host.foreground();
        host.waitFor(Login.class, 10_000);
        // A further 500 ms runs before the stored login flag is read.
        host.run(500);
        assertFalse(DataAccess.isLogin());
    }

    @Test
    public void aCrashIsMailedThroughEMailManager() throws Exception {
        MailServer mail = new MailServer();
        // Mail goes to the local MailServer through these SMTP properties; they are cleared again
        // in finally.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.port()));
        List<Throwable> passedOn = new ArrayList<>();
        // The default handler is set before init; the test waits for the crash to reach this
        // handler and expects the report mail to be there by then.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            CrashExceptionHandler.getInstance().init(RuntimeEnvironment.getApplication());
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("card face missing");
            });
            crashing.start();
            crashing.join();
            host.runUntil(() -> !passedOn.isEmpty(), 10_000);
            assertEquals(1, mail.mails().size());
            MailServer.Mail report = mail.mails().get(0);
            assertEquals("crash-report@mail.example", report.to.get(0));
            assertTrue(report.data.contains("card face missing"));
            assertEquals("card face missing", passedOn.get(0).getMessage());
        } finally {
            // Restores the default handler and the properties and stops the mail server, so later
            // tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            mail.stop();
        }
    }
}
