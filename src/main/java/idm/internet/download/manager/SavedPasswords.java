/*
 * Activity that lists saved website credentials and lets the user add, edit or delete one entry,
 * or clear them all. Every change is wrapped in a LoadPasswordsTask, which runs the database
 * change first and then reloads every credential sorted by domain into the shared adapter. While a
 * task runs, the progress bar replaces the list, the empty-state text and the add button. The
 * adapter and the dialogs start these tasks. When the activity is destroyed it marks passwords
 * dirty and starts a password sync through DownloadService.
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
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.NaturalOrderComparator;
import app.download.Sentiment;
import app.download.ServerAccount;
import app.download.Task;
import app.download.TaskExecutor;

import carbon.widget.CheckBox;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SavedPasswords extends MyAppCompatActivity {
    /**
     * The list, adapter, empty-state text, progress bar and add button are shared with
     * LoadPasswordsTask, which switches their visibility before and after each load.
     */
    public android.widget.ListView passwordList;
    public Toolbar toolbar;
    public PasswordAdapter adapter;
    public MyTextView noRecordView;
    public MaterialProgressBar progressBar;
    public FloatingActionButton fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_passwords);

        //get view
        progressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        // The spinner shows at once so the screen never flashes the empty state before the first
        // load finishes.
        progressBar.setVisibility(View.VISIBLE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        passwordList = (ListView) findViewById(R.id.password_list);
        noRecordView = (MyTextView) findViewById(R.id.noRecord);
        noRecordView.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
        TextView notesView = (TextView) findViewById(R.id.note_password_manger);
        notesView.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The adapter starts empty; rows only appear once LoadPasswordsTask's onPostExecute
        // refills it.
        adapter = new PasswordAdapter(new ArrayList<>());
        passwordList.setAdapter(adapter);

        toolbar.setTitle(getString(R.string.saved_passwords));
        // Any failure to install the toolbar as the action bar is ignored; the title, back icon
        // and back listener are still set on the toolbar itself.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SavedPasswords.this.finish();
                } catch (Exception ignored) {

                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null account makes the dialog start blank, so saving creates a new entry
                // rather than updating one.
                showPasswordDialog(null);
            }
        });

        // The first load passes no task, so it only reads credentials and shows no success toast.
        new LoadPasswordsTask(null).execute();
    }


    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class PasswordViewHolder {

        public MyTextView serialView;
        public MyTextView domainView;
        public MyTextView noteView;
        public MyTextView usernameView;
        public MyTextView passwordView;
        public LinearLayout moreLayout;

    }

    public class PasswordAdapter extends ArrayAdapter<ServerAccount> {

        public PasswordAdapter(List<ServerAccount> objects) {
            super(SavedPasswords.this, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PasswordViewHolder holder;
            ServerAccount account = getItem(position);
            // A row is inflated and its holder built only when the list has no view to recycle;
            // otherwise the holder is read back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.password_row, null, false);
                holder = new PasswordViewHolder();
                holder.serialView = (MyTextView) convertView.findViewById(R.id.serial);
                holder.domainView = (MyTextView) convertView.findViewById(R.id.domain);
                holder.usernameView = (MyTextView) convertView.findViewById(R.id.username);
                holder.passwordView = (MyTextView) convertView.findViewById(R.id.password);
                holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);
                holder.noteView = (MyTextView) convertView.findViewById(R.id.note);
                convertView.setTag(holder);
            } else {
                holder = (PasswordViewHolder) convertView.getTag();
            }


            // Serial numbers are 1-based, so the row at position 0 shows "1".
            holder.serialView.setText(String.valueOf(position + 1));
            holder.domainView.setText(account.getDomain());
            // Each line is a localized label followed by the value in bold, built as HTML and
            // rendered with Html.fromHtml.
            holder.usernameView.setText(Html.fromHtml(getString(R.string.hint_username) + ": <b>" + account.getUsername() + "</b>"));
            // The row shows getDisplayPassword(), while the edit dialog fills in getPassword().
            holder.passwordView.setText(Html.fromHtml(getString(R.string.hint_password) + ": <b>" + account.getDisplayPassword() + "</b>"));
            // The subdomain note appears only for accounts flagged use4Subdomain.
            holder.noteView.setVisibility(account.isUse4Subdomain() ? View.VISIBLE : View.GONE);
            // The listener is set again on every bind, so a recycled row acts on the account now
            // in that position.
            holder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(SavedPasswords.this, v);
                    getMenuInflater().inflate(R.menu.menu_password_row, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_update) {
                                showPasswordDialog(account);
                            } else if (item.getItemId() == R.id.action_delete) {

                                // The confirmation cannot be dismissed by tapping outside it, so
                                // the user must choose yes or no.
                                new MaterialDialog.MaterialDialogBuilder(SavedPasswords.this)
                                        .title(R.string.confirm)
                                        .cancelable(false)
                                        .content(Html.fromHtml(getString(R.string.delete_password_site, "\"<b>" + account.getDomain() + "</b>\"")))
                                        .positiveText(getString(R.string.action_yes))
                                        .negativeText(getString(R.string.action_no))
                                        .onPositive(new MaterialDialog.ButtonClickListener() {

                                            @Override
                                            public void onClick(final MaterialDialog dialog, Sentiment which) {
                                                try {
                                                    // The delete runs as the task's first step, then the
                                                    // list is reloaded, so the removed row disappears
                                                    // after the reload.
                                                    new LoadPasswordsTask(() -> deletePassword(account)).execute();
                                                } catch (Exception e) {
                                                    DbUtils2.showError(getApplicationContext(), e.getMessage());
                                                }
                                            }

                                            private void deletePassword(ServerAccount account) {
                                                // Credentials are deleted by domain, not by id.
                                                DownloadTaskManager.getInstance().getDatabase().deleteCredentials(account.getDomain());
                                            }
                                        }).show();
                            }
                            // Every menu item is reported as handled, including ids that match no
                            // branch.
                            return true;
                        }
                    });
                    popup.show();
                }
            });


            return convertView;

        }
    }

    // Runs the optional task, then reloads all saved passwords sorted by domain.
    public class LoadPasswordsTask extends BackgroundTask<Void> {
        /**
         * A buffer filled in doInBackground and emptied into the adapter in onPostExecute, so each
         * task instance carries one load.
         */
        public final List<ServerAccount> accounts = new ArrayList<>();
        /**
         * The optional change to run before reloading. It is set to null if it throws, which stops
         * the success toast.
         */
        public Task task;

        public LoadPasswordsTask(Task task) {
            this.task = task;
        }

        @Override
        public Void doInBackground() {
            //run task if assigned
            if (task != null) {
                try {
                    task.run();
                } catch (Throwable throwable) {
                    // Clearing the task means onPostExecute treats the action as failed. The
                    // reload below still runs, so the list shows the database as it now is.
                    task = null;
                    DbUtils2.showError(SavedPasswords.this, throwable.getMessage());
                }
            }
            // All stored credentials are reloaded after any change, not just the edited one.
            accounts.addAll(DownloadTaskManager.getInstance().getDatabase().getCredentialsByDomain().values());
            final NaturalOrderComparator comparator = new NaturalOrderComparator();
            // Domains are sorted in natural order, so "site2" comes before "site10". If a
            // comparison throws, that pair counts as equal and the sort continues.
            Collections.sort(accounts, (o1, o2) -> {
                try {
                    return comparator.compare(o1.getDomain(), o2.getDomain());
                } catch (Exception ignored) {
                    return 0;
                }
            });
            return null;
        }

        @Override
        public void onPreExecute() {
            // The list and the add button are hidden while loading, which stops new actions from
            // starting until this load finishes.
            progressBar.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            passwordList.setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute(Void result) {
            // The toast appears only when a task was given and did not fail; the first load and
            // failed actions show none.
            if (task != null) {
                DbUtils2.showToast(SavedPasswords.this.getApplicationContext(), SavedPasswords.this.getString(R.string.success_action));
            }

            progressBar.setVisibility(View.GONE);
            // The adapter is cleared before refilling so reloads replace rows rather than adding
            // duplicates.
            adapter.clear();
            for (ServerAccount account : accounts) {
                adapter.add(account);
            }
            accounts.clear();
            // An empty result shows the no-records text in place of the list.
            if (adapter.getCount() == 0) {
                noRecordView.setVisibility(View.VISIBLE);
                passwordList.setVisibility(View.GONE);
            } else {
                noRecordView.setVisibility(View.GONE);
                passwordList.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flags stored passwords as changed and asks DownloadService to sync them.
     */
    private void restartPasswordSync() {
        DbUtils2.markPasswordsDirty(true);
        DownloadService.startPasswordSync(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sync request is handed to TaskExecutor instead of being called directly from
        // onDestroy. It runs every time the activity is destroyed, whether or not anything
        // changed.
        TaskExecutor.getInstance().execute(() -> restartPasswordSync());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so inflating again does not duplicate its items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_passwords, menu);
        Integer pendingCount = DbUtils2.getSettings(getApplicationContext()).getPendingCount();
        if (pendingCount != null) {
            // The settings' pending count is shown on the delete-all item only when the count is
            // not null.
            DownloadHelper.setMenuItemCount(menu.findItem(R.id.action_delete_all), pendingCount);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_all) {
            // With nothing listed, delete-all shows a toast and skips the confirmation dialog.
            if (adapter.getCount() == 0) {
                DbUtils2.showToast(getApplicationContext(), getString(R.string.no_records_found));
            } else {
                new MaterialDialog.MaterialDialogBuilder(this)
                        .cancelable(false)
                        .content(getString(R.string.delete_all_passwords))
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive(new MaterialDialog.ButtonClickListener() {


                            private static void clearAllPasswords() {
                                // Removes every stored credential in one database call.
                                DownloadTaskManager.getInstance().getDatabase().clearCredentials();
                            }

                            @Override
                            public void onClick(final MaterialDialog dialog, Sentiment which) {
                                try {
                                    // Clearing runs inside LoadPasswordsTask, so the list reloads
                                    // as empty and the no-records text appears.
                                    new LoadPasswordsTask(() -> clearAllPasswords()).execute();
                                } catch (Exception e) {
                                    DbUtils2.showError(getApplicationContext(), e.getMessage());
                                }

                            }
                        }).show();
            }

        }

        return true;
    }

    /**
     * One dialog handles both add and edit: a null account adds, a non-null account pre-fills the
     * fields and saves under its id.
     */
    public void showPasswordDialog(final ServerAccount account) {
        View view = getLayoutInflater().inflate(R.layout.dialog_save_password, null);

        final MaterialEditText websiteView = (MaterialEditText) view.findViewById(R.id.website);
        final MaterialEditText usernameView = (MaterialEditText) view.findViewById(R.id.username);
        final MaterialEditText passwordView = (MaterialEditText) view.findViewById(R.id.password);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.use4Subdomain);

        // Only non-empty stored fields are copied in, so blank values leave the input hints
        // visible.
        if (account != null) {
            if (!DbUtils2.isEmpty(account.getDomain())) {
                websiteView.setText(account.getDomain());
            }
            if (!DbUtils2.isEmpty(account.getUsername())) {
                usernameView.setText(account.getUsername());
            }
            if (!DbUtils2.isEmpty(account.getPassword())) {
                passwordView.setText(account.getPassword());
            }
            checkBox.setChecked(account.isUse4Subdomain());


        }

        // Auto-dismiss is off, so the dialog stays open on validation errors. It closes only after
        // a valid save or on cancel.
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(SavedPasswords.this)
                .canceledOnTouchOutside(false)
                .autoDismiss(false)
                .title(getString(R.string.save_password))
                .customView(view, false)
                .positiveText(getString(R.string.action_save))
                .negativeText(getString(R.string.action_cancel))
                .onPositive(new MaterialDialog.ButtonClickListener() {

                    private static void savePassword(ServerAccount account, String domain, String username, String password, boolean use4Subdomain) {
                        // An id of 0 is passed for a new entry; an edit passes the existing
                        // account's id.
                        DownloadTaskManager.getInstance().getDatabase().saveCredentials(
                                account != null ? account.getId() : 0L,
                                domain,
                                username,
                                password,
                                use4Subdomain, true, true
                        );
                    }


                    @Override
                    public void onClick(final MaterialDialog dialog, Sentiment which) {
                        // Inputs are trimmed, so a field holding only spaces counts as empty.
                        final String website = websiteView.getText().toString().trim();
                        final String username = usernameView.getText().toString().trim();
                        final String password = passwordView.getText().toString().trim();
                        final boolean use4Subdomain = checkBox.isChecked();
                        // A website is required, plus at least a username or a password. For
                        // example, "example.com" with an empty username and password "x" passes,
                        // but "example.com" with both empty fails.
                        if (website.length() > 0 && (username.length() > 0 || password.length() > 0)) {
                            // The website text is reduced to a domain. If that gives nothing, an
                            // invalid-URL error is shown and the entry dialog stays open for
                            // correction.
                            String domain = DbUtils2.getDomain(website);
                            if (!DbUtils2.isEmpty(domain)) {
                                // The dialog is dismissed before the task starts; the values were
                                // captured above, so the save does not read the closed views.
                                dialog.dismiss();
                                new LoadPasswordsTask(() -> savePassword(account, domain, username, password, use4Subdomain)).execute();
                            } else {
                                new MaterialDialog.MaterialDialogBuilder(SavedPasswords.this)
                                        .title(SavedPasswords.this.getString(R.string.title_error) + "!")
                                        .content(getString(R.string.invalid_url))
                                        .positiveText(getString(R.string.action_ok))
                                        .show();
                            }
                        } else {
                            // A second dialog reports the missing fields on top of the entry
                            // dialog, which stays open.
                            new MaterialDialog.MaterialDialogBuilder(SavedPasswords.this)
                                    .title(SavedPasswords.this.getString(R.string.title_error) + "!")
                                    .content(getString(R.string.err_fill_all_fields))
                                    .positiveText(getString(R.string.action_ok))
                                    .show();
                        }
                    }
                })
                .onNegative((d2, which2) -> {
                    // With auto-dismiss off, the cancel button has to close the dialog itself.
                    dismissDialog(d2, which2);
                });
        builder.show();
    }

    /**
     * Closes the given dialog; the button sentiment is ignored.
     */
    public static void dismissDialog(MaterialDialog d2, Sentiment which2) {
        d2.dismiss();
    }
}
