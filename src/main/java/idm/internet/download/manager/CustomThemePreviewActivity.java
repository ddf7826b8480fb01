/*
 * Opens from an Intent whose data is a theme link and takes a numeric id from it. A background
 * task then fetches that theme from the server and fills the preview views. While the fetch runs,
 * the progress bar is shown and the content and apply button are hidden. Confirming the apply
 * button writes the theme mode, color data and details into preferences off the main thread. After
 * that the activity closes, or it shows active downloads if any are running. The nested static
 * task reaches the activity's fields only through a WeakReference and the static accessors at the
 * end. onDestroy cancels the task and may signal the download service.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.HttpRequest;
import app.download.HttpResponse2;
import app.download.TypedPayload;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Loads a custom theme by the id found in the opened theme link, shows its
 * details and lets the user apply it.
 */

public class CustomThemePreviewActivity extends MyAppCompatActivity {

    public TextView typeView, dateView, downloadCountView, titleView, descriptionView, authorView, urlView;
    public ImageView previewView;
    public FloatingActionButton fab;
    /**
     * Stays null until the load task succeeds; both the link click and the apply button check it
     * before acting.
     */
    public DownloadedTheme theme;
    public MaterialProgressBar progressBar;
    public View contentLayout;
    /**
     * Kept in a field so that onDestroy can cancel a fetch that is still running.
     */
    public ThemeDownloadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_theme_preview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progressWheel);
        contentLayout = findViewById(R.id.content_layout);
        fab = findViewById(R.id.fab);
        typeView = findViewById(R.id.type);
        dateView = findViewById(R.id.date);
        downloadCountView = findViewById(R.id.download_count);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        authorView = findViewById(R.id.author);
        urlView = findViewById(R.id.url);
        previewView = findViewById(R.id.preview);

        toolbar.setTitle(R.string.custom_theme_preview);

        // Any exception from setSupportActionBar is ignored, and the toolbar still gets its title
        // and back navigation below.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
        }

        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> {
            try {
                finish();
            } catch (Exception ex) {
            }
        });


        // Copies the theme link to the clipboard: a toast on success, a message on failure. Before
        // a theme is loaded, the tap does nothing.
        urlView.setOnClickListener(view -> {

            if (theme != null) {
                if (DbUtils2.copyText(CustomThemePreviewActivity.this,
                        theme.getUrl()))
                    DbUtils2.showToast(CustomThemePreviewActivity.this,
                            getString(R.string.message_link_copied));
                else
                    DbUtils2.showMessage(CustomThemePreviewActivity.this,
                            getString(R.string.unable_to_copy_text));
            }
        });


        fab.setOnClickListener(view -> {
            if (theme != null) {
                new AppDialog.Builder(this).title(R.string.confirm)
                        .cancelable(false)
                        .content(R.string.q_apply_theme)
                        .positiveText(R.string.action_yes)
                        .negativeText(R.string.action_no).onPositive((dialog, which) -> {
                    // The preference and settings writes run in a BackgroundTask3, off the main
                    // thread, and onSuccess2 then runs with its result.
                    new BackgroundTask3<Void>(this) {

                        @Override
                        public Void doInBackground() {
                            // theme mode: 3 = dark, 2 = light
                            DbUtils2.getPreferences(CustomThemePreviewActivity.this.getApplicationContext()).
                                    putInt("idm_pref_theme", theme.isDark() ? 3 :
                                            2);
                            // The color data goes under the dark or the light key according to the
                            // theme, so applying a dark theme leaves the stored light colors in
                            // place, and the other way round.
                            DbUtils2.getPreferences(CustomThemePreviewActivity.this.getApplicationContext()).
                                    putString(theme.isDark() ? "theme_custom_dark_colors" :
                                            "theme_custom_light_colors", theme.getData());
                            DbUtils2.getSettings(CustomThemePreviewActivity.this.getApplicationContext()).saveThemeDetails(theme.getTitle(),
                                    theme.getAuthor(), theme.getDescription(), theme.getUrl(), theme.isDark(), true);

                            DbUtils2.setThemeApplied(CustomThemePreviewActivity.this.getApplicationContext(), true);
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void aVoid) {
                            // When downloads are active, the activity shows them and is not
                            // finished here; otherwise it shows a success toast and closes.
                            if (DownloadHelper.activeDownloadCount.get() > 0) {
                                DownloadHelper.showActiveDownloads(CustomThemePreviewActivity.this.getApplicationContext());
                            } else {
                                DbUtils2.showToast(CustomThemePreviewActivity.this,
                                        CustomThemePreviewActivity.this.getString(R.string.success_action));
                                CustomThemePreviewActivity.this.finish();
                            }
                        }
                    }.execute();
                }).show();
            } else {
                // Reached when the button is tapped while no theme is loaded.
                DbUtils2.showMessage(CustomThemePreviewActivity.this, getString(R.string.no_themes_found));
                finish();
            }
        });

        String link = null;

        // getIntent is checked for null before its data is read, so a missing Intent simply leads
        // to the no-link message below.
        Uri intentData = getIntent() != null ? getIntent().getData() : null;

        if (intentData != null) {
            link = intentData.toString();
        }


        if (!TextUtils.isEmpty(link)) {

            // Group 4 of the match holds the id. Only an id above zero starts a fetch, and the
            // return then skips the fallback below.
            Matcher m = DbUtils2.THEME_URL_PATTERN.matcher(link);

            if (m.find()) {
                int id = DbUtils2.parseId(m.group(4));

                if (id > 0) {
                    loadTask = new ThemeDownloadTask(this, id);
                    loadTask.execute();
                    return;
                }
            }

        }


        // Reached when there is no link, the pattern does not match, or the parsed id is zero or
        // below.
        DbUtils2.showMessage(this, getString(R.string.no_link_found));
        finish();
    }

    @Override
    public void onDestroy() {
        // Cancelling runs inside a catch for any Throwable, so a failure there cannot stop
        // super.onDestroy from running.
        try {
            if (loadTask != null) {
                loadTask.cancel();
            }
        } catch (Throwable th) {
        }
        super.onDestroy();
        // && binds tighter than ||, so the service is signalled either when no downloads are
        // active and keepAlive is off, or whenever this activity is the task root.
        if (DownloadHelper.activeDownloadCount.get() <= 0 && !DownloadHelper.keepAlive || isTaskRoot()) {
            try {
                if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                    DownloadHelper.startServiceSafely(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).
                            setAction("idm.internet.download.manager.plus:action_main_app_stopped"));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity. The WeakReference lets the activity
     * be collected while a request is still running.
     */
    public static class ThemeDownloadTask extends BackgroundTask<DownloadedTheme> {

        public final WeakReference<CustomThemePreviewActivity> activityRef;
        public int themeId;

        public ThemeDownloadTask(CustomThemePreviewActivity activity, int id) {
            this.activityRef = new WeakReference<>(activity);
            this.themeId = id;
        }

        @Override
        public void onCleanup() {
            super.onCleanup();
            // Drops the reference once the task is done.
            this.activityRef.clear();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            CustomThemePreviewActivity activity = activityRef.get();
            if (activity != null) {
                DbUtils2.showMessage(activity, e.getMessage());
                activity.finish();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            CustomThemePreviewActivity activity = activityRef.get();
            if (activity != null) {
                CustomThemePreviewActivity.getFab(activity).setVisibility(View.GONE);
                CustomThemePreviewActivity.getContentLayout(activity).setVisibility(View.GONE);
                CustomThemePreviewActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPostExecute(DownloadedTheme theme) {
            super.onPostExecute(theme);
            CustomThemePreviewActivity activity = activityRef.get();
            // Skips all view updates if the activity has been collected or the task was cancelled.
            if (activity != null && !isCancelled()) {
                CustomThemePreviewActivity.setTheme(activity,theme);
                CustomThemePreviewActivity.getProgressBar(activity).setVisibility(View.GONE);
                CustomThemePreviewActivity.getTypeView(activity).setText(theme.isDark() ? R.string.theme_dark_custom :
                        R.string.theme_light_custom);
                CustomThemePreviewActivity.getDownloadCountView(activity).setText(String.valueOf(theme.getDownloadCount()));
                // A date of zero or below shows "N/A"; otherwise the timestamp is formatted and
                // then localized.
                CustomThemePreviewActivity.getDateView(activity).setText(theme.getDate() > 0 ?
                        DownloadHelper.localizeDate(activity, DbUtils2.formatTimestamp(theme.getDate(), false)) : "N/A");
                CustomThemePreviewActivity.getTitleView(activity).setText(theme.getTitle());
                CustomThemePreviewActivity.getDescriptionView(activity).setText(theme.getDescription());
                CustomThemePreviewActivity.getAuthorView(activity).setText(theme.getAuthor());

                CustomThemePreviewActivity.getUrlView(activity).setText(theme.getUrl());
                CustomThemePreviewActivity.getPreviewView(activity).setImageBitmap(theme.getScreenshot());

                CustomThemePreviewActivity.getFab(activity).setVisibility(View.VISIBLE);
                CustomThemePreviewActivity.getContentLayout(activity).setVisibility(View.VISIBLE);
            }

        }

        @Override
        public DownloadedTheme doInBackground() throws IOException {



            // The request address is the server URL plus "/theme/id/" plus the id; for id 42 the
            // path ends in "/theme/id/42".
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(new URL(DbUtils2.getServerUrl(activityRef.get()) + "/theme/id/" + themeId));
            builder.addHeader("Accept-Encoding", "gzip, deflate");
            // Both timeouts are passed as headers with the value 60 * 1000 = 60000.
            builder.addHeader("CONNECT_TIMEOUT", String.valueOf(60 * 1000));
            builder.addHeader("READ_TIMEOUT", String.valueOf(60 * 1000));
            // The POST body is a single form field, did=<device id>.
            builder.post(TypedPayload.create(null, "did=" + DbUtils2.getDeviceId(activityRef.get())));


            HttpResponse2 response = null;

            try {
                // The call runs synchronously on the worker thread.
                response = DbUtils2.createCallFactory(DbUtils2.getSettings(activityRef.get()).getHttpClient()).newCall(builder.build()).execute();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.getBodyStream()));

                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line endings, so each line gets "\n" added back, and the whole
                // text is trimmed before parsing.
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }

                String msg = result.toString().trim();
                // Only code 200 is parsed as theme JSON. Any other code throws a RuntimeException
                // built from the body, which onError shows before closing.
                if (response.getCode() == 200) {
                    DownloadedTheme theme = DbUtils2.
                            getGson().fromJson(msg, DownloadedTheme.class);
                    // loads the screenshot while still off the main thread
                    theme.getScreenshot();
                    return theme;
                } else
                    throw new RuntimeException(DbUtils2.formatError(msg, "Failed : HTTP error code : "
                            + response.getCode()));
            } finally {
                // Runs on success and on failure, so the response is closed either way.
                DbUtils2.closeQuietly(response);
            }
        }
    }

    /**
     * These static accessors give the nested static task access to the activity's view and theme
     * fields.
     */
    public static TextView getTypeView(CustomThemePreviewActivity activity) {
        return activity.typeView;
    }

    public static TextView getDateView(CustomThemePreviewActivity activity) {
        return activity.dateView;
    }

    public static TextView getDownloadCountView(CustomThemePreviewActivity activity) {
        return activity.downloadCountView;
    }

    public static TextView getTitleView(CustomThemePreviewActivity activity) {
        return activity.titleView;
    }

    public static TextView getDescriptionView(CustomThemePreviewActivity activity) {
        return activity.descriptionView;
    }

    public static TextView getAuthorView(CustomThemePreviewActivity activity) {
        return activity.authorView;
    }

    public static TextView getUrlView(CustomThemePreviewActivity activity) {
        return activity.urlView;
    }

    public static ImageView getPreviewView(CustomThemePreviewActivity activity) {
        return activity.previewView;
    }

    public static FloatingActionButton getFab(CustomThemePreviewActivity activity) {
        return activity.fab;
    }


    public static MaterialProgressBar getProgressBar(CustomThemePreviewActivity activity) {
        return activity.progressBar;
    }

    public static View getContentLayout(CustomThemePreviewActivity activity) {
        return activity.contentLayout;
    }

    /**
     * Stores the loaded theme on the activity and hands the same object back.
     */
    public static DownloadedTheme setTheme(CustomThemePreviewActivity activity,DownloadedTheme theme) {
        activity.theme = theme;
        return theme;
    }

    public static DownloadedTheme getTheme(CustomThemePreviewActivity activity) {
        return activity.theme;
    }

}
