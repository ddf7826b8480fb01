/*
 * Preference screen for website permissions: camera, microphone and location, each for the normal
 * and incognito browser. It also covers new-window handling, opening external apps, and the pv_o_a
 * switch. onCreate loads the XML, and initPrefs attaches this class as listener, builds titles and
 * sets summaries. Switch and list changes go through onPreferenceChange, which writes each key to
 * the matching browser setting. The external-app row instead opens a single-choice picker whose
 * choice is saved straight away. The stored flag for that row is 0 for block, 1 for allow and
 * anything else for always ask.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.IPreferenceBinder;

import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import app.download.DownloadUtils;

import app.download.n11;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.EListPreference;
import idm.internet.download.manager.ESwitchPreference;

public class WebsitePermissionsFragment extends LightningPreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Fixed numbering of the six permission preferences: normal camera, microphone and location
     * come first (0 to 2), and incognito follows (3 to 5).
     */
    public static final int CAMERA_NORMAL_PREFERENCE_INDEX = 0;
    public static final int MICROPHONE_NORMAL_PREFERENCE_INDEX = 1;
    public static final int LOCATION_NORMAL_PREFERENCE_INDEX = 2;
    public static final int CAMERA_INCOGNITO_PREFERENCE_INDEX = 3;
    public static final int MICROPHONE_INCOGNITO_PREFERENCE_INDEX = 4;
    public static final int LOCATION_INCOGNITO_PREFERENCE_INDEX = 5;
    /**
     * Set in initPrefs and read by setOpenExternalAppSummary, so initPrefs must run before any
     * summary update.
     */
    private android.preference.Preference openExternalApp;

    /**
     * Requires that preference_website_permissions defines every key below with the cast type.
     * onCreate loads that resource just before calling this.
     */
    private void initPrefs() {
        final EListPreference camNormalPref = (EListPreference) findPreference("wbcmara");
        final EListPreference micNormalPref = (EListPreference) findPreference("wbmpara");
        final EListPreference locNormalPref = (EListPreference) findPreference("wbloara");

        final EListPreference camIncogPref = (EListPreference) findPreference("wbcmaraig");
        final EListPreference micIncogPref = (EListPreference) findPreference("wbmparaig");
        final EListPreference locIncogPref = (EListPreference) findPreference("wbloaraig");
        final ESwitchPreference allowNewWindow = (ESwitchPreference) findPreference("allow_new_window");

        openExternalApp = findPreference("a_o_e_app");
        final ESwitchPreference pvOpenApp = (ESwitchPreference) findPreference("pv_o_a");

        camNormalPref.setOnPreferenceChangeListener(this);
        micNormalPref.setOnPreferenceChangeListener(this);
        locNormalPref.setOnPreferenceChangeListener(this);

        camIncogPref.setOnPreferenceChangeListener(this);
        micIncogPref.setOnPreferenceChangeListener(this);
        locIncogPref.setOnPreferenceChangeListener(this);
        allowNewWindow.setOnPreferenceChangeListener(this);

        openExternalApp.setOnPreferenceClickListener(this);
        pvOpenApp.setOnPreferenceChangeListener(this);

        // Each title is the shared "allow websites to request X" string plus a suffix that tells
        // the browsers apart, for example the camera text followed by " (" normal browser ")". The
        // incognito rows use the same pattern with the incognito label.
        camNormalPref.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission, getString(R.string.permission_camera)), " (", getString(R.string.normal_browser), ")"));
        micNormalPref.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission, getString(R.string.permission_microphone)), " (", getString(R.string.normal_browser), ")"));
        locNormalPref.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission, getString(R.string.permission_location)), " (", getString(R.string.normal_browser), ")"));

        camIncogPref.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission, getString(R.string.permission_camera)), " (", getString(R.string.incognito_browser), ")"));
        micIncogPref.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission, getString(R.string.permission_microphone)), " (", getString(R.string.incognito_browser), ")"));
        locIncogPref.setTitle(TextUtils.concat(getString(R.string.allow_websites_request_x_permission, getString(R.string.permission_location)), " (", getString(R.string.incognito_browser), ")"));

        IPreferenceBinder.bindPreferenceSummaryToValue(camNormalPref);
        IPreferenceBinder.bindPreferenceSummaryToValue(micNormalPref);
        IPreferenceBinder.bindPreferenceSummaryToValue(locNormalPref);

        IPreferenceBinder.bindPreferenceSummaryToValue(camIncogPref);
        IPreferenceBinder.bindPreferenceSummaryToValue(micIncogPref);
        IPreferenceBinder.bindPreferenceSummaryToValue(locIncogPref);

        // Shows the stored external-app flag as a summary when the screen first opens, because
        // this row is not bound like the list preferences above.
        setOpenExternalAppSummary(DownloadUtils.getBrowserSettings(getActivity()).getExternalAppPermission(null, false, null));
    }

    private void openExternalAppPicker() {
        final n11.e builder = new n11.e(getActivity());
        builder.title(getString(R.string.allow_website_open_external_app));
        // List order: 0 = always ask, 1 = allow, 2 = block
        int selectedIndex = 0;
        // The stored flag is mapped to a list index: flag 0 (block) selects index 2, and flag 1
        // (allow) selects index 1. Any other flag keeps index 0, always ask.
        int currentFlag = DownloadUtils.getBrowserSettings(getActivity()).getExternalAppPermission(null, false, null);
        switch (currentFlag) {
            case 0:
                selectedIndex = 2;
                break;
            case 1:
                selectedIndex = 1;
                break;
        }
        builder.items(R.array.open_external_app_array)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
                    // The reverse mapping: index 1 saves flag 1 and index 2 saves flag 0. Index 0
                    // or any other index saves -1, which the summary shows as always ask.
                    int flag = -1;
                    switch (which) {
                        case 1:
                            flag = 1;
                            break;
                        case 2:
                            flag = 0;
                            break;
                    }
                    // The choice is saved and the summary refreshed inside the callback, so the OK
                    // button does not need to do anything more.
                    DownloadUtils.getBrowserSettings(getActivity()).setExternalAppPermission(flag, true);
                    setOpenExternalAppSummary(flag);
                    return false;
                });
        builder.positiveText(getString(R.string.action_ok));
        builder.show();
    }

    /**
     * Anything other than 0 or 1, including -1, falls into always ask.
     */
    private void setOpenExternalAppSummary(int flag) {
        switch (flag) {
            case 0:
                openExternalApp.setSummary(getString(R.string.action_block));
                break;
            case 1:
                openExternalApp.setSummary(getString(R.string.action_allow));
                break;
            default:
                openExternalApp.setSummary(getString(R.string.always_ask));
                break;
        }
    }

    @Override
    public String getTAG() {
        return WebsitePermissionsFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);

        addPreferencesFromResource(R.xml.preference_website_permissions);
        initPrefs();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null value is accepted without being saved, so the preference keeps whatever it stores
        // itself.
        if (newValue == null)
            return true;
        switch (preference.getKey()) {
            case "wbcmara":
                // The first argument is false for normal-browser keys and true for incognito keys.
                // The new list value is turned into an int with DownloadUtils.toInt, passing 0 as
                // its second argument. Returning true lets the preference store the new value too.
                DownloadUtils.getBrowserSettings(getActivity()).setCameraPermission(false, DownloadUtils.toInt(newValue, 0), false);
                return true;
            case "wbmpara":
                DownloadUtils.getBrowserSettings(getActivity()).setMicrophonePermission(false, DownloadUtils.toInt(newValue, 0), false);
                return true;
            case "wbloara":
                DownloadUtils.getBrowserSettings(getActivity()).setLocationPermission(false, DownloadUtils.toInt(newValue, 0), false);
                return true;
            case "wbcmaraig":
                DownloadUtils.getBrowserSettings(getActivity()).setCameraPermission(true, DownloadUtils.toInt(newValue, 0), false);
                return true;
            case "wbmparaig":
                DownloadUtils.getBrowserSettings(getActivity()).setMicrophonePermission(true, DownloadUtils.toInt(newValue, 0), false);
                return true;
            case "wbloaraig":
                DownloadUtils.getBrowserSettings(getActivity()).setLocationPermission(true, DownloadUtils.toInt(newValue, 0), false);
                return true;
            case "allow_new_window":
                // These switch keys cast newValue straight to Boolean.
                DownloadUtils.getBrowserSettings(getActivity()).setAllowNewWindow((Boolean) newValue);
                return true;
            case "pv_o_a":
                DownloadUtils.getBrowserSettings(getActivity()).setPvOpenAppEnabled((Boolean) newValue, false);
                return true;
            // Keys not listed here return false, so the preference rejects the change.
            default:
                return false;
        }
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the external-app row handles clicks. Other keys return false so that default
        // handling goes on.
        switch (preference.getKey()) {
            case "a_o_e_app":
                openExternalAppPicker();
                return true;
            default:
                return false;
        }
    }
}
