/*
 * Drives the feedback and notice screens through Host against the card server, starting from a
 * logged-in home page. One test commits an advice with a picture fed back as a gallery result. Two
 * tests scroll lists to their footer and check that paging does not list a page twice. The last
 * follows a notice to its attachment and reads the downloaded file. The notice test replaces the
 * shared card server with one built from a temporary seed file, then saves its address before
 * logging in.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.host.AppTest;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stub.cardserver.CardServer;

/** Feedback (Advice, MakeAdvice with a gallery picture) and notices (Messages, MessageDetail, the attachment). */
public class AdviceMessageTest extends AppTest {

    @Test
    public void anAdviceWithAGalleryPictureIsCommittedAndListed() throws Exception {
        login();
        host.clickText("建议");
        host.waitFor(Advice.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("食堂排队 | 已回复"), 10_000));
        host.clickText("我要建议");
        host.waitFor(MakeAdvice.class, 10_000);
        host.type(R.id.make_advice_theme, "路灯");
        host.type(R.id.make_advice_content, "操场路灯坏了");
        AdapterView<?> pics = host.find(R.id.make_advice_pics);
        pics.performItemClick(pics.getChildAt(0), 0, 0);          // the trailing "add" cell
        host.click(R.id.picture_type_selector_gallery);
        // The gallery hands back a picture's address.
        File file = new File(host.current().getCacheDir(), "lamp.png");
        // A 40×30 bitmap filled with one colour is written as a PNG, so the file is a real,
        // decodable picture.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the ACTION_PICK image request with the file's uri and RESULT_OK, delivered to
        // the current MakeAdvice screen.
        shadowOf(host.current()).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.run(300);
        // Two cells are expected: the picked picture and the add cell that stays after it.
        assertEquals(2, pics.getAdapter().getCount());
        host.click(R.id.make_advice_commit);
        host.waitFor(SuccessActivity.class, 10_000);
        assertTrue(host.screen().contains("您的建议已提交"));
        host.click(R.id.success_back);
        host.waitFor(Advice.class, 10_000);
        // The new advice, with its picture row, heads the list.
        assertTrue(host.runUntil(() -> host.screen().contains("路灯 | 待回复 | 操场路灯坏了"), 10_000));
    }

    @Test
    public void scrollingToTheEndDuringARefreshDoesNotListThePageTwice() {
        // Sixteen advices, i from 10 to 25, are added for account 1001, so the list has more than
        // one page of 15.
        for (int i = 10; i < 26; i++) {
            card.insert("advice", "NewsNum", String.valueOf(i), "AccNum", "1001", "Title", "建议" + i,
                    "Content", "内容" + i, "OptTime", "2024-08-" + i + " 08:00:00", "Status", "1");
        }
        login();
        host.clickText("建议");
        host.waitFor(Advice.class, 10_000);
        ListView list = host.find(R.id.advice_item);
        host.runUntil(() -> list.getAdapter().getCount() > 1, 10_000);
        assertEquals(15 + 1, list.getAdapter().getCount());         // the rows and the footer
        // Going to the background and back starts a refresh. With the card server's lock held, the
        // refresh cannot finish. Meanwhile the list is moved to its footer and an idle scroll
        // state is sent, which asks for the next page while the refresh is still pending.
        synchronized (card) { // the refresh on return waits at the server while the list is scrolled
            host.background();
            host.foreground();
            list.setSelection(list.getAdapter().getCount() - 1);
            host.run(300);
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            host.run(300);
        }
        // Once the lock is released, the pending replies arrive. The count must still be 15 rows
        // plus the footer.
        host.run(1_000);
        assertEquals(15 + 1, list.getAdapter().getCount());
    }

    @Test
    public void noticesPageOnWithoutRepeatingTheFirstPage() throws Exception {
        // a server holding 17 notices: a page of 15, then 2
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/card-server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Fifteen notices, i from 10 to 24, are added to the seed's "notices" array, giving the 17
        // the server should hold.
        for (int i = 10; i < 25; i++) {
            JsonObject notice = new JsonObject();
            notice.addProperty("NewsNum", String.valueOf(i));
            notice.addProperty("Title", "通知" + i);
            notice.addProperty("Content", "内容" + i);
            notice.addProperty("OptTime", "2024-08-" + i + " 08:00:00");
            seed.getAsJsonArray("notices").add(notice);
        }
        // The enlarged seed is written to a temporary file, and a new card server built from it
        // replaces the old one. Its address is saved as the app's server before login, so every
        // request reaches it.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        card.stop();
        card = new CardServer(0, file);
        DataAccess.saveServerAddress(card.address());
        login();
        // the home page's own notice request (5) shares the stored GetNotice reply: let it end first
        host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("$CommunicationThread")), 10_000);
        // Messages is launched directly, once the home page's own notice request has ended.
        host.launch(Messages.class);
        ListView list = host.find(R.id.message_expanded_list);
        host.runUntil(() -> list.getAdapter().getCount() > 1, 10_000);
        assertEquals(15 + 1, list.getAdapter().getCount());         // the rows and the footer
        // Selecting the footer and sending SCROLL_STATE_IDLE is the path that asks for the second
        // page.
        list.setSelection(list.getAdapter().getCount() - 1);
        host.run(300);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        host.runUntil(() -> list.getAdapter().getCount() > 16, 10_000);
        // The extra run leaves time for a repeated first page to be appended. If one were, the
        // count would pass 18.
        host.run(300);
        assertEquals(17 + 1, list.getAdapter().getCount());
        // The temporary seed is removed only when every assertion before it passes.
        Files.delete(file);
    }

    @Test
    public void aNoticesAttachmentIsDownloaded() throws Exception {
        login();
        RecyclerView home = host.find(R.id.main_page_recycler_view);
        // Scrolls the home list to its last item so the "最新消息" entry is laid out and clickText can
        // find it.
        home.scrollToPosition(home.getAdapter().getItemCount() - 1);
        host.run(300);
        host.clickText("最新消息");
        host.waitFor(Messages.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("校园卡系统升级通知 | 本周六 0:00-6:00 系统升级"), 10_000));
        host.clickText("新生办卡须知");
        host.waitFor(MessageDetail.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("办卡须知.txt"), 10_000));
        host.clickText("办卡须知.txt");
        host.waitFor(BroadcastAffix.class, 10_000);
        assertTrue(host.runUntil(() -> host.screen().contains("下载完成"), 10_000));
        // The attachment is expected in the app's external Downloads directory under its own name.
        // Its bytes are compared as UTF-8 text.
        File file = new File(host.current().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "办卡须知.txt");
        assertEquals("1. 携带身份证。2. 到卡务中心窗口办理。3. 现场领卡。",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
