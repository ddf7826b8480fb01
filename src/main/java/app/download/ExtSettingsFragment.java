/*
 * Base preference screen that paints its activity window from stored color preferences. When
 * launched with an AppSettingInfo argument, it scrolls its list to a position and applies the
 * activity theme to up to four listed items. onCreate reads the argument and colors; onResume
 * posts the selection once, then drops the argument so later resumes do nothing. Each step sits in
 * its own try block, so a failure in one leaves the others running.
 */
package app.download;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import idm.internet.download.manager.AppSettingInfo;

public abstract class ExtSettingsFragment extends PreferenceFragment {
    public AppSettingInfo settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The background color is applied only when a preference exists; any failure, such as
            // no activity, is ignored.
            Integer bgColor = DbUtils2.getPrefs(getActivity().getApplicationContext()).getBackgroundColor();
            if (bgColor != null) {
                getActivity().getWindow().getDecorView().setBackgroundColor(bgColor);
            }
        } catch (Throwable e10) {}
        try {
            if (getArguments() != null) {
                // Arguments are read under the key "ext_app_setting"; without them settings stays
                // null and onResume does nothing.
                this.settings = getArguments().getParcelable("ext_app_setting");
            }
        } catch (Throwable th) {
        }

        try {
            Integer primaryColor = DbUtils2.getPrefs(getActivity().getApplicationContext()).getPrimaryColor();
            Integer statusBarColor = DbUtils2.getPrefs(getActivity().getApplicationContext()).getStatusBarColor();
            Integer navigationBarColor = DbUtils2.getPrefs(getActivity().getApplicationContext()).getNavigationBarColor();
            Window window = getActivity().getWindow();
            if (navigationBarColor != null) {
                window.setNavigationBarColor(navigationBarColor.intValue());
            }
            // A nonzero status bar color wins; a null or zero one falls back to primaryColor, e.g.
            // status 0 with a set primary color uses the primary color.
            if ((statusBarColor != null && statusBarColor.intValue() != 0) || primaryColor != null) {
                // Translucent status must be cleared and system bar backgrounds enabled for
                // setStatusBarColor to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(
                        (statusBarColor == null || statusBarColor.intValue() == 0)
                                ? primaryColor.intValue()
                                : statusBarColor.intValue());
            }
        } catch (Throwable e10) {
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this.settings != null) {
                final int position = this.settings.getPosition();
                final int secondPosition = this.settings.getSecondPosition();
                final int thirdPosition = this.settings.getThirdPosition();
                final int fourthsPosition = this.settings.getFourthPosition();
                // A negative first position skips selectItems entirely, whatever the other three
                // positions are.
                if (getView() != null && position >= 0) {
                    final ListView listView = (ListView) getView().findViewById(android.R.id.list);
                    if (listView != null) {
                        // Posting runs the selection on a later UI-thread turn rather than inside
                        // onResume.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                ExtSettingsFragment.this.selectItems(listView, position, secondPosition, thirdPosition, fourthsPosition);
                            }
                        });
                    }
                }
                // Cleared even when nothing was posted, so the selection happens at most once per
                // argument.
                this.settings = null;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    private void selectItems(ListView listView, int position, int secondPosition, int thirdPosition, int fourthsPosition) {
        // Scrolls the list to position, then themes each targeted item that is a ThemedItem; other
        // item types are left alone.
        listView.setSelection(position);
        Object itemAtPosition = listView.getItemAtPosition(position);
        if (itemAtPosition instanceof ThemedItem) {
            ((ThemedItem) itemAtPosition).applyTheme(getActivity().getTheme());
        }
        try {
            // Negative or past-the-end extra positions are skipped, and a failure on one does not
            // stop the next.
            if (secondPosition >= 0) {
                if (secondPosition < listView.getCount()) {
                    Object itemAtPosition2 = listView.getItemAtPosition(secondPosition);
                    if (itemAtPosition2 instanceof ThemedItem) {
                        ((ThemedItem) itemAtPosition2).applyTheme(getActivity().getTheme());
                    }
                }
            }
        } catch (Throwable th) {
        }
        try {
            if (thirdPosition >= 0) {
                if (thirdPosition < listView.getCount()) {
                    Object itemAtPosition3 = listView.getItemAtPosition(thirdPosition);
                    if (itemAtPosition3 instanceof ThemedItem) {
                        ((ThemedItem) itemAtPosition3).applyTheme(getActivity().getTheme());
                    }
                }
            }
        } catch (Throwable th2) {
        }
        try {
            if (fourthsPosition >= 0) {
                if (fourthsPosition < listView.getCount()) {
                    Object itemAtPosition4 = listView.getItemAtPosition(fourthsPosition);
                    if (itemAtPosition4 instanceof ThemedItem) {
                        ((ThemedItem) itemAtPosition4).applyTheme(getActivity().getTheme());
                    }
                }
            }
        } catch (Throwable th3) {
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable e10) {}
    }
}
