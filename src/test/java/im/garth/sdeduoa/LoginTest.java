/*
 * Drives the login screen against the test site and checks what each outcome leaves behind. A
 * correct login opens the inbox, saves the account, password and cookie, and finishes the screen.
 * An empty field is refused before any request is sent. A wrong password or a failed request shows
 * a toast and leaves the form usable, and an already valid session goes straight in.
 */
package im.garth.sdeduoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import im.garth.sdeduoa.ui.ActLogin;
import im.garth.sdeduoa.ui.ActMain;

import org.junit.Test;

public class LoginTest extends AppCase {

    @Test
    public void accountAndPasswordOpenTheInboxAndAreSaved() throws Exception {
        final ActLogin login = submit("zhangsan", "123456");
        // The login answers off the main thread, so the test idles until an activity is queued
        // instead of checking at once.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getStringExtra(Constants.EXTRAS_INDEX_HTML).contains("期末考试安排"));
        assertEquals("zhangsan", app().sp2string(Constants.SP_ACCOUNT));
        assertEquals("123456", app().sp2string(Constants.SP_PASSWORD));
        // The stored cookie begins with the login fields, which carry both the account and the
        // password.
        assertTrue(login.getCookie().startsWith("INFO_Login=USERName=zhangsan&USERPSW=123456"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldIsRefusedWithoutSending() throws Exception {
        ActLogin login = submit("zhangsan", "");
        assertEquals("请输入账号和密码", latestToast());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        // Gives any request that was sent by mistake time to answer, then drains the main looper
        // so that a late start or toast would show up in the checks below.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("请输入账号和密码", latestToast());
    }

    @Test
    public void wrongPasswordIsToldAndTheFormIsUsableAgain() throws Exception {
        final ActLogin login = submit("zhangsan", "654321");
        // The button stays disabled while the request is out and must be enabled again once the
        // error toast appears.
        assertTrue(!login.findViewById(R.id.btnLogin).isEnabled());
        idleUntil(() -> "账号或密码错误".equals(latestToast()));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(login.findViewById(R.id.editPassword).isEnabled());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // A refused login stores nothing under the cookie key.
        assertEquals("", app().sp2string("cookie"));
    }

    @Test
    public void lostOrRefusedLoginLeavesTheFormUsable() throws Exception {
        // Status 0 and status 500 are each made to fail the login POST in turn, and both must end
        // in the same network toast.
        for (int status : new int[] {0, 500}) {
            site.fail("POST /index.aspx", status);
            final ActLogin login = submit("zhangsan", "123456");
            idleUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
            assertEquals("登录失败，请检查网络", latestToast());
            assertNull(shadowOf(login).peekNextStartedActivity());
        }
    }

    @Test
    public void stillValidCookieGoesStraightIn() throws Exception {
        // With a session already set up, the inbox page carries a different marker than a fresh
        // login, which shows which path was taken.
        loggedIn("lisi");
        final ActLogin login = submit("lisi", "123456");
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("登录成功了", latestToast());
        assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra(Constants.EXTRAS_INDEX_HTML).contains("删除选中"));
    }
}
