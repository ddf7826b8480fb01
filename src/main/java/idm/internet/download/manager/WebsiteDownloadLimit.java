/*
 * Screen for viewing and editing per-website concurrent download limits, each with a domain, a
 * count and two yes/no flags. Every load and every change goes through LoadLimitsTask: it runs an
 * optional database action in the background, rereads all limits, sorts them by domain and refills
 * WebsiteLimitAdapter when it finishes. Adding and updating go through showLimitDialog and
 * validateAndSave, while per-row actions go through RowClickListener and RowMenuListener. When the
 * activity is destroyed, a refresh-pending flag is set and the download service is restarted.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.NaturalOrderComparator;
import app.download.Sentiment;
import app.download.Task;
import app.download.TaskExecutor;
import app.download.WebsiteLimit;

import carbon.widget.CheckBox;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class WebsiteDownloadLimit extends MyAppCompatActivity {
    public Toolbar toolbar;

    public MaterialProgressBar progressBar;

    public ListView listView;

    public MyTextView emptyView;

    public FloatingActionButton fab;

    /**
     * Holds whatever the last LoadLimitsTask put on screen; its count decides whether Delete all
     * opens a confirmation or only shows a toast.
     */
    public WebsiteLimitAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website_limit);
        progressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        progressBar.setVisibility(View.VISIBLE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.website_list);
        emptyView = (MyTextView) findViewById(R.id.noRecord);
        emptyView.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts empty; the first LoadLimitsTask fills it.
        adapter = new WebsiteLimitAdapter(new ArrayList<>());
        listView.setAdapter(adapter);
        toolbar.setTitle(getString(R.string.website_concurrent_limit));
        // A failure to install the toolbar as the action bar is ignored, and the title and
        // navigation settings are still applied to the toolbar.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {

        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception ignored) {

                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLimitDialog(null);
            }
        });

        // Initial load with no action, so nothing changes in the database and no success toast
        // appears.
        new LoadLimitsTask(null).execute();
    }

    /**
     * Needed for the Cancel button because showLimitDialog turns auto-dismiss off; the sentiment
     * argument is ignored.
     */
    public static void dismissDialog(MaterialDialog dialog, Sentiment sentiment) {
        dialog.dismiss();
    }

    /**
     * Sets the pending flag before asking the service to restart; it is called only from
     * onDestroy, through TaskExecutor.
     */
    private void refreshDownloadService() {
        DbUtils2.setRefreshPending(true);
        DownloadService.restart(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is built again.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_passwords, menu);
        Integer tintColor = DbUtils2.getPrefs(getApplicationContext()).getTintColor();
        // With a null tint the delete-all icon is left untouched.
        if (tintColor != null) {
            DownloadHelper.setItemTint(menu.findItem(R.id.action_delete_all), tintColor);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskExecutor.getInstance().execute(() -> refreshDownloadService());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_all) {
            // With nothing listed, a toast takes the place of the confirmation dialog.
            if (adapter.getCount() == 0) {
                DbUtils2.showToast(getApplicationContext(), getString(R.string.no_records_found));
            } else {
                new MaterialDialog.MaterialDialogBuilder(this)
                        .cancelable(false)
                        .content(getString(R.string.delete_all_limits))
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive(new MaterialDialog.ButtonClickListener() {
                            @Override
                            public void onClick(MaterialDialog dialog, Sentiment which) {
                                try {
                                    // Clears all limits in the background, after which the same
                                    // task reloads the now empty list.
                                    new LoadLimitsTask(() -> {
                                        DownloadTaskManager.getInstance().getDatabase().clearWebsiteDownloadLimit();
                                    }).execute();
                                } catch (Exception e) {
                                    DbUtils2.showError(getApplicationContext(), e.getMessage());
                                }
                            }
                        }).show();
            }
        }
        // All items are reported as handled, including ones not matched above.
        return true;
    }

    /**
     * A null limit opens blank fields for a new entry; a non-null one pre-fills every field, and
     * its id is reused when saving.
     */
    public void showLimitDialog(WebsiteLimit limit) {
        View view = getLayoutInflater().inflate(R.layout.dialog_save_website_limit, null);
        MaterialEditText website = (MaterialEditText) view.findViewById(R.id.website);

        MaterialEditText limitView = (MaterialEditText) view.findViewById(R.id.limit);

        CheckBox downloadLink = (CheckBox) view.findViewById(R.id.download_link);

        CheckBox refererLink = (CheckBox) view.findViewById(R.id.referel_link);

        if (limit != null) {
            // Only a non-empty domain is copied into the website field.
            if (!DbUtils2.isEmpty(limit.getDomain())) {
                website.setText(limit.getDomain());
            }
            limitView.setText(String.valueOf(limit.getLimit()));
            downloadLink.setChecked(limit.isDownloadLink());
            refererLink.setChecked(limit.isReferrerLink());
        }

        // Auto-dismiss is off so the dialog stays open while validateAndSave rejects input; the
        // Save path and the Cancel handler each dismiss it explicitly.
        new MaterialDialog.MaterialDialogBuilder(this)
                .autoDismiss(false).canceledOnTouchOutside(false)
                .title(getString(R.string.save_download_limit))
                .customView(view, false)
                .positiveText(getString(R.string.action_save))
                .negativeText(getString(R.string.action_cancel))
                .onPositive((dialog, which) -> validateAndSave(website, limitView, limit, downloadLink, refererLink, dialog, which))
                .onNegative((dialog, which) -> dismissDialog(dialog, which)).show();
    }

    private void validateAndSave(MaterialEditText website,
                                 MaterialEditText limitView,
                                 WebsiteLimit limit, CheckBox downloadLink,
                                 CheckBox refererLink,
                                 MaterialDialog dialog, Sentiment which) {
        // Only the website is trimmed; the limit text is used exactly as typed.
        String website1 = website.getText().toString().trim();
        String strlimit = limitView.getText().toString();
        // If either field is empty, an error dialog opens on top, and the edit dialog stays open
        // with the input kept.
        if (website1.length() <= 0 || strlimit.length() <= 0) {
            new MaterialDialog.MaterialDialogBuilder(this).title(getString(R.string.title_error) + "!")
                    .content(getString(R.string.err_fill_all_fields))
                    .positiveText(getString(R.string.action_ok)).show();
            return;
        }
        // Input that normalizes to an empty string is rejected with an invalid-URL error.
        website1 = DbUtils2.normalizeUrl(website1);
        if (DbUtils2.isEmpty(website1)) {
            new MaterialDialog.MaterialDialogBuilder(this).title(getString(R.string.title_error) + "!")
                    .content(getString(R.string.invalid_url))
                    .positiveText(getString(R.string.action_ok)).show();
            return;
        }
        // The dialog closes only after both checks pass; the save runs inside LoadLimitsTask,
        // which then reloads the list.
        dialog.dismiss();
        // Copied into an effectively final local so the lambda can capture it.
        String finalWebsite = website1;
        new LoadLimitsTask(() -> {
            saveLimit(limit, finalWebsite, strlimit, downloadLink, refererLink);
        }).execute();
    }

    /**
     * Builds the record from the dialog fields, keeping the edited limit's id or using 0 when
     * adding, and converts the limit text with DbUtils2.toInt, passing 0 as the second argument.
     * The checkbox states are read when this runs, which is during LoadLimitsTask's background
     * step.
     */
    public static void saveLimit(WebsiteLimit limit, String website1, String strlimit, CheckBox downloadLink, CheckBox refererLink) {
        DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
        WebsiteLimit websiteLimit = new WebsiteLimit(limit != null ? limit.getId() : 0L, website1,
                DbUtils2.toInt(strlimit, 0), downloadLink.isChecked(), refererLink.isChecked());
        database.saveWebsiteLimit(websiteLimit, true);
    }

    /**
     * Binds each WebsiteLimit to a website_limit_row view and keeps the activity for the row
     * listeners, which reach it through this field.
     */
    public class WebsiteLimitAdapter extends ArrayAdapter<WebsiteLimit> {
        final WebsiteDownloadLimit activity;

        public WebsiteLimitAdapter(List<WebsiteLimit> objects) {
            super(WebsiteDownloadLimit.this, 0, objects);
            this.activity = WebsiteDownloadLimit.this;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WebsiteLimit limit = getItem(position);
            ViewHolder holder = null;
            // A newly inflated row caches its child views in a ViewHolder stored as the tag; a
            // recycled row takes the holder back from the tag instead of looking the views up
            // again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.website_limit_row, null, false);
                holder = new ViewHolder();
                holder.serial = (MyTextView) convertView.findViewById(R.id.serial);
                holder.domain = (MyTextView) convertView.findViewById(R.id.domain);
                holder.limit = (MyTextView) convertView.findViewById(R.id.limit);
                holder.downloadLink = (MyTextView) convertView.findViewById(R.id.download_link);
                holder.refererLink = (MyTextView) convertView.findViewById(R.id.referer_link);
                holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Serial numbers are one-based, so position 0 shows 1.
            holder.serial.setText(String.valueOf(position + 1));
            holder.domain.setText(limit.getDomain());
            // Each label is localized and its value set in bold through HTML; a limit of 3 shows
            // the label, a colon and a bold 3.
            holder.limit.setText(Html.fromHtml(getString(R.string.concurrent_download_limit) + ": <b>" + limit.getLimit() + "</b>"));
            holder.downloadLink.setText(Html.fromHtml(getString(R.string.download_link) + ": <b>" +
                    (limit.isDownloadLink() ? getString(R.string.action_yes) : getString(R.string.action_no)) + "</b>"));
            holder.refererLink.setText(Html.fromHtml(getString(R.string.download_page) + ": <b>" +
                    (limit.isReferrerLink() ? getString(R.string.action_yes) : getString(R.string.action_no)) + "</b>"));
            // A new listener is attached on every bind, so a recycled row acts on the item it now
            // shows, not on an earlier one.
            holder.moreLayout.setOnClickListener(new RowClickListener(this, limit));

            return convertView;
        }
    }

    /**
     * Runs an optional database action and then reloads. onPreExecute hides the list, empty text
     * and add button behind the spinner, and onPostExecute shows them again with the new data.
     */
    public class LoadLimitsTask extends BackgroundTask<Void> {
        public Task task;
        /**
         * Filled in the background, copied into the adapter on completion, then cleared.
         */
        public List<WebsiteLimit> limits = new ArrayList<>();

        public LoadLimitsTask(Task task) {
            this.task = task;
        }

        @Override
        public Void doInBackground() {
            if (task != null) {
                try {
                    task.run();
                } catch (Throwable e) {
                    // A failed action sets task to null so onPostExecute skips the success toast;
                    // the list is reloaded anyway.
                    task = null;
                    DbUtils2.showError(WebsiteDownloadLimit.this, e.getMessage());
                }
            }

            limits.addAll(DownloadTaskManager.getInstance().getDatabase().getWebsiteLimits().values());
            NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();
            // A comparison that throws counts as equal, so that pair keeps whatever relative order
            // the sort gives it instead of aborting the load.
            Collections.sort(limits, (limit, other) -> {
                try {
                    return naturalOrderComparator.compare(limit.getDomain(), other.getDomain());
                } catch (Exception e) {
                    return 0;
                }
            });
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The toast appears only when an action ran without error; the plain load from
            // onCreate never shows it.
            if (task != null) {
                DbUtils2.showToast(getApplicationContext(), getString(R.string.success_action));
            }

            progressBar.setVisibility(View.GONE);

            // The adapter is refilled from scratch, so entries removed from the database disappear
            // from the list too.
            adapter.clear();
            for (WebsiteLimit limit : limits) {
                adapter.add(limit);
            }
            limits.clear();

            // An empty result shows the no-records text in place of the list.
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            // The add button becomes visible again only here, after onPreExecute hid it, so the
            // user cannot start a new add while a load is running.
            fab.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Caches one row's views so getView can rebind them without looking them up again.
     */
    public static class ViewHolder {
        public MyTextView serial;
        public MyTextView domain;
        public MyTextView limit;
        public MyTextView downloadLink;
        public MyTextView refererLink;
        public LinearLayout moreLayout;
    }
}
