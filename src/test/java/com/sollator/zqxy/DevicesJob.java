package com.sollator.zqxy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AdapterView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lanmenix.host.AppTest;
import com.sollator.jxing.ScannerView;
import com.sollator.zqxy.ui.MainUserActivity;

import java.time.Duration;

/** Devices module job tests: the card app's "浴室洗澡" tile into the module, and the scan, grid and clock steps. */
public abstract class DevicesJob extends AppTest {

    /** Logs in to the card app and taps the tile; Bluetooth is on. */
    protected void openModule(String number) {
        login(number, "123456");
        host.bluetoothOn();
        host.clickText("浴室洗澡");
        host.waitFor(MainUserActivity.class, 20_000);
    }

    /** The camera decoded this text on the scan screen. */
    protected void scan(String text) {
        ScannerView view = host.find(R.id.capture_preview);
        view.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    protected void pick(int listId, int position) {
        AdapterView<?> list = host.find(listId);
        list.performItemClick(list.getChildAt(position), position, position);
        host.run(100);
    }

    /** Moves the app's clock on (timers, countdowns). */
    protected void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected boolean shows(String text) {
        return host.screen().contains(text);
    }

    protected void waitShows(String text) {
        if (!host.runUntil(() -> shows(text), 15_000)) {
            throw new AssertionError("\"" + text + "\" not shown: " + host.screen());
        }
    }
}
