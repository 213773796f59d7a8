/*
 * Checks the H5 entry points and the page-to-app bridge. Each entry must open Web at the server
 * address plus a fixed page path carrying the account number. Bridge calls are sent through Web's
 * client, and each answer replaces the last loaded URL, so loaded() has to be read right after
 * pageCalls().
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lanmenix.host.AppTest;

import org.junit.Test;

/**
 * The H5 jobs: each opens Web on the stand-in's page. Robolectric's WebView runs no script, so the
 * page's bridge calls go in as the page sends them (a com.lanmenix.h5call:// load through Web's
 * WebViewClient) and the answer is the javascript: address Web loads.
 */
public class H5Test extends AppTest {

    private String loaded() {
        WebView web = host.find(R.id.web_view);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * The JSON is URL-encoded into the paramjson query. The short run lets Web load its answer
     * before it is read.
     */
    private void pageCalls(String json) {
        WebView web = host.find(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "com.lanmenix.h5call://?paramjson=" + Uri.encode(json));
        host.run(300);
    }

    /**
     * Back returns to the screen that opened the page, so the caller can click the next entry from
     * there.
     */
    private void opens(String url) {
        host.waitFor(Web.class, 10_000);
        assertEquals(card.address() + url, loaded());
        host.current().onBackPressed();
        host.run(300);
    }

    @Test
    public void theAttendancePageScansAsksTheVersionAndCloses() {
        login();
        host.clickText("考勤");
        host.waitFor(Web.class, 10_000);
        // AccNum 1001 is the logged-in account, the same one LoginTest checks after login.
        assertEquals(card.address() + "/h5/page?Type=2&AccNum=1001", loaded());
        pageCalls("{\"action\":\"getAppVersion\"}");
        assertEquals("javascript:native.sendAppVersion({\"code\":\"1\",\"msg\":\"获取版本号成功\",\"data\":\"5.1.20.0909\"})", loaded());
        pageCalls("{\"action\":\"openScan\"}");
        // The decode result is handed straight to Scan. After a successful scan, Web gets the text
        // back as sendScanInfo.
        host.waitFor(Scan.class, 10_000);
        ((Scan) host.current()).onQRParseSucceed(new Result("ROOM-301", null, null, BarcodeFormat.QR_CODE));
        host.waitFor(Web.class, 10_000);
        assertEquals("javascript:native.sendScanInfo({\"code\":\"1\",\"msg\":\"扫描成功\",\"data\":\"ROOM-301\"})", loaded());
        pageCalls("{\"action\":\"closeWin\"}");
        host.waitFor(Main.class, 10_000);
    }

    @Test
    public void payFinanceAndFaceOpenTheirPages() {
        login();
        host.clickText("缴费");
        opens("/h5/page?JumpMod=finance&AccNum=1001&Epid=1");
        host.clickText("我的");
        host.click(R.id.mine_face);
        opens("/h5/page?Type=4&AccNum=1001");
        host.clickText("首页");
        host.click(R.id.main_card_area_more);
        host.waitFor(CardDetail.class, 10_000);
        host.click(R.id.card_detail_pay);
        opens("/h5/page?Type=1&AccNum=1001");
        // The card-detail pay page returns to CardDetail on back, not to Main.
        assertTrue(host.current() instanceof CardDetail);
    }

    @Test
    public void theFacePageArrivingAfterMainIsLeftOpensNothing() {
        login();
        host.clickText("我的");
        synchronized (card) { // the server answers once Main has been left
            host.click(R.id.mine_face);
            host.current().onBackPressed();
            host.run(200);
        }
        host.run(1_000);
        // No screen is left, so the face reply that arrived after Main closed did not open Web.
        assertEquals(null, host.current());
    }
}
