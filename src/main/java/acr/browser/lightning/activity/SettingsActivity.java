package acr.browser.lightning.activity;

import acr.browser.lightning.fragment.AccessibilitySettingsFragment;
import acr.browser.lightning.fragment.WebsitePermissionsFragment;

import android.content.Intent;
import android.os.Bundle;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

/**
 * The browser's settings: a header per settings page (accessibility, website permissions) and
 * the list of sites opened in other apps; a page is opened directly through the
 * ":android:show_fragment" extra with one of the names here.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    public static final String TAB_ACCESSIBILITY_FRAGMENT_NAME = AccessibilitySettingsFragment.class.getName();
    public static final String TAB_WEBSITE_PERMISSION_FRAGMENT_NAME = WebsitePermissionsFragment.class.getName();
    /**
     * The privacy page: the permissions websites are given.
     */
    public static final String TAB_PRIVACY_FRAGMENT_NAME = TAB_WEBSITE_PERMISSION_FRAGMENT_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.browser_settings);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        Header accessibility = new Header();
        accessibility.title = getString(R.string.accessibility);
        accessibility.fragment = TAB_ACCESSIBILITY_FRAGMENT_NAME;
        target.add(accessibility);
        Header permissions = new Header();
        permissions.title = getString(R.string.website_permissions);
        permissions.fragment = TAB_WEBSITE_PERMISSION_FRAGMENT_NAME;
        target.add(permissions);
        Header appMapping = new Header();
        appMapping.title = getString(R.string.domain_to_app_mapping);
        appMapping.intent = new Intent(this, UrlToAppMappingActivity.class);
        target.add(appMapping);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return TAB_ACCESSIBILITY_FRAGMENT_NAME.equals(fragmentName) || TAB_WEBSITE_PERMISSION_FRAGMENT_NAME.equals(fragmentName);
    }
}
