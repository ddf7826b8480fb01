/*
 * Lets the user list, add, edit, sort, import, export and reset domain-to-app mapping records,
 * filling in the hooks of the generic CRUD activity base class. Adding and editing share one
 * dialog, which checks the input, saves the record on a background task, then adds or replaces it
 * in the shown list. The sort choice is kept in settings and translated between menu item ids,
 * sort ids and SQL order clauses. Imported records are merged into a map keyed by domain, then
 * written to the database in one call.
 */
package acr.browser.lightning.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.UrlAppMappingRecord;
import app.download.BackgroundTask3;

import idm.clone.internet.download.manager.pro.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UrlToAppMappingActivity extends ObjectCrudActivity<UrlAppMappingRecord> {

    /**
     * Sort ids used by getDatabaseTableSortBy, getSortIdFromMenuId and setMenuIdFromSortId; each
     * of these treats an unrecognised value as domain ascending.
     */
    protected static final int SORT_DOMAIN_NAME_ASC = 1;
    protected static final int SORT_DOMAIN_NAME_DESC = 2;
    protected static final int SORT_MAPPING_ASC = 3;
    protected static final int SORT_MAPPING_DESC = 4;

    /**
     * When adding, position is -1 and the record is null. When editing, the given record object is
     * changed in place and replaces the list entry at position.
     */
    private void openMappingDialog(final int position, final UrlAppMappingRecord domainToAppMappingRecord) {
        View root = getLayoutInflater().inflate(R.layout.dialog_open_in_app_mapping, null);

        MaterialEditText editTextDomain = root.findViewById(R.id.domain);
        EditText editTextMapping = root.findViewById(R.id.mapping);

        // Only an edit pre-fills the fields; an add starts with empty inputs.
        if (domainToAppMappingRecord != null) {
            editTextDomain.setText(domainToAppMappingRecord.getDomain());
            editTextMapping.setText(domainToAppMappingRecord.getMapping());
        }

        UrlToAppMappingActivity activity = this;
        // autoDismiss(false) keeps the dialog open after a failed check, so the field errors stay
        // visible. Cancel and success each close it explicitly.
        new MaterialDialog.MaterialDialogBuilder(this)
                .cancelable(false)
                .title(R.string.domain_to_app_mapping)
                .autoDismiss(false)
                .customView(root, true)
                .positiveText(domainToAppMappingRecord == null ? R.string.add : R.string.update)
                .negativeText(R.string.action_cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss())
                .onPositive((dialog12, which) -> {
                    // The domain is cleaned before it is checked, so input that cleans down to an
                    // empty string is reported as a missing domain.
                    String domain = DbUtils2.cleanDomain(getTrimmedText(editTextDomain));
                    String validStatus = getTrimmedText(editTextMapping);
                    if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(validStatus)) {
                        // "intent" is rejected in any letter case and flagged as an invalid
                        // schema; getImportRecordFromData applies the same rule.
                        if ("intent".equalsIgnoreCase(domain)) {
                            editTextDomain.setError(getString(R.string.enter_valid_x, getString(R.string.schema)));
                            return;
                        }
                        new BackgroundTask3<UrlAppMappingRecord>(dialog12, false) {
                            @Override
                            public UrlAppMappingRecord doInBackground() throws Exception {
                                // When editing, the same object is reused so its id carries
                                // through the save. The already-exists message goes to the
                                // database call for the duplicate case.
                                UrlAppMappingRecord domainToAppMappingRecord1 = domainToAppMappingRecord;
                                if (domainToAppMappingRecord1 == null) {
                                    domainToAppMappingRecord1 = new UrlAppMappingRecord();
                                }
                                domainToAppMappingRecord1.setDomain(domain);
                                domainToAppMappingRecord1.setMapping(validStatus);
                                DownloadDatabase.getInstance(activity.getApplicationContext()).addRecordIfAbsent(domainToAppMappingRecord1, activity.getString(R.string.record_already_exists));
                                return domainToAppMappingRecord1;
                            }

                            @Override
                            public void onSuccess2(UrlAppMappingRecord result) {
                                // The choice between add and update depends on the original
                                // argument, not on the result, since the result is never null
                                // here.
                                if (domainToAppMappingRecord == null) {
                                    addRecord(result);
                                } else {
                                    updateRecord(position, result);
                                }

                                DbUtils2.showToast(activity.getApplicationContext(), activity.getString(domainToAppMappingRecord == null ? R.string.record_added : R.string.record_updated));
                                dialog12.dismiss();
                            }
                        }.execute();
                    } else {
                        // The two fields are checked separately, so both can show an error at the
                        // same time.
                        if (TextUtils.isEmpty(domain)) {
                            editTextDomain.setError(getString(R.string.enter_x, getString(R.string.title_domain)));
                        }
                        if (TextUtils.isEmpty(validStatus)) {
                            editTextMapping.setError(getString(R.string.enter_x, getString(R.string.app_mapping)));
                        }
                    }
                })
                .show();
    }

    @Override
    public CharSequence getActivityTitle(Context context) {
        return context.getString(R.string.domain_to_app_mapping);
    }

    @Override
    public String getDatabaseTableName() {
        return "url_app_mapping_details";
    }

    @Override
    public String getDatabaseTableSortBy(int sortId) {
        // Returns an ORDER BY fragment, e.g. sort id 2 gives "domain desc", and 1 or any unknown
        // id gives "domain".
        switch (sortId) {
            case SORT_DOMAIN_NAME_DESC:
                return "domain desc";
            case SORT_MAPPING_ASC:
                return "mapping";
            case SORT_MAPPING_DESC:
                return "mapping desc";
            default:
                return "domain";
        }
    }

    @Override
    public String getExportDataForRecord(UrlAppMappingRecord record) {
        // One line per record, written as domain, a space, then mapping; getImportRecordFromData
        // reads the same format back.
        return record.getDomain() + " " + record.getMapping();
    }

    @Override
    public UrlAppMappingRecord getImportRecordFromData(String line) {
        UrlAppMappingRecord domainToAppMappingRecord = null;
        try {
            // Splits on runs of whitespace, e.g. "  a.com   pkg.one extra" gives [a.com, pkg.one,
            // extra], and the third token is dropped. A mapping therefore cannot contain spaces. A
            // short line, an empty field, "intent" or any exception all give null.
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2) {
                String keyword = DbUtils2.cleanDomain(parts[0].trim());
                String mapping = parts[1].trim();
                if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(mapping) && !"intent".equalsIgnoreCase(keyword)) {
                    domainToAppMappingRecord = new UrlAppMappingRecord(0L, keyword, mapping);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return domainToAppMappingRecord;
    }

    @Override
    public int getMenuXml() {
        return R.menu.menu_url_to_app_mapping;
    }

    @SuppressLint("Range")
    @Override
    public UrlAppMappingRecord getNextRecord(Cursor cursor) {
        // Columns are looked up by name; the Range lint warning about getColumnIndex returning -1
        // is suppressed above.
        return new UrlAppMappingRecord(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("domain")),
                cursor.getString(cursor.getColumnIndex("mapping"))
        );
    }

    @Override
    public String getResetAssetFile() {
        // Asset that holds the default mappings for the reset action, in the import line format.
        return "domain_app_mapping.txt";
    }

    @Override
    public int getSortId() {
        return DbUtils2.getSettings(this).getSortId();
    }

    @Override
    public int getSortIdFromMenuId(int menuItemId) {
        // Any other menu id falls back to domain ascending, matching the default in
        // getDatabaseTableSortBy.
        switch (menuItemId) {
            case R.id.mapping_asc:
                return SORT_MAPPING_ASC;
            case R.id.mapping_desc:
                return SORT_MAPPING_DESC;

            case R.id.domain_name_asc:
                return SORT_DOMAIN_NAME_ASC;
            case R.id.domain_name_desc:
                return SORT_DOMAIN_NAME_DESC;
        }
        return SORT_DOMAIN_NAME_ASC;
    }

    @Override
    public boolean isExportSupported() {
        return true;
    }

    @Override
    public boolean isHelpSupported() {
        return true;
    }

    @Override
    public boolean isImportSupported() {
        return true;
    }

    @Override
    public boolean isResetSupported() {
        return true;
    }

    @Override
    public boolean isSortSupported() {
        return true;
    }

    @Override
    public void onAddRecordAction() {
        openMappingDialog(-1, null);
    }

    @Override
    public void onEditRecordAction(int position, UrlAppMappingRecord record) {
        openMappingDialog(position, record);
    }

    @Override
    public void saveRecords(List<UrlAppMappingRecord> records, boolean replaceExisting) {
        // Keyed by domain, in insertion order. With replaceExisting, the map is first filled with
        // every database record, and incoming records are added only for domains not yet present.
        // For example, with a.com→x in the database and incoming a.com→y and b.com→z, the map is
        // {a.com:x, b.com:z}. Among incoming records, the first one for each domain wins.
        Map<String, String> map = new LinkedHashMap<>();
        if (replaceExisting) {
            List<UrlAppMappingRecord> list = getAllRecordsFromDatabase();
            for (UrlAppMappingRecord record : list) {
                map.put(record.getDomain(), record.getMapping());
            }
            list.clear();
        }
        for (UrlAppMappingRecord record : records) {
            if (!map.containsKey(record.getDomain())) {
                map.put(record.getDomain(), record.getMapping());
            }
        }
        // All merged entries are handed to the database in a single addMappings call.
        DownloadDatabase.getInstance(getApplicationContext()).addMappings(map);
        map.clear();
    }

    @Override
    public void saveSortId(int sortId) {
        DbUtils2.getSettings(this).putSortId(sortId, true);
    }

    @Override
    public void setMenuIdFromSortId(Menu menu, int sortId) {
        // Domain ascending is checked unless the sort id matches one of the other three cases.
        int id = R.id.domain_name_asc;
        switch (sortId) {
            case SORT_DOMAIN_NAME_DESC:
                id = R.id.domain_name_desc;
                break;
            case SORT_MAPPING_ASC:
                id = R.id.mapping_asc;
                break;
            case SORT_MAPPING_DESC:
                id = R.id.mapping_desc;
                break;
        }
        menu.findItem(id).setChecked(true);
    }

    @Override
    public void showHelp() {
        // The help text lists examples of the mapping format: a domain, wildcard host or bare
        // name, then a package or package/activity. A comma separates several apps.
        new MaterialDialog.MaterialDialogBuilder(this)
                .title(R.string.information)
                .autoDismiss(false)
                .content(TextUtils.concat(
                        getBoldStringNewLineSupport(R.string.help_website_domain_to_app_mapping_new, new int[]{R.string.title_domain, R.string.app_mapping}),
                        "\n● play.google.com com.android.vending/com.google.android.finsky.activities.MainActivity" +
                                "\n● *.youtube.com com.google.android.youtube,com.google.android.apps.youtube.music" +
                                "\n● reddit com.reddit.frontpage"
                ))
                .positiveText(getString(R.string.action_ok))
                .onPositive((dialog, which) -> dialog.dismiss())
                .show();
    }

}
