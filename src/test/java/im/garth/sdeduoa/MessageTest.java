/*
 * Exercises the message screens against the test site, end to end through real views and dialogs.
 * One test reads a message, with its inline image, attachment list and reader dialogs, and another
 * downloads and opens an attachment. Searching by title and by sender is followed by copying,
 * deleting and opening results. The attachments box lists, opens, copies and deletes files. Each
 * failure path (lost network, error status, unknown message, stale cookie, missing storage) is
 * checked for closing the loading dialog or the screen and for showing its toast. Most tests start
 * from a seeded login and external storage marked mounted.
 */
package im.garth.sdeduoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import im.garth.sdeduoa.ui.ActAttachments;
import im.garth.sdeduoa.ui.ActDetail;
import im.garth.sdeduoa.ui.ActLogin;
import im.garth.sdeduoa.ui.ActMain;
import im.garth.sdeduoa.ui.ActSearch;
import im.garth.sdeduoa.util.FileUtil;
import im.garth.sdeduoa.widget.xlistview.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class MessageTest extends AppCase {

    /**
     * Marks external storage as mounted before every test, because the attachment box and
     * downloads live there; one test switches it to removed on purpose.
     */
    @Before
    public void mounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the first inbox row and waits for the message's attachments. */
    private static ActDetail openFirst(String account) throws Exception {
        ActMain main = inbox(account).get();
        XListView list = list(main);
        // Position 1 is clicked as the first message row, per the doc comment above.
        list.getAdapter().getView(1, null, list).performClick();
        final ActDetail detail = (ActDetail) next(main);
        // Waiting for two children in the attachment area means the attachment list has been
        // filled; the attachment name sits at index 1.
        idleUntil(() -> ((LinearLayout) detail.findViewById(R.id.llAttachments)).getChildCount() == 2);
        return detail;
    }

    @Test
    public void messageShowsItsPartsImageAttachmentAndPeople() throws Exception {
        final ActDetail detail = openFirst("wangwu");
        assertEquals("期末考试安排", text(detail, R.id.tvTitle));
        assertEquals("李四", text(detail, R.id.tvSender));
        assertEquals("2026-12-15 09:30", text(detail, R.id.tvTime));
        assertTrue(text(detail, R.id.tvContent).startsWith("期末考试安排见附件。"));
        assertEquals(View.GONE, detail.findViewById(R.id.tvNothing).getVisibility());
        assertEquals("考试安排.doc", ((TextView) ((LinearLayout) detail.findViewById(R.id.llAttachments)).getChildAt(1)).getText());

        final TextView content = (TextView) detail.findViewById(R.id.tvContent);
        // The inline image counts as loaded once a file named after the hash code of the image
        // source exists in the cache directory and the span's drawable is 120 pixels wide.
        idleUntil(() -> {
            ImageSpan image = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0];
            return new File(detail.getCacheDir(), String.valueOf(image.getSource().hashCode())).exists()
                    && image.getDrawable().getIntrinsicWidth() == 120;
        });

        detail.findViewById(R.id.btnReceivers).performClick();
        ShadowAlertDialog receivers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("接收人(5人)", receivers.getTitle());
        assertArrayEquals(new String[] {"张三", "李四", "王五", "赵六", "孙七"}, receivers.getItems());
        // this reader is read on the site now
        detail.findViewById(R.id.btnUnread).performClick();
        ShadowAlertDialog unread = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("未读人(3人)", unread.getTitle());
        assertArrayEquals(new String[] {"张三", "赵六", "孙七"}, unread.getItems());
    }

    /**
     * Native graphics mode makes bitmap decoding real, so a cached file that is not an image
     * really fails to decode.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageThatCannotBeFetchedOrReadIsLeftOut() throws Exception {
        // With the download answering status 0, nothing may be written to the image cache.
        site.fail("GET /DownFile.aspx", 0);
        ActDetail detail = openFirst("wangwu");
        finishRequests();
        TextView content = (TextView) detail.findViewById(R.id.tvContent);
        String source = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0].getSource();
        File cached = new File(detail.getCacheDir(), String.valueOf(source.hashCode()));
        assertFalse(cached.exists());

        // Clears the failure. A non-image file is then placed at the cached path, so the next open
        // finds a cache entry that cannot be decoded, yet it must still show the message text.
        site.fail(null, 0);
        Files.write(cached.toPath(), "<html>404</html>".getBytes(StandardCharsets.UTF_8));
        detail = openFirst("wangwu");
        assertTrue(text(detail, R.id.tvContent).startsWith("期末考试安排见附件。"));
    }

    @Test
    public void lostNetworkClosesTheMessageWait() throws Exception {
        loggedIn("wangwu");
        site.fail("GET /index.aspx", 0);
        // The extra carries only an id, so the screen must fetch the page, and that fetch is made
        // to fail.
        final ActDetail detail = start(ActDetail.class, new Intent(app(), ActDetail.class).putExtra(Constants.EXTRAS_ITEM_ALL, "{\"id\":\"1\"}"));
        idleUntil(() -> !detail.mLoadingDialog.isShowing());
        assertEquals("登录失败，请检查网络", latestToast());
    }

    @Test
    public void unknownMessageOrExpiredLoginClosesTheMessage() throws Exception {
        loggedIn("wangwu");
        // Id 9 names no message on the site. The same intent is reused below with a stale cookie.
        Intent intent = new Intent(app(), ActDetail.class).putExtra(Constants.EXTRAS_ITEM_ALL, "{\"id\":\"9\",\"title\":\"x\"}");
        final ActDetail broken = start(ActDetail.class, intent);
        idleUntil(broken::isFinishing);
        assertEquals("此条信息有误，请联系发送人", latestToast());

        // A cookie with a password that no longer matches makes the screen treat the session as
        // expired and send the user to login.
        app().string2sp("cookie", "INFO_Login=USERName=wangwu&USERPSW=old");
        final ActDetail expired = start(ActDetail.class, intent);
        idleUntil(expired::isFinishing);
        assertEquals(ActLogin.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void attachmentDownloadsIntoTheBoxAndOpens() throws Exception {
        final ActDetail detail = openFirst("wangwu");
        ((LinearLayout) detail.findViewById(R.id.llAttachments)).getChildAt(1).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即下载附件？", shadowOf(ask).getMessage());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "文件下载成功，马上打开？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // The path is built by string concatenation, so getAttachmentsDir must end with a
        // separator.
        File file = new File(detail.getAttachmentsDir() + "考试安排.doc");
        assertEquals("考试安排：一月八日起", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        // The MIME type comes from the .doc extension.
        assertEquals("application/msword", view.getType());
    }

    private static void search(ActSearch screen, String text) {
        EditText box = (EditText) screen.findViewById(R.id.etSearch);
        box.setText(text);
        // Searching is started by the keyboard's send action, not by a button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static ListView results(ActSearch screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    @Test
    public void searchByTitleOrSenderThenCopyDeleteAndOpen() throws Exception {
        loggedIn("sunqi");
        final ActSearch screen = start(ActSearch.class, new Intent());
        final ListView list = results(screen);
        search(screen, "会议");
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int found = list.getAdapter().getCount();
        for (int i = 0; i < found; i++) {
            assertTrue(row(list, i).getTitle().contains("会议"));
        }
        // Fewer hits than inbox titles shows that the filter really dropped some messages.
        assertTrue(found < site.inboxTitles("sunqi").size());

        // Menu.FIRST on row 0 copies the title; Menu.FIRST + 1 asks to delete it.
        screen.onContextItemSelected(menuItem(Menu.FIRST, 0));
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row(list, 0).getTitle(), clip.getText().toString());

        String deleted = row(list, 0).getTitle();
        screen.onContextItemSelected(menuItem(Menu.FIRST + 1, 0));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "删除成功".equals(latestToast()));
        // After a confirmed delete, the row leaves the list and the title leaves the site's inbox.
        assertEquals(found - 1, list.getAdapter().getCount());
        assertFalse(site.inboxTitles("sunqi").contains(deleted));

        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActDetail.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra(Constants.EXTRAS_ITEM_ALL).contains(row(list, 0).getTitle()));

        ((RadioButton) screen.findViewById(R.id.rbSender)).setChecked(true);
        search(screen, "孙七");
        // After switching to sender search, the test waits until the first row shows the sender,
        // then checks every row.
        idleUntil(() -> "孙七".equals(row(list, 0).getSender()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals("孙七", row(list, i).getSender());
        }
    }

    /** Waits for the loading dialog that an action opens to close. */
    private static void waitClosed(BaseActivity screen, Runnable action) throws Exception {
        action.run();
        idleUntil(() -> !screen.mLoadingDialog.isShowing());
    }

    @Test
    public void failedSearchOrDeleteClosesTheWait() throws Exception {
        loggedIn("sunqi");
        final ActSearch screen = start(ActSearch.class, new Intent());
        String[] requests = {"GET /index.aspx", "GET /index.aspx", "POST /index.aspx"};
        for (int i = 0; i < requests.length; i++) {
            // i % 2 * 500 gives statuses 0, 500 and 0 for the three requests in turn. Each failing
            // search must still close its wait.
            site.fail(requests[i], i % 2 * 500);
            waitClosed(screen, () -> search(screen, "会议"));
        }
        site.fail(null, 0);
        waitClosed(screen, () -> search(screen, "会议"));
        int found = results(screen).getAdapter().getCount();
        // The delete POST is made to fail: the count must stay at what the last good search found.
        site.fail("POST /index.aspx", 0);
        screen.onContextItemSelected(menuItem(Menu.FIRST + 1, 0));
        waitClosed(screen, () -> press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE));
        assertEquals("删除失败，请检查网络", latestToast());
        assertEquals(found, results(screen).getAdapter().getCount());

        site.fail(null, 0);
        // A stale cookie during search ends in the general system-error toast rather than a login
        // screen.
        app().string2sp("cookie", "INFO_Login=USERName=sunqi&USERPSW=old");
        waitClosed(screen, () -> search(screen, "会议"));
        assertEquals("系统出错，请稍候重试", latestToast());
    }

    @Test
    public void emptyOrUnmatchedSearchIsTold() throws Exception {
        loggedIn("sunqi");
        final ActSearch screen = start(ActSearch.class, new Intent());
        // An empty query is refused on the spot with a toast. An unmatched query reaches the site
        // and comes back with an empty adapter and its own toast.
        search(screen, "");
        assertEquals("请输入搜索内容", latestToast());
        search(screen, "没有这个标题");
        idleUntil(() -> "没有结果".equals(latestToast()));
        assertEquals(0, results(screen).getAdapter().getCount());
    }

    /**
     * Creates the attachments folder in the external cache if needed and returns it, so each test
     * can place files before the screen lists them.
     */
    private static File box() {
        File dir = new File(app().getExternalCacheDir(), "attachments");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void attachmentsBoxListsOpensCopiesAndDeletesFiles() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(box(), "plan.pdf"))) {
            // 1572864 bytes is 1.5 × 1048576, which the row must show as 1.50MB.
            out.write(new byte[1572864]);
        }
        new File(box(), "notes.txt").createNewFile();
        ActAttachments screen = start(ActAttachments.class, new Intent());
        ListView list = (ListView) screen.findViewById(R.id.lvAttachments);
        assertEquals(2, list.getAdapter().getCount());
        // The directory listing order is not fixed, so the row index of the PDF is looked up
        // first.
        int pdf = "plan.pdf".equals(((File) list.getAdapter().getItem(0)).getName()) ? 0 : 1;
        View row = list.getAdapter().getView(pdf, null, list);
        assertEquals("plan.pdf", ((TextView) row.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals(String.format("%.2fMB", 1.5), ((TextView) row.findViewById(R.id.tvFileSize)).getText().toString());
        assertEquals(R.drawable.file_pdf,
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.ivFileIcon)).getDrawable()).getCreatedFromResId());

        row.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // Item id 1 copies the file name; item id 2 asks to delete the file and, once confirmed,
        // removes it from disk and from the list.
        screen.onContextItemSelected(menuItem(1, pdf));
        assertEquals("plan.pdf", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        screen.onContextItemSelected(menuItem(2, pdf));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(box(), "plan.pdf").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("notes.txt", ((File) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void emptyBoxShowsTheEmptyViewAndNoCardCloses() {
        box();
        ActAttachments empty = start(ActAttachments.class, new Intent());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyView).getVisibility());

        // With storage removed, the screen shows a toast and finishes instead of listing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ActAttachments noCard = start(ActAttachments.class, new Intent());
        assertEquals("内存卡不存在或已被拨出", latestToast());
        assertTrue(noCard.isFinishing());
    }

    @Test
    public void fileTypesPickTheirIconAndOnlyPlainNamesAreDownloaded() throws Exception {
        assertEquals(".docx", FileUtil.fileExt("/a/b.c/报告.DOCX"));
        // The dot in the folder name b.c is ignored: a last segment with no extension yields a
        // lone dot, which maps to the generic icon.
        assertEquals(".", FileUtil.fileExt("/a/b.c/README"));
        assertEquals(R.drawable.file_doc, FileUtil.getFileIconResource(".docx"));
        assertEquals(R.drawable.file_xls, FileUtil.getFileIconResource(".xls"));
        assertEquals(R.drawable.file_img, FileUtil.getFileIconResource(".jpg"));
        assertEquals(R.drawable.file_other, FileUtil.getFileIconResource("."));

        // isPlainFileName is private static, so it is reached by reflection and invoked with a
        // null receiver; names containing parent-directory steps are rejected.
        java.lang.reflect.Method plain = ActDetail.class.getDeclaredMethod("isPlainFileName", String.class);
        plain.setAccessible(true);
        assertTrue((Boolean) plain.invoke(null, "考试安排.doc"));
        assertFalse((Boolean) plain.invoke(null, "../考试安排.doc"));
        assertFalse((Boolean) plain.invoke(null, ".."));
    }
}
