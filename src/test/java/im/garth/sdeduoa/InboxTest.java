/*
 * Covers the inbox screen and the notice service against the test office site. The tests check the
 * first page and its rows, pull-to-refresh, load-more and its failures, and the cached list. They
 * also check copying and deleting by long press, parsing the list page, notices, logout and
 * leaving with a double back. Most tests log in through the login screen with inbox, then wait on
 * the main looper for the site's replies with idleUntil.
 */
package im.garth.sdeduoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.service.NotifyService;
import im.garth.sdeduoa.ui.ActLogin;
import im.garth.sdeduoa.ui.ActMain;
import im.garth.sdeduoa.util.StringUtil;
import im.garth.sdeduoa.widget.xlistview.XListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class InboxTest extends AppCase {

    /**
     * The adapter counts the header and footer as rows, so 2 is taken off.
     */
    private static int rows(XListView list) {
        return list.getAdapter().getCount() - 2;
    }

    /**
     * Positions count the header as 0, so message i is at position i.
     */
    private static View rowView(XListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void inboxShowsRowsRefreshesAndLoadsMorePages() throws Exception {
        final XListView list = list(inbox("zhangsan").get());
        // The site's first page holds 15 messages.
        assertEquals(15, rows(list));
        assertEquals("期末考试安排", row(list, 1).getTitle());
        assertEquals("李四", row(list, 1).getSender());
        assertEquals("2026-12-15 09:30", row(list, 1).getTime());
        // The new badge shows on the first row and not on the second.
        assertEquals(View.VISIBLE, rowView(list, 1).findViewById(R.id.ivNew).getVisibility());
        assertEquals(View.GONE, rowView(list, 2).findViewById(R.id.ivNew).getVisibility());

        // pull the header down and let go: a refresh from the site, which is cached
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then a move every 30 px up to 400. The first move has no delta, and each
        // of the other 13 adds (int)(30 / 1.8) = 16 px, 208 px of header before the release.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 10; y <= 400; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
        // A refresh stores the fetched page in the SP_LIST cache.
        idleUntil(() -> app().sp2string(Constants.SP_LIST).contains("期末考试安排"));

        // Position 16 is the footer: the header is 0, the rows are 1 to 15, then comes the footer.
        final View footer = ((HeaderViewListAdapter) list.getAdapter()).getView(16, null, list);
        footer.performClick();
        idleUntil(() -> rows(list) == 30);
        footer.performClick();
        // The second page brings 15 more rows and the third the last 3.
        idleUntil(() -> rows(list) == 33);
    }

    /** A load-more whose request is lost or refused stops loading. */
    private static void failLoadMore(final TextView footer, String request) throws Exception {
        // Status 0 loses the request and 500 refuses it. Either way, the footer text going back to
        // "加载更多" shows that loading stopped.
        for (int status : new int[] {0, 500}) {
            site.fail(request, status);
            footer.performClick();
            idleUntil(() -> "加载更多".equals(footer.getText().toString()));
        }
        // Clears the failure so that later requests reach the site.
        site.fail(null, 0);
    }

    @Test
    public void failedRefreshOrNextPageStopsLoadingAndCanBeTriedAgain() throws Exception {
        final XListView list = list(inbox("zhangsan").get());
        final TextView footer = (TextView) ((HeaderViewListAdapter) list.getAdapter()).getView(16, null, list);
        // The first load-more is failed at its GET and the next at its POST; after each, a plain
        // click still loads that page.
        failLoadMore(footer, "GET /index.aspx");
        footer.performClick();
        idleUntil(() -> rows(list) == 30);
        failLoadMore(footer, "POST /index.aspx");
        footer.performClick();
        idleUntil(() -> rows(list) == 33);
    }

    @Test
    public void withoutStartPageTheCacheIsShownElseTheSiteIsAsked() throws Exception {
        loggedIn("zhangsan");
        // Without the start-page extra, ActMain shows the SP_LIST cache, here a JSON array of one
        // message.
        app().string2sp(Constants.SP_LIST, "[{\"id\":\"7\",\"title\":\"缓存的信息\",\"status\":true}]");
        XListView cached = list(start(ActMain.class, new Intent()));
        assertEquals(1, rows(cached));
        assertEquals("缓存的信息", row(cached, 1).getTitle());

        app().string2sp(Constants.SP_LIST, "");
        final XListView fetched = list(start(ActMain.class, new Intent()));
        // With an empty cache the site is asked: 17 is the header, 15 rows and the footer.
        idleUntil(() -> fetched.getAdapter() != null && fetched.getAdapter().getCount() == 17);
    }

    @Test
    public void longPressCopiesOrDeletesFromListCacheAndSite() throws Exception {
        ActivityController<ActMain> controller = inbox("zhaoliu");
        ActMain main = controller.get();
        final XListView list = list(main);
        // Menu choice 1 on row 1 copies its title to the clipboard.
        main.onContextItemSelected(menuItem(1, 1));
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row(list, 1).getTitle(), clip.getText().toString());

        String title = row(list, 2).getTitle();
        // Menu choice 2 deletes the row after a confirmation dialog.
        main.onContextItemSelected(menuItem(2, 2));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除此信息？", shadowOf(ask).getMessage());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "删除成功".equals(latestToast()));
        // The row is gone from the list, the cache and the site's inbox.
        assertEquals(14, rows(list));
        assertFalse(app().sp2string(Constants.SP_LIST).contains(title));
        assertFalse(site.inboxTitles("zhaoliu").contains(title));

        // coming back to the screen keeps the list as it is now
        controller.pause().resume();
        assertEquals(14, rows(list));
        for (int i = 1; i <= 14; i++) {
            assertFalse(title.equals(row(list, i).getTitle()));
        }
    }

    @Test
    public void deleteAfterMorePagesCachesOnlyTheFirstFourteenRows() throws Exception {
        ActMain main = inbox("zhaoliu").get();
        final XListView list = list(main);
        ((HeaderViewListAdapter) list.getAdapter()).getView(16, null, list).performClick();
        idleUntil(() -> rows(list) > 15);
        // Deletes the first row after the second page has loaded.
        main.onContextItemSelected(menuItem(2, 1));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "删除成功".equals(latestToast()));
        // The cache keeps only the first page less the deleted row, 14, however many rows were
        // loaded.
        assertEquals(14, new Gson().fromJson(app().sp2string(Constants.SP_LIST), Item[].class).length);
    }

    @Test
    public void rowsAreReadWithTheirBadgeAndIncompleteRowsDropped() {
        // a page without postback controls has no __EVENTTARGET or __EVENTARGUMENT
        String fields = "<input id=\"__VIEWSTATE\" value=\"v\"><input id=\"__VIEWSTATEGENERATOR\" value=\"g\">\n";
        // The format slots are the checkbox value, the unread badge, the id, the title number and
        // the sender text.
        String row = "<input name=\"secondSort\" type=\"checkbox\" id=\"secondSort\" value=%s runat=\"server\" >%s"
                + "<a href=\"list.aspx?id=%s.html\" target=\"_blank\">标题%s</a>&nbsp;2026-01-02 03:04%s<br><br>\n";
        // The first two rows put the sender after four &nbsp;. The third has a plain space and is
        // dropped, so 2 items remain.
        String html = fields + String.format(row, "s1", "<font color=blue>(未读)</font>", "1", "1", "&nbsp;&nbsp;&nbsp;&nbsp;甲")
                + String.format(row, "s2", "", "2", "2", "&nbsp;&nbsp;&nbsp;&nbsp;乙")
                + String.format(row, "s3", "", "3", "3", " 丙");
        List<Item> items = StringUtil.html2list(app(), html);
        assertEquals(2, items.size());
        assertEquals("s1", items.get(0).getSecondSortValue());
        assertEquals("1", items.get(0).getId());
        assertEquals("标题1", items.get(0).getTitle());
        assertEquals("2026-01-02 03:04", items.get(0).getTime());
        assertEquals("甲", items.get(0).getSender());
        assertFalse(items.get(0).getStatus());
        // The second row, without the badge, counts as read.
        assertTrue(items.get(1).getStatus());
        // Parsing also stores the page's __VIEWSTATE value.
        assertEquals("v", app().sp2string(Constants.SP_VIEWSTATE));
    }

    private NotifyService service(String password) {
        loggedIn("zhangsan");
        app().string2sp(Constants.SP_PASSWORD, password);
        // as on a device, the service is among the running ones, which the HTTP client checks
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app(), NotifyService.class);
        shadowOf((android.app.ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        // The service is created and returned so that a test can call onDestroy on it.
        return Robolectric.buildService(NotifyService.class).create().get();
    }

    private static NotificationManager notices() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void noticeOfANewUnreadMessageOpensTheCachedInbox() throws Exception {
        ActivityController<ActMain> main = inbox("zhangsan");
        // Opening the inbox starts NotifyService.
        assertEquals(NotifyService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // With SP_LIST_ID_FIRST emptied, the check below posts a notice for the first message of
        // the site's list.
        app().string2sp(Constants.SP_LIST_ID_FIRST, "");
        service("123456");
        // This broadcast makes the service check the site once.
        app().sendBroadcast(new Intent(Constants.ACTION_UPDATE_DATA));
        // Message notices use id 0; the login notice below uses id 1.
        idleUntil(() -> shadowOf(notices()).getNotification(0) != null);
        Notification n = shadowOf(notices()).getNotification(0);
        assertEquals("期末考试安排", shadowOf(n).getContentTitle());
        assertEquals("李四", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActMain.class.getName(), open.getComponent().getClassName());
        // The notice opens the inbox with EXTRAS_INDEX_SP set, and the list that the check found
        // is already in the cache.
        assertTrue(open.getBooleanExtra(Constants.EXTRAS_INDEX_SP, false));
        assertTrue(app().sp2string(Constants.SP_LIST).contains("期末考试安排"));

        // the service runs already: coming back to the inbox doesn't start it again
        main.pause().resume();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * After a check, runs the looper 20 times with 20 ms pauses, then requires that no notice at
     * all was posted.
     */
    private void assertNoNotice() throws Exception {
        app().sendBroadcast(new Intent(Constants.ACTION_UPDATE_DATA));
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, shadowOf(notices()).size());
    }

    @Test
    public void noNoticeWithoutNetworkOffWifiWithoutCredentialsOrForAnEmptyInbox() throws Exception {
        app().string2sp(Constants.SP_LIST_ID_FIRST, "");
        service("123456");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNoNotice();

        // A mobile network while notices are set for Wi-Fi only.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app().boolean2sp(Constants.SP_SETTING_NOTIFY_WIFI, true);
        assertNoNotice();

        app().boolean2sp(Constants.SP_SETTING_NOTIFY_WIFI, false);
        // An empty saved password.
        app().string2sp(Constants.SP_PASSWORD, "");
        assertNoNotice();

        // zhouba's inbox is empty. The test waits until the check has stored an SP_VIEWSTATE
        // beginning "page:", then expects no notice.
        loggedIn("zhouba");
        app().sendBroadcast(new Intent(Constants.ACTION_UPDATE_DATA));
        idleUntil(() -> app().sp2string(Constants.SP_VIEWSTATE).startsWith("page:"));
        assertNoNotice();
    }

    @Test
    public void loginNoticeAfterElevenFailures() throws Exception {
        service("wrong");
        // Each broadcast is one failed login with the wrong password; no login notice has appeared
        // when each of the eleven is sent.
        for (int i = 1; i <= 11; i++) {
            assertNull(shadowOf(notices()).getNotification(1));
            app().sendBroadcast(new Intent(Constants.ACTION_UPDATE_DATA));
        }
        idleUntil(() -> shadowOf(notices()).getNotification(1) != null);
        assertEquals("登录账号密码有误，无法正常接收通知，请重新登录",
                shadowOf(shadowOf(notices()).getNotification(1)).getContentTitle());
    }

    @Test
    public void destroyedServiceStopsItsTimer() throws Exception {
        // Records the threads alive before the service starts, so that the new timer thread can be
        // told apart; java.util.Timer names its threads "Timer-" plus a number.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        NotifyService service = service("123456");
        Thread timer = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                timer = t;
            }
        }
        // onDestroy must end the timer thread within 2 seconds.
        service.onDestroy();
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void logoutClearsCookieAndPasswordAndOpensLogin() throws Exception {
        ActMain main = inbox("zhangsan").get();
        // Logging out clears the cookie and password and closes the inbox.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertEquals("", app().sp2string("cookie"));
        assertEquals("", app().sp2string(Constants.SP_PASSWORD));
        assertTrue(main.isFinishing());

        // the site's login ends too: another account's login shows that account's inbox
        final ActLogin login = (ActLogin) next(main);
        ((EditText) login.findViewById(R.id.editAccount)).setText("zhouba");
        ((EditText) login.findViewById(R.id.editPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // zhouba's inbox is empty, so 0 rows shows that the site didn't keep zhangsan's login.
        assertEquals(0, rows(list(next(login))));
        assertEquals("zhouba", app().sp2string(Constants.SP_ACCOUNT));
    }

    @Test
    public void secondBackWithinThreeSecondsExits() throws Exception {
        ActMain main = inbox("zhangsan").get();
        main.onBackPressed();
        // The first back only shows a toast; a second one right after it closes the screen.
        assertEquals("再按一次退出", latestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
