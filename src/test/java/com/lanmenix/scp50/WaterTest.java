/*
 * Checks the water-control page flow: the test plays the part of the H5 page by handing h5call
 * URLs to the WebView client and reads the app's answers as the javascript: URLs it loads back.
 * connected brings the app to a connected controller; each test then opens the valve, lets the
 * WaterControllerStandIn tap report flow, and closes it, checking the amount charged. The
 * account's WaterType decides which page path is loaded and the shape of the answers.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.net.Uri;
import android.webkit.WebView;

import com.lanmenix.bluetooth.BleManager;
import com.lanmenix.host.AppTest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.water.WaterControllerStandIn;

/**
 * Water control (WaterType "1": the YT controller; "2": the UMC controller): the H5 page drives BLE through the bridge, and
 * a stand-in controller answers the frames over Robolectric's Bluetooth shadows.
 */
public class WaterTest extends AppTest {

    /** BleManager is a singleton: each test starts with a fresh one, as a fresh process would. */
    @Before
    public void freshBleManager() throws Exception {
        // The nested holder's MANAGER field is replaced with an instance built through the private
        // constructor, so no connection or state from an earlier test carries over.
        Class<?> holder = Class.forName("com.lanmenix.bluetooth.BleManager$BLUETOOTH_HOLDER");
        Field manager = holder.getDeclaredField("MANAGER");
        Constructor<BleManager> make = BleManager.class.getDeclaredConstructor();
        manager.setAccessible(true);
        make.setAccessible(true);
        manager.set(null, make.newInstance());
    }

    private String loaded() {
        WebView web = host.find(R.id.water_controller_web);
        // The last loaded URL is the latest javascript: callback the app sent to the page.
        return shadowOf(web).getLastLoadedUrl();
    }

    private String pageCalls(String json, String answer) {
        WebView web = host.find(R.id.water_controller_web);
        // The JSON is URL-encoded into the paramjson query, as the page would send it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "com.lanmenix.h5call://?paramjson=" + Uri.encode(json));
        // Waits until the app answers with the named callback, then returns that whole URL.
        host.runUntil(() -> loaded().startsWith("javascript:native." + answer), 10_000);
        return loaded();
    }

    /** Logs in, opens the water tile (its H5 page is the given path) and connects to the controller. */
    private WaterControllerStandIn connected(String page) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // Permissions and an enabled adapter are set first, so checkBluetooth answers code 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WaterControllerStandIn tap = new WaterControllerStandIn("A1:B2:C3:D4:E5:F6");
        login();
        host.clickText("水控");
        host.waitFor(WaterController.class, 10_000);
        assertEquals(card.address() + page, loaded());
        assertTrue(pageCalls("{\"action\":\"checkBluetooth\"}", "checkBluetoothCB").contains("\"code\":\"1\""));

        WebView web = host.find(R.id.water_controller_web);
        // BleID is the tap's address with the colons removed.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.lanmenix.h5call://?paramjson="
                + Uri.encode("{\"action\":\"connectBluetooth\",\"Type\":\"1\",\"BleID\":\"A1B2C3D4E5F6\"}"));
        // 200 ms lets the app start its scan before the tap advertises; the result callback must
        // then report code 1.
        host.run(200);
        tap.advertise();
        host.runUntil(() -> loaded().startsWith("javascript:native.sendBleResult"), 10_000);
        assertTrue(loaded(), loaded().contains("\"code\":\"1\""));
        return tap;
    }

    @Test
    public void connectsOpensAndClosesTheValveAndTheDeviceCharges() {
        WaterControllerStandIn tap = connected("/h5/page?Type=3&AccNum=1001");

        assertTrue(pageCalls("{\"action\":\"waterWithBluetooth\",\"Type\":\"1\",\"CardCode\":\"300001\",\"AccNum\":\"5001\","
                + "\"WalletNum\":\"1\",\"IDNo\":\"1\",\"Money\":\"5\",\"CloseTime\":\"30\"}", "sendWaterResult")
                .contains("\"data\":{\"Status\":1}"));
        // valve() reads the tap's state: 1 after opening, 0 after closing.
        assertEquals(1, tap.valve());
        String status = pageCalls("{\"action\":\"getDeviceStatus\"}", "sendDeviceStatus");
        assertTrue(status, status.contains("\"Status\":1") && status.contains("\"WalletNum\":1"));
        tap.flow(230);
        String closed = pageCalls("{\"action\":\"waterWithBluetooth\",\"Type\":\"0\",\"CardCode\":\"300001\",\"AccNum\":\"5001\","
                + "\"WalletNum\":\"1\",\"IDNo\":\"1\",\"Money\":\"5\",\"CloseTime\":\"30\"}", "sendWaterResult");
        // flow(230) is charged as 2.3 on close, the flow count divided by 100.
        assertTrue(closed, closed.contains("\"Money\":\"2.3\"") && closed.contains("\"code\":\"1\""));
        assertEquals(0, tap.valve());
    }

    @Test
    public void umcControllerOpensAndClosesTheValveAndCharges() {
        // WaterType 2 makes the app load the Type=5 page and speak to the UMC controller.
        card.row("accounts", "AccNum", "1001").put("WaterType", "2");
        WaterControllerStandIn tap = connected("/h5/page?Type=5&AccNum=1001");
        // The JSON is left open at Type so the calls below complete it with 1 to open or 0 to
        // close.
        String open = "{\"action\":\"waterWithBluetooth\",\"CardCode\":\"300001\",\"AccNum\":\"5001\",\"WalletNum\":\"1\","
                + "\"IDNo\":\"1\",\"sumCountDb\":\"0\",\"Type\":\"";
        assertTrue(pageCalls(open + "1\"}", "sendWaterResult").contains("\"Status\":1"));
        assertEquals(1, tap.valve());
        // This controller's status answer carries Status as a string, unlike the numeric Status in
        // the YT answer.
        assertTrue(pageCalls("{\"action\":\"getDeviceStatus\"}", "sendDeviceStatus").contains("\"Status\":\"1\""));
        tap.flow(1234);
        String closed = pageCalls(open + "0\"}", "sendWaterResult");
        // 1234 from the tap is charged as 12.34.
        assertTrue(closed, closed.contains("\"Money\":\"12.34\"") && closed.contains("\"Status\":0"));
        assertEquals(0, tap.valve());
    }
}
