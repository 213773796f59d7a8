/*
 * Runs the money flows of the home card area and the card package through the test host and checks
 * the cents stored in card's wallets rows, so a test fails if a screen reports success with a
 * wrong balance. Card 5001 starts with 10000 cents in wallet 1 and 5000 in wallet 2, as the
 * recharge and transfer results show. Paid channels go through payPage, which fetches the page the
 * WebView was told to load and feeds the chosen link's redirect back into the WebView client, so
 * the callback handling runs as it would after a real page.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The money jobs of the home card area: balances, recharge (card, cashier, channels), transfer. */
public class WalletJobsTest extends AppTest {

    private void password(String digits) {
        // Each digit is clicked by its text; the wait ends when the password dialog is gone.
        for (char c : digits.toCharArray()) host.clickText(String.valueOf(c));
        host.runUntil(() -> !host.screen().contains("[dialog]"), 10_000);
    }

    private String cents(String cardAccNum, String walletNum) {
        return card.rows("wallets", "CardAccNum", cardAccNum, "WalletNum", walletNum).get(0).get("Cents");
    }

    private String toast() {
        // Waits for any toast and reads it; reset clears it so the next call waits for a new toast
        // instead of reading this one again.
        host.runUntil(() -> ShadowToast.getLatestToast() != null, 10_000);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    private BankTransfer recharge() {
        login();
        host.click(R.id.main_card_area_recharge);
        return host.waitFor(BankTransfer.class, 10_000);
    }

    /** The person confirms (or cancels) on the stand-in's pay page; its link ends in the callback. */
    private void payPage(boolean confirm) throws Exception {
        OtherWayPay pay = host.waitFor(OtherWayPay.class, 10_000);
        WebView web = pay.findViewById(R.id.other_way_pay_web);
        // The URL the activity loaded is fetched directly over HTTP, since Robolectric's WebView
        // shadow does not render pages.
        String page = fetch(shadowOf(web).getLastLoadedUrl(), null);
        // Picks the first link whose target ends in ok=1 to confirm or ok=0 to cancel; the page
        // text becomes the failure message if none is found.
        Matcher link = Pattern.compile("href=\"([^\"]*ok=" + (confirm ? 1 : 0) + ")\"").matcher(page);
        assertTrue(page, link.find());
        String[] location = new String[1];
        // Following that link gives a redirect, and its Location is handed to the WebView client
        // as the WebView would on navigation.
        fetch(link.group(1), location);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location[0]);
    }

    private static String fetch(String url, String[] location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so the Location header of the reply can be read; location is
        // null when the caller wants only the body.
        c.setInstanceFollowRedirects(false);
        if (location != null) location[0] = c.getHeaderField("Location");
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void balancesListEachWalletOfTheCard() {
        login();
        host.click(R.id.main_card_area_balance);
        host.waitFor(Balance.class, 10_000);
        // The screen dump joins the shown texts with " | ", so this checks each wallet's name and
        // amount in order.
        assertTrue(host.screen(), host.screen().contains("现金钱包 | 100.00 | 元 | 校园卡 | 补助钱包 | 50.00"));
    }

    @Test
    public void rechargesAChosenWalletFromTheBoundCardAndKeepsTheCardAsDefault() {
        recharge();
        host.click(R.id.recharge_item_wallet);
        host.waitFor(WalletChoose.class, 10_000);
        host.clickText("补助钱包");
        host.waitFor(BankTransfer.class, 10_000);
        // The bound bank card is chosen as the pay type.
        host.click(R.id.recharge_item_bank_check);
        host.type(R.id.recharge_item_confirm_trans_money, "20");
        host.click(R.id.recharge_item_confirm_btn);
        password("123456");
        host.waitFor(SuccessActivity.class, 10_000);
        // Recharging 20 into wallet 2 raises it from 5000 to 7000 cents and leaves wallet 1 at
        // 10000.
        assertEquals("7000", cents("5001", "2"));
        assertEquals("10000", cents("5001", "1"));
        assertEquals("6222020000001234", DataAccess.getDefBankCard());
        // Exactly one deal of 2000 cents is written for the recharge.
        assertEquals(1, card.rows("deals", "TypeName", "银行转账", "Cents", "2000").size());
        host.click(R.id.success_back);
        host.waitFor(Main.class, 10_000);
    }

    @Test
    public void rechargesWithAFingerprintInPlaceOfThePassword() {
        recharge();
        // With fingerprint pay on, the fingerprint touch takes the place of the password keypad.
        DataAccess.setFingerPrintPayStatus(true);
        host.click(R.id.recharge_item_bank_check);
        host.type(R.id.recharge_item_confirm_trans_money, "5");
        host.click(R.id.recharge_item_confirm_btn);
        host.touchFingerprint();
        host.waitFor(SuccessActivity.class, 10_000);
        // 5 added to wallet 1: 10000 + 500 = 10500 cents.
        assertEquals("10500", cents("5001", "1"));
    }

    @Test
    public void aRechargeNeedsAPayTypeAnAmountAndTheRightPassword() {
        recharge();
        // No pay type is chosen yet, so the first refusal is about the pay type; the checks run
        // pay type, then amount, then password.
        host.type(R.id.recharge_item_confirm_trans_money, "20");
        host.click(R.id.recharge_item_confirm_btn);
        assertEquals(host.current().getString(R.string.choose_pay_type), toast());
        host.click(R.id.recharge_item_bank_check);
        host.type(R.id.recharge_item_confirm_trans_money, "");
        host.click(R.id.recharge_item_confirm_btn);
        assertEquals(host.current().getString(R.string.input_transfer_money), toast());
        host.type(R.id.recharge_item_confirm_trans_money, "20");
        host.click(R.id.recharge_item_confirm_btn);
        // A wrong password gives a toast, keeps BankTransfer open and moves no money.
        password("111111");
        assertEquals("密码错误", toast());
        assertTrue(host.current() instanceof BankTransfer);
        assertEquals("10000", cents("5001", "1"));
    }

    @Test
    public void rechargesThroughTheCashierPage() throws Exception {
        login();
        host.clickText("卡包");
        host.waitFor(CardPackage.class, 10_000);
        host.clickText("图书馆");
        host.waitFor(CardDetail.class, 10_000);
        host.click(R.id.card_detail_recharge);
        host.waitFor(RechargeCashier.class, 10_000);
        host.clickText("30元");
        host.click(R.id.recharge_cashier_next);
        payPage(true);
        host.waitFor(SuccessActivity.class, 10_000);
        // After the confirmed pay page, card 5002's wallet 1 is expected to hold 5000 cents.
        assertEquals("5000", cents("5002", "1"));
        host.click(R.id.success_back);
        host.waitFor(CardDetail.class, 10_000);
    }

    @Test
    public void aChannelRechargeFailsWhenThePayPageIsCancelledAndCcbAnswersUnpaid() throws Exception {
        recharge();
        host.clickText("微信支付");
        host.type(R.id.recharge_item_confirm_trans_money, "15");
        host.click(R.id.recharge_item_confirm_btn);
        // Cancelling on the pay page leads to FailedActivity with wallet 1 untouched.
        payPage(false);
        host.waitFor(FailedActivity.class, 10_000);
        assertEquals("10000", cents("5001", "1"));
        host.click(R.id.failed_back);
        host.waitFor(Main.class, 10_000);

        host.click(R.id.main_card_area_recharge);
        host.waitFor(BankTransfer.class, 10_000);
        host.clickText("建行龙支付");
        host.type(R.id.recharge_item_confirm_trans_money, "15");
        host.click(R.id.recharge_item_confirm_btn);
        // The second channel is refused with a toast while BankTransfer stays open and no money
        // moves.
        assertEquals("建行支付不可用，订单未支付", toast());
        assertTrue(host.current() instanceof BankTransfer);
        assertEquals("10000", cents("5001", "1"));
    }

    @Test
    public void comesBackFromBindingWithNoBankCardBound() {
        // With the only bank card unbound, binding is opened from the recharge list and left again
        // with back.
        card.row("bankCards", "BankCardNum", "6222020000001234").put("Bound", "0");
        recharge();
        host.click(R.id.recharge_item_other_group_bind);
        host.waitFor(SignBankCard.class, 10_000);
        host.current().onBackPressed();
        host.waitFor(BankTransfer.class, 10_000);
        host.run(1000);                                  // the bound cards are read again
        assertTrue(host.current() instanceof BankTransfer);
    }

    @Test
    public void bindsABankCardFromTheRechargeList() {
        recharge();
        host.click(R.id.recharge_item_other_group_bind);
        host.waitFor(SignBankCard.class, 10_000);
        host.click(R.id.sign_bank_card_bank);
        host.clickText("中国建设银行");
        android.widget.EditText number = host.find(R.id.sign_bank_card_num);
        // The number goes into the field's Editable one character at a time, as typing would,
        // rather than being set in one call.
        for (char c : "6217000000005678".toCharArray()) number.getText().append(c);
        host.click(R.id.sign_bank_card_next);
        password("123456");
        host.waitFor(SuccessActivity.class, 10_000);
        host.click(R.id.success_back);
        host.waitFor(BankTransfer.class, 10_000);
        // The bound cards are listed again after return, so this waits for the new card's last
        // digits to show.
        host.runUntil(() -> host.screen().contains("5678"), 10_000);
        assertTrue(host.screen(), host.screen().contains("中国建设银行 | 尾号 | 5678"));
        assertEquals("1", card.rows("bankCards", "BankCardNum", "6217000000005678").get(0).get("Bound"));
    }

    @Test
    public void transfersBetweenOwnWallets() {
        login();
        host.click(R.id.main_card_area_transfer);
        host.waitFor(WalletTransfer.class, 10_000);
        host.type(R.id.wallet_opt_money, "12.5");
        host.click(R.id.wallet_transfer_next);
        password("123456");
        host.waitFor(SuccessActivity.class, 10_000);
        // 12.5 moves 1250 cents: wallet 1 goes from 10000 to 8750 and wallet 2 from 5000 to 6250.
        assertEquals("8750", cents("5001", "1"));
        assertEquals("6250", cents("5001", "2"));
    }

    @Test
    public void aTransferNeedsAnAmountTheRightPasswordAndEnoughBalance() {
        login();
        host.click(R.id.main_card_area_transfer);
        host.waitFor(WalletTransfer.class, 10_000);
        host.click(R.id.wallet_transfer_next);
        assertEquals(host.current().getString(R.string.please_input_transfer_money), toast());
        // 500 is more than wallet 1's 10000 cents, so even the right password ends in the
        // insufficient balance toast.
        host.type(R.id.wallet_opt_money, "500");
        host.click(R.id.wallet_transfer_next);
        password("123456");
        assertEquals("余额不足", toast());
        // The amount is kept, so this time only a wrong password is tried.
        host.click(R.id.wallet_transfer_next);
        password("654321");
        assertEquals("密码错误", toast());
        assertTrue(host.current() instanceof WalletTransfer);
        assertEquals("10000", cents("5001", "1"));
    }
}
