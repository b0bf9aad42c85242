package im.garth.sdeduoa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.koushikdutta.ion.Ion;

import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.ui.ActMain;
import im.garth.sdeduoa.widget.xlistview.XListView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import oasite.OfficeSite;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the office site's stand-in once, before any app class reads its address, and gives each
 * test a fresh HTTP client whose requests end within the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected static final OfficeSite site;

    static {
        try {
            site = OfficeSite.start(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty("sdeduoa.url", site.url());
    }

    @Before
    public void freshClient() throws Exception {
        ions().clear();
        site.fail(null, 0);
    }

    /** Lets the requests that a test leaves running answer within it, not in the next test. */
    @After
    public void finishRequests() throws Exception {
        Field inFlight = Ion.class.getDeclaredField("inFlight");
        inFlight.setAccessible(true);
        idleUntil(() -> {
            for (Ion ion : ions().values()) {
                Object[] groups;
                synchronized (ion) {
                    groups = ((Map<?, ?>) inFlight.get(ion)).keySet().toArray();
                }
                for (Object group : groups) {
                    if (ion.getPendingRequestCount(group) > 0) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Ion> ions() throws Exception {
        Field instances = Ion.class.getDeclaredField("instances");
        instances.setAccessible(true);
        return (Map<String, Ion>) instances.get(null);
    }

    protected static GlobalContext app() {
        return GlobalContext.getInstance();
    }

    /** Saves an account as a login does. */
    protected static void loggedIn(String account) {
        app().string2sp(Constants.SP_ACCOUNT, account);
        app().string2sp(Constants.SP_PASSWORD, "123456");
        app().string2sp("cookie", "INFO_Login=USERName=" + account + "&USERPSW=123456; path=/");
    }

    /** Runs the main looper, where the HTTP replies land, until the condition holds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Presses a dialog button; its listener runs through the main looper. */
    protected static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in the login form and presses the button. */
    protected static im.garth.sdeduoa.ui.ActLogin submit(String account, String password) {
        app().boolean2sp(Constants.SP_LOGIN_AGREEMENT, true);
        im.garth.sdeduoa.ui.ActLogin login = start(im.garth.sdeduoa.ui.ActLogin.class, new Intent());
        ((android.widget.EditText) login.findViewById(R.id.editAccount)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Logs in through the login screen and opens the inbox it leads to. */
    protected static org.robolectric.android.controller.ActivityController<ActMain> inbox(String account) throws Exception {
        final Activity login = submit(account, "123456");
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ActMain.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    protected static XListView list(Activity main) {
        return (XListView) main.findViewById(R.id.listView);
    }

    /** Row i of a list, counting the header as row 0 where there is one. */
    protected static Item row(android.widget.ListView list, int i) {
        return (Item) list.getAdapter().getItem(i);
    }

    /** A context menu choice for a list row, as a long press gives it. */
    protected static android.view.MenuItem menuItem(int id, final int position) {
        return new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    protected static String latestToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that an intent names, set up. */
    protected static Activity open(Intent intent) throws Exception {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The launcher screen, resolved from the manifest as Android does. */
    protected static Activity launch() throws Exception {
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The screen that an activity started last, set up. */
    protected static Activity next(Activity from) throws Exception {
        return open(shadowOf(from).getNextStartedActivity());
    }
}
