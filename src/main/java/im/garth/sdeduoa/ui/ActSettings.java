/*
 * Shows the app's settings screen as a preference fragment inside this activity. onCreate sets up
 * the offers SDK and its wall title, then adds the fragment only on a fresh start, since a
 * recreated activity gets its fragment back from the fragment manager. The fragment loads the
 * preference XML and copies each changed notification setting into PreferenceUtils. It opens the
 * feedback screen or the offers wall when those entries are tapped.
 */
package im.garth.sdeduoa.ui;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.umeng.fb.FeedbackAgent;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.util.PreferenceUtils;

import net.youmi.android.AdManager;
import net.youmi.android.offers.OffersBrowserConfig;
import net.youmi.android.offers.OffersManager;

public class ActSettings extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.act_settings;
    }

    /**
     * Only set on a fresh start; after a recreation it stays null because no new fragment is made.
     */
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //有米
        OffersManager.getInstance(this).onAppLaunch();
        AdManager.getInstance(this).init("YOUR_YOUMI_APP_ID"
                , "YOUR_YOUMI_APP_SECRET");
        OffersBrowserConfig.setBrowserTitleText("应用推荐");
        //不显示积分Layout
        OffersBrowserConfig.setPointsLayoutVisibility(false);


        // Without this check every recreation would replace the restored fragment with a new
        // instance.
        if (savedInstanceState == null) {
            mSettingsFragment = new SettingsFragment();
            replaceFragment(R.id.settings_container, mSettingsFragment);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @TargetApi(11)
    public void replaceFragment(int viewId, Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(viewId, fragment).commit();
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        private PreferenceScreen pfFeedback, pfAppAd;
        private SwitchPreference pfNotify, pfOnlyWifi;
        private ListPreference pfUpdateTime;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 从xml中加载Preferences
            addPreferencesFromResource(R.xml.settings_general);

            //初始化Preferences
            pfNotify = (SwitchPreference) findPreference(Constants.SP_SETTING_NOTIFY);
            // The casts and listener calls need the XML to declare preferences of these types
            // under these keys.
            pfNotify.setOnPreferenceChangeListener(this);

            pfOnlyWifi = (SwitchPreference) findPreference(Constants.SP_SETTING_NOTIFY_WIFI);
            pfOnlyWifi.setOnPreferenceChangeListener(this);

            pfUpdateTime = (ListPreference) findPreference(Constants.SP_SETTING_NOTIFY_TIME);
            pfUpdateTime.setOnPreferenceChangeListener(this);

            pfFeedback = (PreferenceScreen) findPreference(Constants.SP_SETTING_FEEDBACK);
            pfFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FeedbackAgent agent = new FeedbackAgent(getActivity());
                    agent.startFeedbackActivity();
                    return true;
                }
            });

            pfAppAd = (PreferenceScreen) findPreference(Constants.SP_SETTING_APPAD);
            pfAppAd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    OffersManager.getInstance(getActivity()).showOffersWallDialog(getActivity());
                    return true;
                }
            });
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference == pfNotify) {
                PreferenceUtils.setPrefBoolean(getActivity(), Constants.SP_SETTING_NOTIFY, (Boolean) newValue);
            } else if (preference == pfOnlyWifi) {
                PreferenceUtils.setPrefBoolean(getActivity(), Constants.SP_SETTING_NOTIFY_WIFI, (Boolean) newValue);
            } else if (preference == pfUpdateTime) {
                PreferenceUtils.setPrefString(getActivity(), Constants.SP_SETTING_NOTIFY_TIME, (String) newValue);
            }
            return true;
        }
    }
}
