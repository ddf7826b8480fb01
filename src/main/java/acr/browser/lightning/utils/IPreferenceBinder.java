/*
 * Sets the summary line of settings preferences and keeps it current. One shared change listener
 * picks a summary from the preference's class and then its key, and it always accepts the new
 * value. Some branches also enable the proxy fields or store a setting. The
 * bindPreferenceSummaryToValue overloads attach that listener and then call it once with the value
 * stored in DbUtils2's preferences, so the summary is correct before the user changes anything.
 * The String overload swallows any failure, while the boolean overload lets failures propagate.
 */
package acr.browser.lightning.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.text.Html;
import android.text.TextUtils;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.ERingtonePreference;
import idm.internet.download.manager.ESwitchPreference;

public class IPreferenceBinder {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Always returns true, so the new value is saved in every case. A null value returns at
        // once and leaves the old summary in place.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (value == null) {
                return true;
            }
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value matches no entry value, and the
                // summary is then cleared.
                int indexValue = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(indexValue >= 0 ? listPreference.getEntries()[indexValue] : null);
                try {
                    // The proxy host, port, user and password fields are disabled only when index
                    // 0 is chosen, and any later index enables them. The catch absorbs any
                    // failure, for example a null result from findPreference.
                    if (preference.getKey().equals("idm_pref_proxy_type")) {
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_host").setEnabled(indexValue > 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_port").setEnabled(indexValue > 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_user").setEnabled(indexValue > 0);
                        preference.getPreferenceManager().findPreference("idm_pref_proxy_pass").setEnabled(indexValue > 0);
                    }
                } catch (Throwable th) {
                }
                try {
                    if (preference.getKey().equals("idm_pref_customize_progress_bar")) {
                        // This replaces the entry summary set above. Values 3 and 4 show the "%% +
                        // MB / MB" format with a dynamic or fixed label, and 1 and 2 show the
                        // other format with the same labels. Any other number, including 0 from
                        // unparsable text, falls through to display_progress_2.
                        int k = DbUtils2.parseInt(stringValue, 0);
                        preference.setSummary(
                                k == 4 ? TextUtils.concat(preference.getContext().getString(R.string.display_progress_x, "%% + MB / MB"), " (", DbUtils2.formatLabel(preference.getContext().getString(R.string.fixed)), ")") :
                                        k == 3 ? TextUtils.concat(preference.getContext().getString(R.string.display_progress_x, "%% + MB / MB"), " (", DbUtils2.formatLabel(preference.getContext().getString(R.string.dynamic)), ")") :
                                                k == 2 ? TextUtils.concat(preference.getContext().getString(R.string.display_progress_1), " (", DbUtils2.formatLabel(preference.getContext().getString(R.string.fixed)), ")") :
                                                        k == 1 ? TextUtils.concat(preference.getContext().getString(R.string.display_progress_1), " (", DbUtils2.formatLabel(preference.getContext().getString(R.string.dynamic)), ")") :
                                                                preference.getContext().getString(R.string.display_progress_2)
                        );
                    }
                } catch (Throwable th) {
                }
            } else if ((preference instanceof RingtonePreference) || (preference instanceof ERingtonePreference)) {
                // An empty ringtone value means no sound, so the summary says silent.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    // A URI that gives no ringtone clears the summary. If reading the title fails,
                    // the previous summary stays.
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        try {
                            preference.setSummary(ringtone.getTitle(preference.getContext()));
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (preference.getKey().equals("idm_pref_delete_links_after_days")) {
                // Unparsable text becomes -1, and any negative value is shown as "no". For
                // example, 30 is put into the text as bold "<b>30</b>".
                int days = DbUtils2.parseInt(stringValue, -1);
                Context ctx = preference.getContext();
                preference.setSummary(days >= 0 ? Html.fromHtml(ctx.getString(R.string.remove_links_after_desc, "<b>" + days + "</b>")) : ctx.getString(R.string.action_no));
                // Besides setting the summary, this stores the day count through DbUtils2, even
                // when it is -1.
                DbUtils2.getDbUtils(preference.getContext()).setDeleteLinksAfterDays(days);
            } else {
                String summary = "";
                // A non-blank password is shown as a fixed row of stars, so the summary does not
                // reveal its length.
                if (preference.getKey().equals("idm_pref_proxy_pass")) {
                    if (!DbUtils2.isBlank(stringValue)) {
                        summary = getStars(stringValue.length());
                    }
                } else if (preference.getKey().equals("idm_pref_retry_interval") || preference.getKey().equals("idm_pref_timeout")) {
                    // A blank interval or timeout is shown as 0 seconds.
                    if (DbUtils2.isBlank(stringValue)) {
                        stringValue = "0";
                    }
                    summary = preference.getContext().getString(R.string.n_seconds, stringValue);
                } else if (preference.getKey().equals("idm_pref_retry_count") && DbUtils2.parseInt(stringValue, 0) <= 0) {
                    summary = preference.getContext().getString(R.string.unlimited_retries);
                } else if (value instanceof Boolean) {
                    if ((boolean) value) {
                        summary = preference.getContext().getString(R.string.action_yes);
                    } else {
                        summary = preference.getContext().getString(R.string.action_no);
                    }
                } else {
                    summary = stringValue;
                }

                preference.setSummary(summary);
            }

            return true;
        }

        // Returns eight stars for any positive length, and an empty string for zero or less.
        private String getStars(int length) {
            if (length <= 0) return "";
            return "********";
        }

    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        // Uses false as the default. Preferences that are not switches are then read as strings
        // with an empty default.
        bindPreferenceSummaryToValue(preference, false);
    }

    /**
     * A null preference is ignored. Any existing change listener on the preference is replaced by
     * the shared one.
     */
    public static void bindPreferenceSummaryToValue(Preference preference, String defVal) {
        if (preference == null) {
            return;
        }
        Preference.OnPreferenceChangeListener listener = sBindPreferenceSummaryToValueListener;

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(listener);

        // Trigger the listener immediately with the preference's
        // current value.
        try {
            // A failure while reading or formatting, such as a stored value that is not a String,
            // is swallowed, and the summary stays unchanged.
            listener.onPreferenceChange(preference,
                    DbUtils2.getPrefs(preference.getContext())
                            .getString(preference.getKey(), defVal));
        } catch (Throwable th) {
        }
    }

    /**
     * Unlike the String overload, this first call is not wrapped in a try block, so read errors
     * reach the caller.
     */
    public static void bindPreferenceSummaryToValue(Preference preference, boolean defVal) {
        if (preference == null) {
            return;
        }
        Preference.OnPreferenceChangeListener listener = sBindPreferenceSummaryToValueListener;

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(listener);

        // Trigger the listener immediately with the preference's
        // current value.
        listener.onPreferenceChange(preference, (preference instanceof ESwitchPreference) ?
                DbUtils2.getPrefs(preference.getContext())
                        .getBoolean(preference.getKey(), defVal) :
                DbUtils2.getPrefs(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
