/*
 * Checks TimeView's countdown against Robolectric's main looper, whose time moves only when the
 * test idles it. setTime shows the time as mm:ss and starts counting down. When the countdown
 * ends, TimeView posts the String "washingtimeover" once on the default EventBus. stopTimer
 * cancels a running countdown so nothing is posted. The test registers itself as a subscriber, and
 * onEvent collects every posted String in posted.
 */
package com.sollator.zqxy.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The using screens settle a timed use only on the "washingtimeover" that TimeView posts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeViewTest {
    /**
     * Filled by onEvent. With EventBus's default thread mode the event arrives on the posting
     * thread, here the main looper, so the list is up to date when idleFor returns.
     */
    private final List<String> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(String msg) {
        posted.add(msg);
    }

    @Test
    public void postsTimeOverOnceWhenTheCountdownEndsAndNotAfterStop() {
        // Registering on the shared default bus is undone in the finally block, so a failed
        // assertion cannot leave this instance subscribed for later tests.
        EventBus.getDefault().register(this);
        try {
            TimeView view = new TimeView(RuntimeEnvironment.getApplication());
            // 65 seconds is shown as 01:05.
            view.setTime(65);
            assertEquals("01:05", view.getText().toString());
            // After 64 of the 65 seconds nothing is posted; after 10 more the countdown is past
            // its end and exactly one event is posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
            assertEquals(0, posted.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(List.of("washingtimeover"), posted);

            // A 3-second countdown stopped at once must post nothing in the next 10 seconds,
            // leaving the count at one.
            view.setTime(3);
            view.stopTimer();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(1, posted.size());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
