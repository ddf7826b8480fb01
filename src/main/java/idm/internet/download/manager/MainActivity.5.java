package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.FileNameView;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import app.download.DialogAction;
import app.download.DbUtils2;
import app.download.DialogUtils;
import app.download.MaterialDialog;
import app.download.StorageFile;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends MyAppCompatActivity implements NavigationDrawer.NavigationListener, FilesLoader.FilesLoadedListener {
    /**
     * The map is keyed by the value DialogState.getDownloadKey returns. ConcurrentHashMap accepts
     * neither null keys nor null values.
     */
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    /**
     * While this is true, updateCategory and onCategorySelected do not rebuild or rewrite the URL
     * field.
     */
    public final AtomicBoolean updating = new AtomicBoolean(false);

    public DialogState dialogState;

    private void fetchInfo(boolean force, MaterialDialog torrentDialog, DialogAction which) {
        new FetchTask(false, false).setForce(force).execute();
    }

    // ============================================================
    // Reload / refresh
    // ============================================================
    private void reloadDownloads(boolean force) {
        reloadList(force);
    }

    // ============================================================
    // Dialog button + form binding
    // ============================================================
    private void bindDialogButtons(
            AppCompatButton applyButton,
            @NonNull DownloadInfo intentInfo,
            @NonNull TextView tryDownloadButton,
            @NonNull AppCompatButton infoButton,
            @NonNull View openFileOrLinkButton,
            @NonNull MaterialEditText urlEditText,
            @Nullable View dialogView,
            @NonNull MaterialDialog downloadDialog,
            @NonNull DialogInterface dialogInterface
    ) {
        applyButton.setOnClickListener((view) -> onApplyClick(dialogInterface, intentInfo, tryDownloadButton, view));

        infoButton.setOnClickListener((view) -> onDetailsClick(intentInfo, view));

        openFileOrLinkButton.setOnClickListener((view) -> openFromText(urlEditText, dialogInterface, view));

        // Any failure here, including a null dialogView, is swallowed, and the dialog is then not
        // shown.
        try {
            // Showing is posted with a 10 ms delay on dialogView rather than done immediately.
            dialogView.postDelayed(() -> {
                showDialog(downloadDialog);
            }, 10);
        } catch (Throwable e) {
        }
    }

    private void saveDownload(
            TextView applyButton,
            @NonNull DownloadInfo intentInfo,
            @NonNull MaterialEditText urlEditText,
            @NonNull MaterialBetterSpinner categorySpinner,
            @NonNull MaterialEditText displayNameEditText,
            @NonNull FileNameView fileNameTextView,
            @NonNull CheckBox resumableCheckBox,
            @NonNull CheckBox wifiOnlyCheckBox,
            @NonNull CheckBox runInBackgroundCheckBox,
            @NonNull CheckBox overwriteCheckBox,
            @NonNull CheckBox silentCheckBox,
            SeekBar numberOfConnectionsSeekBar,
            SeekBar number_of_threads_seekbar,
            @NonNull MaterialEditText cookies_edit_text,
            @NonNull MaterialEditText headers_edit_text,
            @NonNull MaterialDialog downloadDialog,
            View positiveButton
    ) {
        // If anything in this block throws, the exception is swallowed and execution continues to
        // the error dialog step, so the dialog stays open.
        try {
            final String tag = (applyButton.getTag() != null) ? String.valueOf(applyButton.getTag()) : "";
            // Only a button tagged "-9999" copies the form into intentInfo and launches the
            // download screen. A tag of 119 only refreshes the list. Any other tag, or no tag
            // (read as ""), goes on to the error dialog step.
            if (tag.equals("-9999")) {
                intentInfo.setUrl(DbUtils2.getTextValue(urlEditText));
                // If the spinner tag cannot be read as a category, 7 is used, which updateCategory
                // shows as "other".
                intentInfo.setCategory(DbUtils2.getTagInt(categorySpinner.getTag(), 7));
                intentInfo.setNote(displayNameEditText.getText().toString().trim());
                intentInfo.setFileName(DbUtils2.getSettingsName(fileNameTextView.getFileNameWithExtension()));
                intentInfo.setResumable(resumableCheckBox.isChecked());
                intentInfo.setWifiOnly(wifiOnlyCheckBox.isChecked());
                intentInfo.setRunInBackground(runInBackgroundCheckBox.isChecked());
                intentInfo.setOverwrite(overwriteCheckBox.ۦۖۢ());
                intentInfo.setSilent(silentCheckBox.isChecked());
                // SeekBar progress starts at 0, so one is added. Progress 0 gives 1 connection,
                // and the count never goes below 1.
                intentInfo.setConnections(numberOfConnectionsSeekBar.getProgress() + 1, true);
                // The thread count is not the raw progress value. It goes through progressToCount
                // first.
                int threads = DbUtils2.progressToCount(number_of_threads_seekbar.getProgress(), false);
                intentInfo.setThreadCount(threads);

                String headers = cookies_edit_text.getText().toString().trim();
                String cookies = headers_edit_text.getText().toString().trim();
                intentInfo.setHeaders(headers, cookies);
                //noinspection deprecation
                startActivityForResult(
                        new Intent(getApplicationContext(), DownloadHelper.getTargetActivity(getApplicationContext(), false))
                                .putExtra("reordered", true)
                                .putExtra("extra_called_from_within_app", true)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .putExtra("extra_download_info_list", new ArrayList<>(Collections.singletonList(intentInfo.toIntentInfo(true)))),
                        120
                );
                // The dialog is dismissed only after the launch call returns. If the launch
                // throws, the dialog remains open.
                downloadDialog.dismiss();
                return;
            }
            if (tag.equals(String.valueOf(119))) {
                refreshList(true, false);
                return;
            }
        } catch (Exception ignore) {
        }
        // The message is null when the button has no text.
        String message = (applyButton.getText() != null) ? applyButton.getText().toString() : null;
        if (!DbUtils2.hasText(message)) {
            // The localized "Error: " prefix is stripped from the content so it does not repeat
            // the dialog title.
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.title_error) + "!")
                    .content(message.startsWith(getString(R.string.title_error) + ": ") ? message.substring((getString(R.string.title_error) + ": ").length()) : message)
                    .positiveText(getString(R.string.action_ok))
                    .show();
        }
    }

    // ============================================================
    // Dialog show and actions
    // ============================================================
    public static void showDialog(MaterialDialog downloadDialog) {
        DialogUtils.show(downloadDialog);
    }

    private void openFromText(@NonNull MaterialEditText editText, @NonNull DialogInterface dialogInterface, View positiveButton) {
        //noinspection deprecation
        startActivityForResult(
                new Intent(getApplicationContext(), DownloadHelper.getTargetActivity(getApplicationContext(), false))
                        .setData(Uri.parse(editText.getText().toString().trim()))
                        .putExtra("reordered", true)
                        .putExtra("extra_called_from_within_app", true)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                120
        );
        // dismiss is reached only if startActivityForResult returns without throwing.
        dialogInterface.dismiss();
    }

    private void updateCategory(@NonNull DownloadInfo intentInfo, @NonNull MaterialBetterSpinner categorySpinner, @NonNull StringBuilder name,
                                @NonNull StringBuilder lastName, @NonNull MaterialEditText urlEditText, String suffix) {
        try {
            // The category is recomputed unless it is locked. When torrents are unsupported, even
            // a locked category is recomputed.
            if (!intentInfo.isCategoryLocked() || !DbUtils2.isTorrentSupported()) {
                int category = DbUtils2.getCategoryId(suffix, intentInfo.getFolder());
                categorySpinner.setTag(category);
                // The URL is rebuilt only when no update is running and name still equals
                // lastName. This keeps text the user has typed.
                if (!updating.get() && name.toString().equals(lastName.toString())) {
                    intentInfo.setUrl(DbUtils2.buildFileName(getApplicationContext(), lastName.toString(), category, intentInfo.getSuffix()));
                    // The field is written only when the text differs, so identical text is not
                    // set again.
                    if (!DbUtils2.isSameText(intentInfo.getUrl(), urlEditText.getText())) {
                        urlEditText.setTextProgrammatically(intentInfo.getUrl());
                    }
                }
                String type;
                // Unknown ids fall through to the default case and show "other". Id 8 shows
                // "torrent" only when torrents are supported, otherwise "other".
                switch (category) {
                    default:
                    case 7:
                        type = getString(R.string.other);
                        break;
                    case 8:
                        if (DbUtils2.isTorrentSupported()) {
                            type = getString(R.string.torrent);
                            break;
                        }
                        type = getString(R.string.other);
                        break;
                    case 2:
                        type = getString(R.string.document);
                        break;
                    case 4:
                        type = getString(R.string.video);
                        break;
                    case 9:
                        type = getString(R.string.subtitle);
                        break;
                    case 3:
                        type = getString(R.string.music);
                        break;
                    case 5:
                        type = getString(R.string.photo);
                        break;
                    case 6:
                        type = getString(R.string.program);
                        break;
                    case 1:
                        type = getString(R.string.compressed);
                        break;
                }
                // If anything above throws, the spinner keeps its previous tag or text.
                categorySpinner.setText(type);
            }
        } catch (Exception ignore) {
        }
    }

    private void copyLink(@NonNull MaterialEditText urlEditText, View positiveButton) {
        String link = DbUtils2.getTextValue(urlEditText);
        // An empty link does nothing, and no toast is shown.
        if (!TextUtils.isEmpty(link)) {
            if (DbUtils2.copyText(getApplicationContext(), link))
                DbUtils2.showToast(getApplicationContext(), getString(R.string.download_link_copied));
            else
                DbUtils2.showErrorToast(getApplicationContext(), getString(R.string.download_link_not_copied));
        }
    }

    private void onCategorySelected(Integer[] ics, @NonNull MaterialBetterSpinner categorySpinner, @NonNull StringBuilder name, @NonNull StringBuilder last_name, @NonNull DownloadInfo intentInfo, @NonNull MaterialEditText urlEditText, AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes ics directly, so ics must be in the same order as the spinner's items.
        int category = ics[position];
        categorySpinner.setTag(category);
        // The same rule as in updateCategory applies: rebuild only when not updating and the name
        // is unchanged.
        if (!updating.get() && name.toString().equals(last_name.toString())) {
            intentInfo.setUrl(DbUtils2.buildFileName(getApplicationContext(), last_name.toString(), category, intentInfo.getSuffix()));
            if (!DbUtils2.isSameText(intentInfo.getUrl(), urlEditText.getText())) {
                urlEditText.setTextProgrammatically(intentInfo.getUrl());
            }
        }
    }

    private void onDetailsClick(@NonNull DownloadInfo intentInfo, View view) {
        DownloadDialogs.showInfo(
                getActivity(),
                intentInfo,
                null,
                null
        );
    }

    private void onOpenClick(@NonNull MaterialEditText urlEditText, View view) {
        String link = DbUtils2.getTextValue(urlEditText);
        if (!TextUtils.isEmpty(link)) DbUtils2.openLink(this, link, null);
    }

    private void onApplyClick(@NonNull DialogInterface dialogInterface, @NonNull DownloadInfo intentInfo, @NonNull TextView applyButton, View v) {
        DownloadDialogs.applyChanges(this, dialogInterface, intentInfo, applyButton);
    }

    @Override
    public boolean isBackButtonLongPressRequired() {
        return DbUtils2.getSettings(getApplicationContext()).isBackButtonLongPress();
    }


    @Override
    public boolean isMenuMultiLine() {
        return true;
    }

    private void refreshDialog() {
        try {
            // The field is read once into a local, so the null check and the use see the same
            // object.
            DialogState state = dialogState;
            if (state != null) {
                // If the key has no entry, get returns null and update receives null.
                state.update(this, downloadInfos.get(state.getDownloadKey()));
            }
        } catch (Throwable e) {
        }
    }

    private void openDownloadFile(@NonNull String filePath, boolean openSelect, MaterialDialog dialog, DialogAction which) {
        try {
            // Request code 151 marks the open-with-select case and 150 a plain open, so the result
            // handler can tell them apart.
            startActivityForResult(DownloadHelper.createIntent(new StorageFile(filePath)), openSelect ? 151 : 150);

        } catch (Exception e) {
            // Any failure to build or start the intent is reported as a toast and is not rethrown.
            DbUtils2.showErrorToast(getApplicationContext(), e.getMessage());
        }
    }

    public static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }
}
