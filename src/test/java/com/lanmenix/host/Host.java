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
import android.widget.AdapterView;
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
    private Intent outside;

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
        // as on a phone, the screen below is stopped only once the new one shows (the app counts
        // its visible screens in the lifecycle callbacks)
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        if (below != null) {
            below.stop();
        }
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
                outside = next;
                if (print) {
                    System.out.println(">>> (outside the app) " + next);
                }
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                if (toRunning(next)) {
                    continue;
                }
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
                boolean live = !activity.isDestroyed();
                if (live && top) {
                    controller.pause();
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
                if (live) {
                    if (top) {
                        controller.stop();
                    }
                    controller.destroy();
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
        // a CompoundButton toggles itself in performClick, as on a phone
        view.performClick();
        step();
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V find(int id) {
        View inPopup = popup() == null ? null : popup().findViewById(id);
        if (inPopup != null) {
            return (V) inPopup;
        }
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
        if (popup() != null) {
            out.append("\n[popup]");
            texts(popup(), out);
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

    /** Clicks the row at a position of a list (AdapterView) on the top screen or its dialog. */
    public void clickItem(int listId, int position) {
        AdapterView<?> list = find(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        step();
    }

    /** The person leaves the app (home button): the top activity is paused and stopped. */
    public void background() {
        stack.get(stack.size() - 1).pause().stop();
        step();
    }

    /** The person comes back to the app: the top activity restarts and resumes. */
    public void foreground() {
        stack.get(stack.size() - 1).restart().resume();
        step();
    }

    /** Turns the phone's Bluetooth on (Robolectric's adapter starts off). */
    public void bluetoothOn() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * A Bluetooth search running now finds the given devices (name, address pairs) and ends, as a
     * radio would report them (Robolectric's adapter finds nothing). The devices' answers come
     * from stand-in meters (stub.meter.Meter).
     */
    public void bluetoothFinds(String... namesAndMacs) {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            return;
        }
        for (int i = 0; i + 1 < namesAndMacs.length; i += 2) {
            android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(namesAndMacs[i + 1]);
            shadowOf(device).setName(namesAndMacs[i]);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                    .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
        }
        adapter.cancelDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        step();
    }

    /**
     * Taps what shows the given text, as a person taps a tile or a row that has no id of its own,
     * once it shows (up to 5 s): on the top-most window that shows it (a popup, a dialog, the top
     * screen), a list row through its list, anything else through its nearest clickable container.
     */
    public void clickText(String text) {
        runUntil(() -> shownText(text) != null, 5_000);
        View view = shownText(text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + screen());
        }
        while (!view.isClickable() && view.getParent() instanceof View
                && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int at = list.getPositionForView(view);
            list.performItemClick(view, at, list.getItemIdAtPosition(at));
        } else {
            view.performClick();
        }
        step();
    }

    /** Whether the top screen, or a popup or dialog over it, shows the text. */
    public boolean shows(String text) {
        return shownText(text) != null;
    }

    private View shownText(String text) {
        List<View> below = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() != current()) {
                below.add(c.get().getWindow().getDecorView());
            }
        }
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            View hit = root == null || !root.isShown() || below.contains(root) ? null : withText(root, text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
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

    /** Answers the last request the app sent outside itself (a gallery, the camera) with a result. */
    public void answer(int resultCode, Intent data) {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        shadowOf(top.get()).receiveResult(outside, resultCode, data);
        top.restart().resume();
        step();
    }

    /** A finger the phone knows touches the sensor while a biometric prompt asks for one. */
    public void touchFingerprint() {
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        step();
    }

    /**
     * Ends the app as a phone ends its process: every activity still held is stopped and
     * destroyed, so none lays out or polls on into the next test (which has a fresh database).
     */
    public void finishAll() {
        run(300); // replies already on their way land while their screens and database still exist
        boolean top = true;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            if (!controller.get().isDestroyed()) {
                if (top) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
            top = false;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launch modes: an intent for a singleTask / singleInstance activity (manifest) or with
     * FLAG_ACTIVITY_CLEAR_TOP goes to the instance already running, whose screens above finish;
     * singleTop or FLAG_ACTIVITY_SINGLE_TOP only when it is on top. It gets onNewIntent, except
     * a standard one cleared to by FLAG_ACTIVITY_CLEAR_TOP alone: it is replaced by a new one.
     */
    private boolean toRunning(Intent intent) {
        int at = -1;
        for (int i = stack.size() - 1; i >= 0 && at < 0; i--) {
            if (stack.get(i).get().getComponentName().equals(intent.getComponent())) {
                at = i;
            }
        }
        if (at < 0) {
            return false;
        }
        int mode;
        try {
            mode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        boolean top = at == stack.size() - 1;
        boolean clear = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (!clear && !(singleTop && top)) {
            return false;
        }
        while (stack.size() - 1 > at) {
            ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
            startedBy.remove(above.get());
            if (!above.get().isDestroyed()) {
                above.pause().stop().destroy();
            }
        }
        ActivityController<? extends Activity> target = stack.get(at);
        if (mode == android.content.pm.ActivityInfo.LAUNCH_MULTIPLE && !singleTop) {
            // FLAG_ACTIVITY_CLEAR_TOP alone: the running one finishes too and a new one starts
            stack.remove(at);
            startedBy.remove(target.get());
            if (!target.get().isDestroyed()) {
                target.destroy();
            }
            return false;
        }
        if (top) {
            target.pause().newIntent(intent).resume();
        } else {
            target.newIntent(intent).restart().resume();
        }
        if (print) {
            System.out.println("\n>>> (new intent) " + target.get().getClass().getSimpleName());
        }
        return true;
    }

    /** The content of the popup window showing over the top screen, or null (find and clickText look there first). */
    private View popup() {
        android.widget.PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window != null && window.isShowing() ? window.getContentView() : null;
    }
}
