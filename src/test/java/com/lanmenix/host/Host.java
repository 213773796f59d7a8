package com.lanmenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as a phone would: it builds and resumes
 * activities, runs the main looper while the app's worker threads talk to the servers (the fake
 * clock moves on with real time, so timers fire), follows the activities the app starts, hands
 * results back to the activities that asked for them, and types and clicks where a person would.
 * It holds no job logic of its own.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Intent> startedBy = new HashMap<>();
    private final boolean print;

    public Host(boolean print) {
        this.print = print;
        // A phone has a device id, and answers Settings.System's android_id from Settings.Secure
        // (Utility.getDeviceID reads it there); Robolectric's settings have none and keep the two
        // apart.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Builds, starts and resumes an activity, as the launcher does with the manifest's one. */
    public <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T launch(Class<T> activity, Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        stack.add(controller);
        if (print) {
            System.out.println("\n>>> " + activity.getSimpleName());
        }
        return controller.get();
    }

    /** The activity on top, or null when every one has finished. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for up to the given real time, or until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** Runs the app for the given real time. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs until an activity of the given class is on top, and returns it. */
    public <T extends Activity> T waitFor(Class<T> activity, long millis) {
        runUntil(() -> activity.isInstance(current()), millis);
        Activity top = current();
        if (!activity.isInstance(top)) {
            throw new AssertionError("expected " + activity.getSimpleName() + " on top, found "
                    + (top == null ? "nothing" : top.getClass().getSimpleName()) + "\n" + screen());
        }
        return activity.cast(top);
    }

    private void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        follow();
    }

    /** Starts each activity the app asked for, then drops finished ones, handing back results. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null) {
                if (print) {
                    System.out.println(">>> (outside the app) " + next);
                }
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                startedBy.put(launch(type, next), next);
            } catch (ClassNotFoundException e) {
                throw new AssertionError("the app started a missing activity " + component.getClassName(), e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i);
                Intent request = startedBy.remove(activity);
                if (!activity.isDestroyed()) {
                    if (top) {
                        controller.pause().stop();
                    }
                    controller.destroy();
                }
                if (top && i > 0) {
                    ActivityController<? extends Activity> belowController = stack.get(i - 1);
                    Activity below = belowController.get();
                    if (request != null) {
                        try {
                            shadowOf(below).receiveResult(request, shadowOf(activity).getResultCode(),
                                    shadowOf(activity).getResultIntent());
                        } catch (RuntimeException notStartedForResult) {
                            // a plain startActivity: nothing to hand back
                        }
                    }
                    belowController.restart().resume();
                    if (print) {
                        System.out.println("\n<<< back to " + below.getClass().getSimpleName());
                    }
                }
            }
        }
    }

    /** Types text into a field of the top screen. */
    public void type(int id, String text) {
        EditText field = find(id);
        field.setText(text);
    }

    /** Clicks a view of the top screen (or of the dialog showing over it). */
    public void click(int id) {
        View view = find(id);
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).toggle();
        }
        view.performClick();
        step();
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V find(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View view = dialog.getWindow().getDecorView().findViewById(id);
            if (view != null) {
                return (V) view;
            }
        }
        View view = current().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + current().getClass().getSimpleName());
        }
        return (V) view;
    }

    /** What the top screen (and a dialog over it) shows: each visible text, in layout order. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = current();
        if (top != null) {
            out.append("[").append(top.getClass().getSimpleName()).append("]");
            texts(top.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("\n[dialog]");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    public void printScreen() {
        System.out.println(screen());
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(" | ").append(text);
            } else if (hint != null && hint.length() > 0) {
                out.append(" | (").append(hint).append(")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
    // --- added for the card jobs (jobs-card) ---

    /**
     * Taps the visible text on the top screen (or a dialog over it), as a finger would: the tap
     * goes to the nearest view that handles clicks, or to the row of the list that holds the text.
     */
    public void clickText(String text) {
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            view = withText(dialog.getWindow().getDecorView(), text);
        }
        if (view == null && current() != null) {
            view = withText(current().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("no text \"" + text + "\" on screen\n" + screen());
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.hasOnClickListeners() || v.isClickable()) {
                v.performClick();
                break;
            }
        }
        step();
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
