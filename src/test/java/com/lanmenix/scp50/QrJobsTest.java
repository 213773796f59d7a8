/*
 * Tests the payment code and the scanner. The server's endpoints produce the QR texts, and one of
 * them acts as the terminal that charges a code. Wallet rows give balances in cents before and
 * after each job. scan() hands a decoded text straight to Scan, since no camera runs.
 * paymentCode() sets the renewal period before logging in, so it has to start its test.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lanmenix.host.AppTest;
import com.lanmenix.util.Utility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The QR jobs: my payment code (VirtualCard) and scanning codes (Scan). */
public class QrJobsTest extends AppTest {

    /**
     * Fetches a response body from the server as UTF-8. It serves both for QR texts and for
     * terminal charge replies.
     */
    private String get(String path) throws Exception {
        return new String(new URL(card.address() + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the matching wallet's balance in cents as a string, for example "10000" for 100.00.
     */
    private String cents(String cardAccNum, String walletNum) {
        return card.rows("wallets", "CardAccNum", cardAccNum, "WalletNum", walletNum).get(0).get("Cents");
    }

    /**
     * The pad's keys are found by their digit labels.
     */
    private void password(String digits) {
        for (char c : digits.toCharArray()) host.clickText(String.valueOf(c));
    }

    /**
     * Returns the first toast that appears and clears it, so the next call waits for a new one.
     */
    private String toast() {
        host.runUntil(() -> ShadowToast.getLatestToast() != null, 10_000);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Opens Scan from the home screen; the camera's decode hands on the text of the code. */
    private void scan(String codePath) throws Exception {
        host.click(R.id.main_page_scan);
        Scan scan = host.waitFor(Scan.class, 10_000);
        scan.onQRParseSucceed(new Result(get(codePath), null, null, BarcodeFormat.QR_CODE));
    }

    private String real() {
        // The amount actually paid, shown with two decimals.
        return host.<android.widget.TextView>find(R.id.pay_success_real).getText().toString();
    }

    private String authNum() {
        // Reads AuthNum from the saved GetQRCode reply. It changes every time the code is renewed.
        return new Utility(host.current()).getBasicField("GetQRCode", "AuthNum");
    }

    /**
     * Opens my payment code from the home screen; the server renews it every given seconds. (The
     * host's clock runs ahead of the real time the poll's Timer keeps, so charging tests renew it
     * seldom.)
     */
    private void paymentCode(String refreshSeconds) {
        // This must be set before login, and the value is in seconds.
        card.rows("sys").get(0).put("QRRefresh", refreshSeconds);
        login();
        host.click(R.id.main_page_card_package);
        host.waitFor(VirtualCard.class, 10_000);
    }

    @Test
    public void thePaymentCodeRenewsItselfAndOnTapAndEnlarges() {
        paymentCode("3");
        String first = authNum();
        // With a 3-second period the code renews without any tap.
        host.runUntil(() -> !first.equals(authNum()), 10_000);
        String second = authNum();
        assertNotEquals(first, second);
        // A tap on refresh renews the code at once.
        host.click(R.id.virtual_card_refresh);
        host.runUntil(() -> !second.equals(authNum()), 10_000);
        assertNotEquals(second, authNum());
        host.click(R.id.virtual_card_qr);
        // A tap on the code opens it in a popup window.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void aTerminalChargingThePaymentCodeLeadsToPaySuccess() throws Exception {
        paymentCode("600");
        // Terminal 202 charges 10.00, but PaySuccess shows 9.60, and the wallet drops from 10000
        // to 9040, that is, by 960 cents.
        assertEquals("paid", get("/pos/charge?AuthCode=" + authNum() + "&DeviceNum=202&Money=1000"));
        host.waitFor(PaySuccess.class, 10_000);
        assertEquals("9.60", real());
        assertEquals("9040", cents("5001", "1"));
    }

    @Test
    public void aChargeTheWalletCannotCoverShowsTheFailure() throws Exception {
        paymentCode("600");
        // 10001 cents is one more than the 10000 balance, so the charge is refused and the balance
        // stays the same.
        assertEquals("余额不足", get("/pos/charge?AuthCode=" + authNum() + "&DeviceNum=201&Money=10001"));
        host.waitFor(FailedActivity.class, 10_000);
        assertEquals("10000", cents("5001", "1"));
    }

    @Test
    public void theCardDetailShowsAnOfflineCodeWhenTheServerGivesNone() {
        login();
        // With the card's status set to 2, as after a loss report, the server gives no code and
        // VirtualCard shows its warning.
        card.rows("cards", "CardAccNum", "5001").get(0).put("CardStatusNum", "2");
        host.click(R.id.main_card_area_more);
        host.waitFor(CardDetail.class, 10_000);
        host.click(R.id.card_detail_qr);
        host.waitFor(VirtualCard.class, 10_000);
        assertEquals(View.VISIBLE, host.find(R.id.virtual_card_warning).getVisibility());
    }

    @Test
    public void scansAPersonsCodeAndTransfersToThem() throws Exception {
        login();
        // A type-1 code names an account, and account 1002's wallet is on card 5003.
        scan("/qr?Type=1&AccNum=1002");
        host.waitFor(ScanTransfer.class, 10_000);
        host.type(R.id.wallet_opt_money, "5");
        host.click(R.id.scan_transfer_next);
        password("123456");
        host.waitFor(SuccessActivity.class, 10_000);
        // 5.00 moves: the sender goes from 10000 to 9500 and the receiver gains 500.
        assertEquals("9500", cents("5001", "1"));
        assertEquals("3500", cents("5003", "1"));
    }

    @Test
    public void aScanRefusesTextThatIsNoCodeAndOnesOwnCode() throws Exception {
        login();
        host.click(R.id.main_page_scan);
        Scan scan = host.waitFor(Scan.class, 10_000);
        // A text not produced by the server gets the expired-code toast.
        scan.onQRParseSucceed(new Result("http://example.org/?code=123", null, null, BarcodeFormat.QR_CODE));
        assertEquals(scan.getString(R.string.expire_qr_code), toast());
        // A code for one's own account is refused with the server's message, and Scan stays open.
        scan.onQRParseSucceed(new Result(get("/qr?Type=1&AccNum=1001"), null, null, BarcodeFormat.QR_CODE));
        assertEquals("同账户之间不可转账", toast());
        host.run(300);
        assertTrue(host.current() instanceof Scan);
    }

    @Test
    public void paysAMerchantATypedAmount() throws Exception {
        login();
        scan("/qr?Type=2&DeviceNum=201");
        host.waitFor(ScanPay.class, 10_000);
        host.type(R.id.wallet_opt_money, "8");
        host.click(R.id.scan_pay_next);
        password("123456");
        host.waitFor(PaySuccess.class, 10_000);
        assertEquals("8.00", real());
        assertEquals("9200", cents("5001", "1"));
    }

    @Test
    public void aMerchantPaymentNeedsAnAmountAndEnoughBalanceAndTheRightPassword() throws Exception {
        login();
        scan("/qr?Type=2&DeviceNum=201");
        host.waitFor(ScanPay.class, 10_000);
        // No amount has been entered yet.
        host.click(R.id.scan_pay_next);
        assertEquals(host.current().getString(R.string.input_pay_money), toast());
        // 100.01 is one cent above the 100.00 balance.
        host.type(R.id.wallet_opt_money, "100.01");
        host.click(R.id.scan_pay_next);
        assertEquals(host.current().getString(R.string.wallet_balance_insufficient), toast());
        host.type(R.id.wallet_opt_money, "8");
        host.click(R.id.scan_pay_next);
        // A wrong password leaves ScanPay open and the balance untouched.
        password("000000");
        assertEquals("密码错误", toast());
        assertTrue(host.current() instanceof ScanPay);
        assertEquals("10000", cents("5001", "1"));
    }

    @Test
    public void paysAFixedOrderAndAnOfflineFixedAmount() throws Exception {
        login();
        // A type-3 code carries its amount in cents: 1250 fills the field as 12.5 and is paid as
        // 12.50, leaving 8750.
        scan("/qr?Type=3&DeviceNum=201&Money=1250");
        host.waitFor(ScanPay.class, 10_000);
        assertEquals("12.5", host.<android.widget.TextView>find(R.id.wallet_opt_money).getText().toString());
        host.click(R.id.scan_pay_next);
        password("123456");
        host.waitFor(PaySuccess.class, 10_000);
        assertEquals("12.50", real());
        assertEquals("8750", cents("5001", "1"));
        host.click(R.id.title_back);
        host.waitFor(Main.class, 10_000);

        // Offline=1 still charges the wallet: 250 cents more takes 8750 down to 8500.
        scan("/qr?Type=3&DeviceNum=201&Money=250&Offline=1");
        host.waitFor(ScanPay.class, 10_000);
        host.click(R.id.scan_pay_next);
        password("123456");
        host.waitFor(PaySuccess.class, 10_000);
        assertEquals("2.50", real());
        assertEquals("8500", cents("5001", "1"));
    }

    @Test
    public void signsInAtAnAttendanceCodeAndOpensADoor() throws Exception {
        login();
        // Type 4 signs in at attendance and type 5 opens a door. Each writes exactly one operation
        // record.
        scan("/qr?Type=4&DeviceNum=301");
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen(), host.screen().contains(host.current().getString(R.string.event_success)));
        host.click(R.id.success_back);
        host.waitFor(Main.class, 10_000);
        scan("/qr?Type=5&DeviceNum=301");
        host.waitFor(SuccessActivity.class, 10_000);
        assertEquals(1, card.rows("optRecs", "TypeName", "扫码签到").size());
        assertEquals(1, card.rows("optRecs", "TypeName", "扫码开门").size());
    }
}
