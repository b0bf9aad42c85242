/*
 * Drives the compose screen against the test office site. It covers choosing receivers in the
 * contact picker, sending, the checks made before sending, keeping or dropping a draft on back,
 * and the settings screen. Screens are built one at a time, and results between them are handed
 * over by hand, as with the picker's result to the compose screen.
 */
package im.garth.sdeduoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import im.garth.sdeduoa.bean.Contact;
import im.garth.sdeduoa.bean.ContactGroup;
import im.garth.sdeduoa.ui.ActLogin;
import im.garth.sdeduoa.ui.ActMain;
import im.garth.sdeduoa.ui.ActNew;
import im.garth.sdeduoa.ui.ActSelReceiver;
import im.garth.sdeduoa.ui.ActSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ComposeTest extends AppCase {

    private static EditText edit(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Presses "选择接收人" and opens the picker once the contacts have come. */
    private static ActSelReceiver pick(final ActNew compose) throws Exception {
        // The picker is started only after the contacts have loaded, so the test waits for a
        // started activity.
        compose.findViewById(R.id.btnSelectReceiver).performClick();
        idleUntil(() -> shadowOf(compose).peekNextStartedActivity() != null);
        // peek leaves the intent queued; the receiveResult call below takes it with
        // getNextStartedActivity.
        return start(ActSelReceiver.class, shadowOf(compose).peekNextStartedActivity());
    }

    /**
     * Gives each group's flag, a colon and its children's flags, with groups separated by spaces;
     * "2:2222 2:12" means nothing is checked but the first child of the second group.
     */
    private static String flags(ExpandableListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            sb.append(((ContactGroup) adapter.getGroup(g)).getFlag()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                sb.append(((Contact) adapter.getChild(g, c)).getFlag());
            }
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void composeChooseReceiversAndSend() throws Exception {
        loggedIn("zhangsan");
        final ActMain main = start(ActMain.class, new Intent());
        // A count above 2 means the inbox holds at least one message besides the header and
        // footer.
        idleUntil(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() > 2);
        // A title kept as a draft in preferences fills in the new compose screen.
        app().string2sp(Constants.SP_NEW_TITLE, "新学期安排");
        ActNew compose = start(ActNew.class, new Intent());
        assertEquals("新学期安排", edit(compose, R.id.editTitle).getText().toString());

        ActSelReceiver picker = pick(compose);
        ExpandableListView view = (ExpandableListView) picker.findViewById(R.id.lvContacts);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        assertTrue(view.isGroupExpanded(0) && view.isGroupExpanded(1));
        assertEquals("语文组", ((ContactGroup) adapter.getGroup(0)).getGroupname());
        assertEquals("孙七", ((Contact) adapter.getChild(1, 1)).getName());
        // Every group and contact starts unchecked, flag 2.
        assertEquals("2:2222 2:22", flags(adapter));
        adapter.getChildView(1, 0, false, null, view).performClick();
        // Checking one child leaves its group unchecked while a sibling is still unchecked.
        assertEquals("2:2222 2:12", flags(adapter));
        adapter.getChildView(1, 1, true, null, view).performClick();
        // Checking the last unchecked child checks the group too.
        assertEquals("2:2222 1:11", flags(adapter));
        adapter.getGroupView(0, true, null, view).performClick();
        // A group click checks all its children, and a second click clears them.
        assertEquals("1:1111 1:11", flags(adapter));
        assertTrue(((CheckBox) adapter.getChildView(0, 3, true, null, view).findViewById(R.id.cbChildFlag)).isChecked());
        adapter.getGroupView(0, true, null, view).performClick();
        assertEquals("2:2222 1:11", flags(adapter));
        // btnAll checks everything, and a second press clears everything.
        picker.findViewById(R.id.btnAll).performClick();
        assertEquals("1:1111 1:11", flags(adapter));
        picker.findViewById(R.id.btnAll).performClick();
        assertEquals("2:2222 2:22", flags(adapter));
        // Checks the second group, whose two contacts give the receiver count of 2 below.
        adapter.getGroupView(1, true, null, view).performClick();

        shadowOf(picker).clickMenuItem(R.id.action_finish);
        // The picker's result is passed to the compose screen by hand, since the two screens were
        // started separately.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        assertEquals("2", ((TextView) compose.findViewById(R.id.tvReceiverCount)).getText().toString());

        edit(compose, R.id.editContent).setText("请查收");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // Sending ends by opening the inbox, with the site's index page passed in the intent.
        idleUntil(() -> shadowOf(compose).peekNextStartedActivity() != null);
        Intent inbox = shadowOf(compose).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), inbox.getComponent().getClassName());
        assertTrue(inbox.getStringExtra(Constants.EXTRAS_INDEX_HTML).contains("删除选中"));
        assertEquals("新学期安排", site.inboxTitles("zhaoliu").get(0));
        assertEquals("新学期安排", site.inboxTitles("sunqi").get(0));
        assertFalse(site.inboxTitles("lisi").contains("新学期安排"));
        // A sent message clears the saved draft title.
        assertEquals("", app().sp2string(Constants.SP_NEW_TITLE));
    }

    @Test
    public void contactsComeAfterTheSessionIsRenewed() throws Exception {
        loggedIn("lisi");
        // With the session expired, loading the contacts still succeeds and no login screen is
        // opened.
        site.expireSessions();
        ActNew compose = start(ActNew.class, new Intent());
        ActSelReceiver picker = pick(compose);
        assertEquals(2, ((ExpandableListView) picker.findViewById(R.id.lvContacts)).getExpandableListAdapter().getGroupCount());
        assertFalse(ActLogin.class.getName().equals(shadowOf(compose).getNextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void lostNetworkWhileRenewingTheSessionEndsTheWait() throws Exception {
        loggedIn("lisi");
        site.expireSessions();
        // With status 0 the request to the index page is lost, so renewing the session gets no
        // reply.
        site.fail("GET /index.aspx", 0);
        final ActNew compose = start(ActNew.class, new Intent());
        // The compose screen gives up and closes with a toast about the network.
        idleUntil(compose::isFinishing);
        assertEquals("登录失败，请检查网络", latestToast());
    }

    @Test
    public void sendingNeedsATitleAndReceivers() throws Exception {
        loggedIn("lisi");
        ActNew compose = start(ActNew.class, new Intent());
        // The title is checked before the receivers, so an empty form reports the title.
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertEquals("请输入标题", latestToast());
        edit(compose, R.id.editTitle).setText("没有接收人");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertEquals("请选择接收人", latestToast());
    }

    /**
     * Back with text asks whether to keep the draft; either button closes the screen.
     */
    private static void back(ActNew compose, int which) {
        compose.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否保存草稿？", shadowOf(ask).getMessage());
        press(ask, which);
        assertTrue(compose.isFinishing());
    }

    @Test
    public void backWithTextKeepsOrDropsTheDraft() throws Exception {
        loggedIn("lisi");
        ActNew compose = start(ActNew.class, new Intent());
        edit(compose, R.id.editTitle).setText("草稿标题");
        edit(compose, R.id.editContent).setText("草稿内容");
        ((CheckBox) compose.findViewById(R.id.cbMessage)).setChecked(false);
        back(compose, AlertDialog.BUTTON_POSITIVE);

        ActNew again = start(ActNew.class, new Intent());
        assertEquals("草稿标题", edit(again, R.id.editTitle).getText().toString());
        assertEquals("草稿内容", edit(again, R.id.editContent).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.cbMessage)).isChecked());
        // The negative button drops the draft, leaving both saved fields empty.
        back(again, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", app().sp2string(Constants.SP_NEW_TITLE));
        assertEquals("", app().sp2string(Constants.SP_NEW_CONTENT));
    }

    @Test
    public void settingsAreKeptWhereTheAppReadsThem() {
        ActSettings screen = start(ActSettings.class, new Intent());
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.settings_container);
        SwitchPreference notify = (SwitchPreference) fragment.findPreference(Constants.SP_SETTING_NOTIFY);
        // The notice switch starts on.
        assertTrue(notify.isChecked());
        notify.performClick(fragment.getPreferenceScreen());
        // Reading with a default of true shows that the click wrote false, not that the key is
        // missing.
        assertFalse(app().sp2boolean(Constants.SP_SETTING_NOTIFY, true));
        fragment.findPreference(Constants.SP_SETTING_NOTIFY_WIFI).performClick(fragment.getPreferenceScreen());
        assertTrue(app().sp2boolean(Constants.SP_SETTING_NOTIFY_WIFI, false));
        ListPreference time = (ListPreference) fragment.findPreference(Constants.SP_SETTING_NOTIFY_TIME);
        assertEquals("15", time.getValue());
        // The change listener accepts the new value, and the app reads it back under the same key.
        assertTrue(time.getOnPreferenceChangeListener().onPreferenceChange(time, "30"));
        assertEquals("30", app().sp2string(Constants.SP_SETTING_NOTIFY_TIME));

        fragment.findPreference(Constants.SP_SETTING_FEEDBACK).performClick(fragment.getPreferenceScreen());
        fragment.findPreference(Constants.SP_SETTING_APPAD).performClick(fragment.getPreferenceScreen());
        // Opening feedback and the SP_SETTING_APPAD entry leaves the settings screen open.
        assertFalse(screen.isFinishing());
    }
}
