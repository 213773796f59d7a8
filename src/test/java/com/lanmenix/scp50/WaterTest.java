package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.net.Uri;
import android.webkit.WebView;

import com.lanmenix.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.water.WaterControllerStandIn;

/**
 * Water control (WaterType "1": the YT controller): the H5 page drives BLE through the bridge, and
 * a stand-in controller answers the frames over Robolectric's Bluetooth shadows.
 */
public class WaterTest extends AppTest {

    private String loaded() {
        WebView web = host.find(R.id.water_controller_web);
        return shadowOf(web).getLastLoadedUrl();
    }

    private String pageCalls(String json, String answer) {
        WebView web = host.find(R.id.water_controller_web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "com.lanmenix.h5call://?paramjson=" + Uri.encode(json));
        host.runUntil(() -> loaded().startsWith("javascript:native." + answer), 10_000);
        return loaded();
    }

    @Test
    public void connectsOpensAndClosesTheValveAndTheDeviceCharges() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WaterControllerStandIn tap = new WaterControllerStandIn("A1:B2:C3:D4:E5:F6");
        login();
        host.clickText("水控");
        host.waitFor(WaterController.class, 10_000);
        assertEquals(card.address() + "/h5/page?Type=3&AccNum=1001", loaded());
        assertTrue(pageCalls("{\"action\":\"checkBluetooth\"}", "checkBluetoothCB").contains("\"code\":\"1\""));

        WebView web = host.find(R.id.water_controller_web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.lanmenix.h5call://?paramjson="
                + Uri.encode("{\"action\":\"connectBluetooth\",\"Type\":\"1\",\"BleID\":\"A1B2C3D4E5F6\"}"));
        host.run(200);
        tap.advertise();
        host.runUntil(() -> loaded().startsWith("javascript:native.sendBleResult"), 10_000);
        assertTrue(loaded(), loaded().contains("\"code\":\"1\""));

        assertTrue(pageCalls("{\"action\":\"waterWithBluetooth\",\"Type\":\"1\",\"CardCode\":\"300001\",\"AccNum\":\"5001\","
                + "\"WalletNum\":\"1\",\"IDNo\":\"1\",\"Money\":\"5\",\"CloseTime\":\"30\"}", "sendWaterResult")
                .contains("\"data\":{\"Status\":1}"));
        assertEquals(1, tap.valve());
        String status = pageCalls("{\"action\":\"getDeviceStatus\"}", "sendDeviceStatus");
        assertTrue(status, status.contains("\"Status\":1") && status.contains("\"WalletNum\":1"));
        tap.flow(230);
        String closed = pageCalls("{\"action\":\"waterWithBluetooth\",\"Type\":\"0\",\"CardCode\":\"300001\",\"AccNum\":\"5001\","
                + "\"WalletNum\":\"1\",\"IDNo\":\"1\",\"Money\":\"5\",\"CloseTime\":\"30\"}", "sendWaterResult");
        assertTrue(closed, closed.contains("\"Money\":\"2.3\"") && closed.contains("\"code\":\"1\""));
        assertEquals(0, tap.valve());
    }
}
