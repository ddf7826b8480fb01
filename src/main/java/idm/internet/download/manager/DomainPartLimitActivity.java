/*
 * Manages per-domain limits on how many parts a download is split into, stored in the download
 * database, with add, edit, delete, delete-all, import and export from a toolbar menu, a floating
 * button and per-row popups. Each change runs through DomainLoadTask, which performs an optional
 * database action in the background, reloads every limit, sorts them by domain in natural order
 * and refills the adapter on the UI thread. Import and export first open FolderPicker with request
 * code 129 or 128, and onActivityResult reads the chosen path from the "result" extra. On destroy,
 * the limits-changed flag is set and DownloadService is restarted on a background executor.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import carbon.widget.CheckBox;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DomainPartLimit;
import app.download.DownloadDatabase;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.NaturalOrderComparator;
import app.download.Sentiment;
import app.download.StorageFile;
import app.download.Task;
import app.download.TaskExecutor;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DomainPartLimitActivity extends MyAppCompatActivity {

  public MaterialProgressBar progressBar;

  public FloatingActionButton fab;

  public ListView listView;

  public MyTextView emptyView;

  public PartLimitAdapter adapter;

  /**
   * Used as the Cancel callback of the edit dialog; the sentiment argument is ignored.
   */
  public static void dismissDialog(MaterialDialog dialog, Sentiment sentiment) {
    dialog.dismiss();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // A cancelled picker does nothing, and any exception thrown below is swallowed by the outer
    // catch.
    if (resultCode == Activity.RESULT_OK) {
      try {
        // A missing intent is treated like an empty path, so the user gets the invalid file or
        // path toast instead of a crash.
        String path = (intent == null) ? null : intent.getStringExtra("result");
        if (DbUtils2.isEmpty(path)) {
          // 129 is the import request, 128 the export request
          DbUtils2.showToast(getApplicationContext(),
              requestCode == 129 ? getString(R.string.invalid_file)
                  : getString(R.string.invalid_path));
          return;
        }
        String exportPath = path;
        switch (requestCode) {
          case 129:
            try {

              final String filePath = path;
              new DialogAsyncTask(this) {

                @Override
                public Void doInBackground() throws Exception {
                  SQLiteDatabase db = null;
                  BufferedReader br = null;
                  boolean isTransaction = false;
                  try {
                    StorageFile imp = new StorageFile(filePath);
                    if (!imp.exists()) {
                      throw new Exception(getString(R.string.file_does_not_exist));
                    }
                    br = new BufferedReader(new InputStreamReader(imp.openInputStream2()));
                    DownloadDatabase ddb = DownloadDatabase.getInstance(getApplicationContext());
                    db = ddb.getWritableDatabase();
                    // All imported rows go into one transaction; isTransaction makes sure
                    // endTransaction is called only once beginTransaction has run.
                    db.beginTransaction();
                    isTransaction = true;
                    String line;
                    boolean success = false;
                    // each line: domain,part limit,use for subdomain (1 or 0)
                    while ((line = br.readLine()) != null) {
                      try {
                        // The -1 limit keeps trailing empty fields, so "a.com,3," still gives
                        // three fields, and its empty third field stores 0 for the subdomain flag.
                        String[] splitted = line.split(",", -1);
                        if (splitted.length < 3) {
                          continue;
                        }
                        // A first field without a dot is not taken as a domain; for example
                        // "localhost,4,1" is skipped while "Example.COM,4,1" is stored as
                        // example.com with limit 4 and subdomain 1.
                        if (!splitted[0].contains(".")) {
                          continue;
                        }
                        try {
                          // The limit is parsed with 0 as the default, and only the exact text "1"
                          // sets the subdomain flag, so "yes" stores 0.
                          db.execSQL(
                              "insert into domain_part_limit(domain, part_limit, use_for_subdomain) values(?, ?, ?)",
                              new Object[]{splitted[0].toLowerCase(),
                                  DbUtils2.parseIntOrDefault(splitted[1], 0), splitted[2].equals("1") ? 1 : 0});
                        } catch (Throwable e) {
                        }
                        // success counts lines that passed the format checks, whether or not their
                        // insert succeeded.
                        success = true;
                      } catch (Throwable e) {
                      }
                    }
                    // The transaction is marked successful before the empty check, so the
                    // exception only reports that no line passed the checks.
                    db.setTransactionSuccessful();
                    if (!success) {
                      throw new Exception(getString(R.string.no_records_found));
                    }
                  } finally {
                    DbUtils2.closeQuietly(br);
                    if (isTransaction) {
                      db.endTransaction();
                    }
                  }
                  return null;
                }

                @Override
                public void onPostExecute(Void result) {
                  super.onPostExecute(result);
                  DbUtils2.showMessage(getApplicationContext(), getString(R.string.success_action));
                  // Reloads the list without any extra database action so imported rows show up.
                  new DomainLoadTask(null).execute();
                }

              }.execute();
              return;
            } catch (final Throwable e) {
              DbUtils2.showToast(getApplicationContext(), e.getMessage());
            }
            break;
          case 128:
            final String basePath = exportPath;
            new DialogAsyncTask(this) {

              // Set in doInBackground and read in onPostExecute to show the exported file name.
              public String fileName;

              @Override
              public Void doInBackground() throws IOException {
                OutputStream os = null;
                try {
                  // For a picked folder "/sdcard/Download" this gives
                  // "/sdcard/Download/1DM_Domain_part_limit_" plus the formatted current date plus
                  // ".txt".
                  fileName = basePath + "/1DM_Domain_part_limit_" + DbUtils2.dateFormat
                      .format(new Date()) + ".txt";
                  StorageFile storageFile = new StorageFile(fileName);
                  os = storageFile.openOutputStream();

                  DownloadDatabase database = DownloadDatabase.getInstance(
                      getApplicationContext());
                  Map<String, DomainPartLimit> limitMap = database.getDomainPartLimits();

                  // Rows are written as domain,limit,flag with 1 or 0, the same layout the import
                  // branch parses, so an exported file can be imported again.
                  byte[] comma = ",".getBytes();
                  byte[] endLine = "\n".getBytes();
                  for (DomainPartLimit limit : limitMap.values()) {
                    os.write(limit.getDomain().getBytes());
                    os.write(comma);
                    os.write(String.valueOf(limit.getPartLimit()).getBytes());
                    os.write(comma);
                    os.write((limit.isUseForSubdomain() ? "1" : "0").getBytes());
                    os.write(endLine);
                  }
                  os.flush();
                } finally {
                  DbUtils2.closeQuietly(os);
                }
                return null;
              }

              @Override
              public void onPostExecute(Void result) {
                super.onPostExecute(result);
                DbUtils2.showMessage(getApplicationContext(),
                    Html.fromHtml(getString(R.string.export_file_success, "<b>" + fileName + "</b>")));
              }

            }.execute();
            break;
        }
      } catch (Throwable e) {
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_domain_part_limit);
    progressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
    // The progress bar stays visible until the first DomainLoadTask finishes.
    progressBar.setVisibility(View.VISIBLE);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    listView = (ListView) findViewById(R.id.domain_list);
    emptyView = (MyTextView) findViewById(R.id.noRecord);
    emptyView.setTextColor(DbUtils2.getThemeTextColor(getApplicationContext()));
    fab = (FloatingActionButton) findViewById(R.id.fab);
    // The adapter starts empty and is filled by DomainLoadTask.onPostExecute.
    adapter = new PartLimitAdapter(new ArrayList<>());
    listView.setAdapter(adapter);
    toolbar.setTitle(getString(R.string.limit_number_of_part_for_domains));
    try {
      setSupportActionBar(toolbar);
    } catch (Exception e) {
    }
    toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
    toolbar.setNavigationOnClickListener(v -> {
      try {
        finish();
      } catch (Exception e) {
      }
    });
    // A null limit opens the edit dialog blank, which saves a new entry.
    fab.setOnClickListener(v -> showLimitDialog(null));
    new DomainLoadTask(null).execute();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Clearing first keeps a repeated call from adding the menu items twice.
    menu.clear();
    getMenuInflater().inflate(R.menu.menu_domain_part_limit, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The work runs off the UI thread; refreshDownloadService sets the changed flag before
    // restarting the service.
    TaskExecutor.getInstance().execute(this::refreshDownloadService);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_delete_all) {
      // Delete-all and export need at least one row; with none, control falls through to the
      // no-records message below.
      if (adapter.getCount() != 0) {
        new MaterialDialog.Builder(this)
            .negativeTextHidden(false)
            .content(getString(R.string.delete_all_limits))
            .positiveText(getString(R.string.action_yes))
            .negativeText(getString(R.string.action_no))
            .onPositive(this::confirmDeleteAll)
            .show();
        return true;
      }
    } else if (item.getItemId() == R.id.action_export) {
      if (adapter.getCount() != 0) {
        startActivityForResult(
            new Intent(this, FolderPicker.class).putExtra("type", 140),
            128);
        return true;
      }
    } else if (item.getItemId() == R.id.action_import) {
      // Import is allowed even when the list is empty.
      startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 114),
          129);
      return true;
    } else {
      // Any other menu item is consumed without action.
      return true;
    }
    DbUtils2.showMessage(getApplicationContext(), getString(R.string.no_records_found));
    return true;
  }

  public void showLimitDialog(DomainPartLimit limit) {
    View view = getLayoutInflater().inflate(R.layout.dialog_save_domain_part_limit, null);
    final MaterialEditText domain = (MaterialEditText) view.findViewById(R.id.domain);
    final MaterialEditText limitEdit = (MaterialEditText) view.findViewById(R.id.limit);
    final CheckBox use4Subdomain = (CheckBox) view.findViewById(R.id.use4Subdomain);
    limitEdit.setHint(DbUtils2.appendColon(getString(R.string.number_parts), ":"));
    // For an existing limit, the dialog is prefilled with its domain, part count and subdomain
    // flag, and saving keeps its id.
    if (limit != null) {
      if (!DbUtils2.isEmpty(limit.getDomain())) {
        domain.setText(limit.getDomain());
      }
      limitEdit.setText(String.valueOf(limit.getPartLimit()));
      use4Subdomain.setChecked(limit.isUseForSubdomain());
    }
    // The dialog cannot be cancelled by back or outside touch, so only Save or Cancel closes it.
    new MaterialDialog.Builder(this)
        .cancelable(false)
        .canceledOnTouchOutside(false)
        .title(getString(R.string.limit_number_of_part_for_domains))
        .customView(view, false)
        .positiveText(getString(R.string.action_save))
        .negativeText(getString(R.string.action_cancel))
        .onPositive(
            (dialog, which) -> saveLimit(domain, limitEdit, limit, use4Subdomain, dialog, which))
        .onNegative((dialog, which) -> dismissDialog(dialog, which))
        .show();
  }

  private void confirmDeleteAll(MaterialDialog x, Sentiment sentiment) {
    try {
      // The delete runs inside the load task, so the list reloads right after, and a success
      // message follows only if the delete did not throw.
      new DomainLoadTask(() -> deleteAllLimits()).execute();
    } catch (Exception e) {
      DbUtils2.showToast(getApplicationContext(), e.getMessage());
    }
  }

  public static void deleteAllLimits() {
    DownloadTaskManager.getInstance().getDatabase().clearDomainPartLimit();
  }

  private void saveLimit(MaterialEditText domain, MaterialEditText limitEdit, DomainPartLimit limit,
      CheckBox use4Subdomain, MaterialDialog dialog, Sentiment sentiment) {
    String host = domain.getText().toString().trim();
    String limitStr = limitEdit.getText().toString();
    MaterialDialog.Builder ma = null;
    // Two checks give the same error: an input that is empty after trimming, and one that
    // normalizeDomain turns into an empty value.
    if (host.length() == 0) {
      ma = new MaterialDialog.Builder(this)
          .title(getString(R.string.title_error) + "!")
          .content(getString(R.string.please_enter_valid_x, getString(R.string.title_domain)));
    }
    if (ma == null) {
      host = DbUtils2.normalizeDomain(host);
      if (DbUtils2.isEmpty(host)) {
        ma = new MaterialDialog.Builder(this)
            .title(getString(R.string.title_error) + "!")
            .content(getString(R.string.please_enter_valid_x, getString(R.string.title_domain)));
      }

    }
    // On a validation error, only the error dialog is shown; the edit dialog is not dismissed
    // here.
    if (ma != null) {
      ma.positiveText(getString(R.string.action_ok)).show();
      return;
    }
    dialog.dismiss();
    final String parseHost = host;
    // The limit text is passed unparsed and converted in saveDomainLimit during the background
    // run.
    new DomainLoadTask(() -> saveDomainLimit(limit, parseHost, limitStr, use4Subdomain)).execute();
  }

  public static void saveDomainLimit(DomainPartLimit limit, String parseHost, String limitStr, CheckBox use4Subdomain) {
    // Id 0 is passed for a new entry, while an edited entry passes its existing id; the limit text
    // is parsed with 0 as the default.
    long id = (limit != null) ? limit.getId() : 0L;
    DownloadTaskManager.getInstance().getDatabase().setDomainPartLimit(id, parseHost, DbUtils2.parseIntOrDefault(limitStr, 0), use4Subdomain.isChecked(), true);
  }

  private void refreshDownloadService() {
    DbUtils2.setDomainLimitsChanged(true);
    DownloadService.restart(getApplicationContext());
  }

  /**
   * Runs an optional database action, then reloads and sorts every limit; the same class drives
   * the initial load, import refresh, save, delete and delete-all.
   */
  public class DomainLoadTask extends BackgroundTask<Void> {

    /**
     * Filled in doInBackground and emptied again in onPostExecute once its items are copied into
     * the adapter.
     */
    public List<DomainPartLimit> limits = new ArrayList<>();

    public Task task;

    public DomainLoadTask(Task task) {
      this.task = task;
    }

    /**
     * If the comparator throws, the pair is treated as equal (0) rather than breaking the sort.
     */
    public static int compareLimits(NaturalOrderComparator orderComparator, DomainPartLimit l1, DomainPartLimit l2) {
      int result = 0;
      try {
        result = orderComparator.compare(l1.getDomain(), l2.getDomain());
      } catch (Exception e) {
      }
      return result;
    }

    @Override
    public Void doInBackground() {
      if (task != null) {
        try {
          task.run();
        } catch (Throwable e) {
          // Clearing task on failure keeps onPostExecute from showing a success message after the
          // error toast.
          task = null;
          DbUtils2.showToast(DomainPartLimitActivity.this, e.getMessage());
        }
      }
      // The reload happens even when the action failed, so the list always reflects the database.
      limits.addAll(DownloadTaskManager.getInstance().getDatabase().getDomainPartLimits().values());
      NaturalOrderComparator orderComparator = new NaturalOrderComparator();
      Collections.sort(limits, (l1, l2) -> compareLimits(orderComparator, l1, l2));
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      // The success message appears only when an action was given and did not throw; a plain
      // reload shows none.
      if (task != null) {
        DbUtils2.showMessage(getApplicationContext(), getString(R.string.success_action));
      }
      progressBar.setVisibility(View.GONE);
      adapter.clear();
      for (DomainPartLimit limit : limits) {
        adapter.add(limit);
      }
      limits.clear();
      // Exactly one of the empty view and the list is made visible, depending on whether any
      // limits were loaded.
      if (adapter.getCount() == 0) {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
      } else {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
      }
      adapter.notifyDataSetChanged();
      fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPreExecute() {
      // The floating button and list stay hidden while the task runs and come back in
      // onPostExecute.
      progressBar.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      fab.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
    }
  }

  /**
   * Caches a row's views in the row's tag so recycled rows skip findViewById.
   */
  public static class ViewHolder {

    public MyTextView serial, domain, limit, use4Subdomain;

    public LinearLayout moreLayout;
  }

  public class PartLimitAdapter extends ArrayAdapter<DomainPartLimit> {

    public PartLimitAdapter(List<DomainPartLimit> objects) {
      // Resource id 0 is passed because getView inflates its own row layout.
      super(DomainPartLimitActivity.this, 0, objects);
    }

    public static void removeLimit(DomainPartLimit limit) {
      // Rows are deleted by domain text, not by id.
      DownloadTaskManager.getInstance().getDatabase().deleteDomainPartLimit(limit.getDomain());
    }

    private void confirmDelete(DomainPartLimit limit, MaterialDialog x, Sentiment sentiment) {
      try {
        new DomainLoadTask(() -> removeLimit(limit)).execute();
      } catch (Exception e) {
        DbUtils2.showToast(getApplicationContext(), e.getMessage());
      }
    }

    /**
     * Update reopens the edit dialog prefilled with this limit; delete asks for confirmation
     * first. Every item is reported as handled.
     */
    private boolean handleMenuItem(DomainPartLimit limit, MenuItem item) {
      if (item.getItemId() == R.id.action_update) {
        showLimitDialog(limit);
      } else if (item.getItemId() == R.id.action_delete) {
        new MaterialDialog.Builder(DomainPartLimitActivity.this)
            .titleRes(R.string.confirm)
            .negativeTextHidden(false)
            .content(Html
                .fromHtml(getString(R.string.delete_limit_site, "\"<b>" + limit.getDomain() + "</b>\"")))
            .positiveText(getString(R.string.action_yes))
            .negativeText(getString(R.string.action_no))
            .onPositive((dialog, which) -> confirmDelete(limit, dialog, which))
            .show();
        return true;
      }
      return true;
    }

    private void showPopupMenu(DomainPartLimit limit, View view) {
      PopupMenu popupMenu = new PopupMenu(DomainPartLimitActivity.this, view);
      // The row menu reuses menu_password_row, whose items are expected to have the ids
      // action_update and action_delete.
      getMenuInflater().inflate(R.menu.menu_password_row, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(limit, item));
      popupMenu.show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final DomainPartLimit limit = getItem(position);
      ViewHolder viewHolder;
      // A null convertView means a new row must be inflated and its holder built; otherwise the
      // recycled row's holder is reused.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.domain_part_limit_row, null, false);
        viewHolder = new ViewHolder();
        viewHolder.serial = (MyTextView) convertView.findViewById(R.id.serial);
        viewHolder.domain = (MyTextView) convertView.findViewById(R.id.domain);
        viewHolder.limit = (MyTextView) convertView.findViewById(R.id.limit);
        viewHolder.use4Subdomain = (MyTextView) convertView.findViewById(R.id.use4Subdomain);
        viewHolder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      // The serial is the 1-based position, so the first row shows 1.
      viewHolder.serial.setText(String.valueOf(position + 1));
      viewHolder.domain.setText(limit.getDomain());
      viewHolder.limit.setText(Html
          .fromHtml(getString(R.string.number_parts) + " <b>" + limit.getPartLimit() + "</b>"));
      viewHolder.use4Subdomain.setText(Html.fromHtml(
          getString(R.string.use_subdomains_aswell) + ": <b>" + getString(limit.isUseForSubdomain() ? R.string.action_yes : R.string.action_no) + "</b>"));
      // The listener is rebound on every call because a recycled row may have shown a different
      // limit.
      viewHolder.moreLayout.setOnClickListener(v -> showPopupMenu(limit, v));
      return convertView;
    }
  }
}
