/*
 * Overlay settings are pushed to DownloadService in two steps. doInBackground collects the stored
 * string value of each preference on the fragment's screen. onSuccess2 sends that map in an
 * overlay-refresh intent, but only when overlays are allowed, and then shows a success toast.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.HashMap;

public class OverlayLoadTask extends BackgroundTask3<HashMap<String, String>> {
    public final IDMSettingsActivity.OverlayPreferenceFragment fragment;

    public OverlayLoadTask(IDMSettingsActivity.OverlayPreferenceFragment fragment, TaskHost host) {
        super(host);
        this.fragment = fragment;
    }

    @Override
    public HashMap<String, String> doInBackground() {
        PreferenceGroup screen = fragment.getPreferenceScreen();
        // Only the screen's direct children are read. Preferences nested inside categories are not
        // visited.
        int count = screen.getPreferenceCount();
        if (count > 0) {
            HashMap<String, String> prefs = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                Preference pref = screen.getPreference(i);
                // Preferences with no stored value are left out, so the returned map can be empty.
                String value = DbUtils2.getPrefs(fragment.getActivity()).getString(pref.getKey(), null);
                if (value != null) {
                    prefs.put(pref.getKey(), value);
                }
            }
            return prefs;
        }
        // A screen with no preferences gives null, which onSuccess2 treats the same as an empty
        // map.
        return null;
    }

    @Override
    public void onSuccess2(HashMap<String, String> result) {
        // The service is started only for a non-empty map. The success toast below is shown in
        // every case, even when nothing was sent.
        if (result != null && result.size() > 0) {
            if (DownloadHelper.canOverlay(fragment.getActivity())) {
                DownloadHelper.startServiceSafely(fragment.getActivity(), new Intent(fragment.getActivity(), DownloadService.class)
                        .setAction("idm.internet.download.manager.plus:action_overlay_refresh_settings").putExtra("items", result));
            }
            // The map is cleared only after the start request that carries it has been made.
            result.clear();
        }
        DbUtils2.showToast(this.fragment.getActivity(), this.fragment.getString(R.string.success_action));
    }
}
