/*
 * Reaches the bank-card list of a logged-in card through CardDetail and CampusNetBank. It checks
 * that the seeded ICBC card ending 1234 is listed with an unbind action. An unbind needs a
 * six-digit password entered through on-screen keys. The correct one leads to a success screen and
 * removes the card, and the card can then be signed again from the quick history. A wrong password
 * shows a toast and leaves the list as it was.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmenix.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Bound bank cards of a card: the list, unbinding with the password, signing one again. */
public class BankCardTest extends AppTest {

    /**
     * Shared starting point: it logs in, opens the card's detail and then its bank cards, and
     * asserts the seeded card is listed.
     */
    private void openBankCards() {
        login();
        host.click(R.id.main_card_area_more);
        host.waitFor(CardDetail.class, 10_000);
        host.click(R.id.card_detail_bank_card);
        host.waitFor(CampusNetBank.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("中国工商银行 | 1234 | 解约"), 10_000));
    }

    /**
     * Clicks the key whose text is each digit in turn. This assumes the keypad labels its keys
     * with single digits.
     */
    private void password(String digits) {
        for (char c : digits.toCharArray()) {
            host.clickText(String.valueOf(c));
        }
    }

    @Test
    public void unbindsACardAndSignsItAgainFromTheQuickHistory() {
        openBankCards();
        host.click(R.id.bank_card_list_item_unsign);
        password("123456");
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen().contains("银行卡解约成功"));
        host.click(R.id.success_back);
        host.waitFor(CampusNetBank.class, 10_000);
        // After returning, the list is reloaded, so the test waits until "1234" no longer appears
        // anywhere on screen.
        assertTrue(host.runUntil(() -> !host.screen().contains("1234"), 10_000));

        host.clickText("+ 添加银行卡");
        host.waitFor(SignBankCard.class, 10_000);
        host.click(R.id.sign_bank_card_quick);
        // The quick history lists cards by bank name and the last four digits behind masks.
        // Choosing one must put the full number into the number field.
        host.runUntil(() -> host.screen().contains("( **** **** **** 1234 )"), 10_000);
        host.clickText("中国工商银行 ( **** **** **** 1234 )");
        assertEquals("6222020000001234", host.<android.widget.EditText>find(R.id.sign_bank_card_num).getText().toString());
        host.click(R.id.sign_bank_card_next);
        password("123456");
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen().contains("银行卡签约成功"));
        host.click(R.id.success_back);
        host.waitFor(CampusNetBank.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("中国工商银行 | 1234 | 解约"), 10_000));
    }

    @Test
    public void aWrongPasswordKeepsTheCardBound() {
        openBankCards();
        host.click(R.id.bank_card_list_item_unsign);
        password("000000");
        // Waits for any toast, then checks that the latest toast's text is the password error.
        host.runUntil(() -> ShadowToast.getLatestToast() != null, 10_000);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof CampusNetBank);
        assertTrue(host.screen().contains("中国工商银行 | 1234 | 解约"));
    }
}
