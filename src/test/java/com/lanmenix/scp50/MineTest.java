/*
 * Opens the account detail and the operation log from the Mine tab and checks their text,
 * including the ID number masked to its first three and last three digits.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertTrue;

import com.lanmenix.host.AppTest;

import org.junit.Test;

/** The Mine tab: account detail and the operation log. */
public class MineTest extends AppTest {

    @Test
    public void showsTheAccountWithAMaskedIdAndTheOperationLog() {
        login();
        host.clickText("我的");
        host.click(R.id.mine_detail_btn);
        host.waitFor(AccountDetail.class, 10_000);
        assertTrue(host.screen().contains("姓名 | 张三 | 部门 | 计算机学院"));
        assertTrue(host.screen().contains("证件号码 | 110***********011"));
        // Back returns to Main, which still shows the Mine tab with the log button.
        host.current().onBackPressed();
        host.waitFor(Main.class, 10_000);
        host.click(R.id.mine_opt);
        host.waitFor(OptRec.class, 10_000);
        // the login just made, then the seed's account opening
        assertTrue(host.runUntil(() -> host.screen().matches(
                ".*登录 \\| [-0-9]+ \\| [0-9:]+ \\| 校园卡 .* 开户 \\| 2024-09-01 \\| 09:10:00 \\| 校园卡 \\| 卡务中心.*"), 10_000));
    }
}
