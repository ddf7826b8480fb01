/*
 * Base preference screen that can jump to a particular setting when it is opened. onCreate runs
 * dependency injection and reads an optional AppSettingInfo from the "ext_app_setting" argument.
 * On the next onResume, that info scrolls the settings list to a main position. It then applies
 * the activity theme to the ThemedItem rows at up to four positions. The info is then dropped, so
 * the jump happens once per argument. Subclasses such as WebsitePermissionsFragment add their own
 * preferences after calling super.onCreate.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.app.BrowserApp;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import app.download.ThemedItem;

import idm.internet.download.manager.AppSettingInfo;

public class LightningPreferenceFragment extends PreferenceFragment {
    /**
     * Holds the jump target only from onCreate until the first onResume that sees it, which sets
     * it back to null.
     */
    private AppSettingInfo settingInfo;
    /**
     * Subclasses override this to report their own class name.
     */
    public String getTAG() {
        return LightningPreferenceFragment.class.getName();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);

        try {
            if (getArguments() != null) {
                // A missing or unreadable argument leaves settingInfo null, and onResume then does
                // nothing.
                settingInfo = getArguments().getParcelable("ext_app_setting");
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (settingInfo != null) {
                // The positions are copied into final locals because the posted lambda runs later,
                // after settingInfo has already been set to null below. A negative value means the
                // slot is not used.
                final int position = settingInfo.getPosition();
                final int secondPosition = settingInfo.getSecondaryPosition();
                final int thirdPosition = settingInfo.getTertiaryPosition();
                final int fourthPosition = settingInfo.getQuaternaryPosition();
                if (getView() != null && position >= 0) {
                    ListView listView = getView().findViewById(android.R.id.list);
                    if (listView != null) {
                        // Scroll to the requested setting and apply the theme to the highlighted items
                        listView.post(() -> {
                            listView.setSelection(position);
                            Object obj = listView.getItemAtPosition(position);
                            if (obj instanceof ThemedItem) {
                                ((ThemedItem) obj).applyTheme(getActivity().getTheme());
                            }
                            // Each extra position has its own try block, so an error while theming
                            // one row does not stop the rows after it.
                            try {
                                if (secondPosition >= 0 && secondPosition < listView.getCount()) {
                                    obj = listView.getItemAtPosition(secondPosition);
                                    if (obj instanceof ThemedItem) {
                                        ((ThemedItem) obj).applyTheme(getActivity().getTheme());
                                    }
                                }
                            } catch (Throwable e)
                            {

                            }
                            try {
                                if (thirdPosition >= 0 && thirdPosition < listView.getCount()) {
                                    obj = listView.getItemAtPosition(thirdPosition);
                                    if (obj instanceof ThemedItem) {
                                        ((ThemedItem) obj).applyTheme(getActivity().getTheme());
                                    }
                                }
                            } catch (Throwable e)
                            {

                            }

                            try {
                                if (fourthPosition >= 0 && fourthPosition < listView.getCount()) {
                                    obj = listView.getItemAtPosition(fourthPosition);
                                    if (obj instanceof ThemedItem) {
                                        ((ThemedItem) obj).applyTheme(getActivity().getTheme());
                                    }
                                }
                            } catch (Throwable e)
                            {

                            }
                        });
                    }
                }
                // Cleared even when no view or valid position was found, so a later resume, such
                // as returning from another screen, never scrolls the list again.
                this.settingInfo = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
