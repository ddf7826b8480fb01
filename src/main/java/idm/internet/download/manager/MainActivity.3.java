package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.ProxyUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.transition.Transition;

import app.download.BackgroundTask2;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import core.FetchTask;
import app.download.IconPopupMenu;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.StorageFile;
import app.download.TorrentResolveTask;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import toan.android.floatingactionmenu.FloatingActionButton;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener,MegaFolderDialog.FilesLoadedListener {

    public  FloatingActionButton addButton;

    public  DrawerLayout drawerLayout;

    public  ETextView titleView;

    public ExecutorService executor;


    @Inject
    public ProxyUtils proxyUtils;


    /**
     * A concurrent map, so entries can be added or removed while refreshDownloads iterates over
     * values().
     */
    public final ConcurrentHashMap<String,DownloadInfo> downloadInfos = new ConcurrentHashMap<>();

    public  DownloadPagerAdapter pagerAdapter;




    /**
     * Volatile, so a write from one thread is seen by the next read on another.
     */
    public volatile int sortOrder = R.id.date_desc;


    public MaterialEditText folderInput;
    public MaterialEditText dialogTextInput;

    public final AtomicBoolean folderPending = new AtomicBoolean(false);
    public final AtomicBoolean storagePending = new AtomicBoolean(false);



    private void openFolderPicker(MaterialEditText targetInput,DownloadInfo info,View anchor){
        // The typed path is used only when it is non-empty and exists on storage; otherwise the
        // path from info is used.
        Intent intent = !DbUtils2.isEmptyText(targetInput.getText()) && new StorageFile(targetInput.getText().toString()).exists()
                ? new Intent(this,FolderPicker.class).putExtra("type",140).putExtra("path",targetInput.getText().toString())
                : new Intent(this,FolderPicker.class).putExtra("type",140).putExtra("path", info.ۦۗۦ());
        startActivityForResult(intent,123);
    }

    private void onFolderSelected(DownloadInfo info,AdapterView<?> adapter, View view, int position, long id){
        info.ۦۧۡ(DbUtils2.getSettings(getApplicationContext()).getOptionAt(getApplicationContext(),position));
    }

    private void startDownloadFromInfo(DownloadInfo info,View anchor){
        DownloadDialogs.showDownloadDialog(MainActivity.this,
                false,
                info.ۦۛۡ(),
                info.ۦۙ۠(),
                info.ۦۗۥ(),
                info.ۦۛۘ(),
                null, info.ۦۖۖ(),
                false, true,
                null,info.ۦ۠ۡ(),
                info.ۦ۠ۦ()
        );
    }

    private void showSuggestionPopup(MaterialEditText targetInput,View anchor){
      // The popup appears only when the history has at least one entry. Any Throwable is caught,
      // so a failure simply shows no popup.
      try{
        List<String> folders = DownloadTaskManager.getInstance().getDatabase().getFolderHistory();
        if (folders != null && folders.size() > 0) {
            IconPopupMenu popupMenu = new IconPopupMenu(this, anchor, folders, ContextCompat.getDrawable(this, isDarkTheme() ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light), new MainActivity.ItemListener(MainActivity.this, targetInput));
            popupMenu.show();
        }
      } catch (Throwable e){

      }
    }

    private void onClearHistory(View v){
        DbUtils2.clearHistory(getApplicationContext());
    }

    private void applyTransition(Transition transition, View anchor){
        beginLayoutTransition(true,false,transition);
    }



    private void closeDrawer(){
        drawerLayout.closeDrawer(GravityCompat.START);
    }


    private void refreshDownloads() {
        try {
            // The sort order is saved before the downloads are written, so if saving it throws,
            // the downloads are not written either.
            DownloadHelper.saveSortOrder(getApplicationContext(), sortOrder);
            DownloadTaskManager.getInstance().getDatabase().updateDownloads(downloadInfos.values());
        } catch (Exception e){
            
        }
    }

    /**
     * Only one branch applies, in this order: regular folder, external storage, unified storage,
     * then the no-selection cases. Settings and preferences are always written in pairs so both
     * hold the same strict flag and folder.
     */
    private void handleFolderChoice(RadioButton regularFolderOption, RadioButton externalStorageOption, boolean darkTheme, boolean showPicker, RadioButton unifiedStorageOption, AtomicBoolean externalStoragePendingFlag, boolean darkTheme2, boolean showPicker2, MaterialDialog dialog, Sentiment sentiment){
        if (!regularFolderOption.isChecked()) {
            if (externalStorageOption.isChecked()) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
                DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);

                View tutorialView = this.getLayoutInflater().inflate(R.layout.sdcard_tutorial, null);
                ((MyTextView) tutorialView.findViewById(R.id.tut_1)).setText(getString(R.string.sdcard_tutorial_1, getString(R.string.my_app_name)));
                ((MyTextView) tutorialView.findViewById(R.id.tut_5)).setText(getString(R.string.sdcard_tutorial_5, getString(R.string.my_app_name)));

                // The tutorial dialog takes over and the method returns early. The original dialog
                // is handed to DismissHandler rather than dismissed here.
                new MaterialDialog.MaterialDialogBuilder(this).darkTheme(darkTheme).title(getString(R.string.write_access_required)).customView(tutorialView, false).positiveText(getString(R.string.action_ok)).negativeText(getString(R.string.action_cancel)).onPositive(this::openPermissionSettings).dismissListener(new DismissHandler(this, dialog)).show();
                return;
            }

            if (unifiedStorageOption.isChecked()) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
                DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
                // When storage is restricted and the primary folder does not exist yet, the
                // pending flag is set before access is requested. The choice is saved and the
                // dialog dismissed either way.
                if (DbUtils2.isStorageRestricted() && !new StorageFile(DbUtils2.getSettings(getApplicationContext()).getDownloadFolder()).exists()) {
                    externalStoragePendingFlag.set(true);
                    requestStorageAccess(darkTheme2);
                }
            } else if (showPicker2 || showPicker) {
                new MaterialDialog.MaterialDialogBuilder(this).title(getString(R.string.title_error) + "!").content(getString(R.string.err_select_download_location)).positiveText(getString(R.string.action_ok)).show();
                return;
            } else {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
                DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDefaultDownloadFolder());
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getDefaultDownloadFolder());
            }
        } else {
            // The picker result comes back through onActivityResult with request code 116.
            startActivityForResult(new Intent(this, FolderPicker.class).putExtra("path", DbUtils2.getSettings(getApplicationContext()).getFolderPickerPath()).putExtra("type", 116), 116);
        }
        dialog.dismiss();
    }

    /**
     * Runs only when darkTheme is false and no download folder is set. It falls back from primary
     * to secondary to the default folder, taking the first that is non-empty. The dialog is
     * dismissed in every case.
     */
    private void applyDownloadFolderChoice(boolean darkTheme,MaterialDialog dialog, Sentiment sentiment){
        if (!darkTheme && DbUtils2.isEmpty(DbUtils2.getSettings(getApplicationContext()).getDownloadFolder())) {
            DbUtils2.getSettings(getApplicationContext()).setDownloadFolderStrict(false);
            DbUtils2.getPreferences(getApplicationContext()).putBoolean("download_folder_strict", false);
            if (!DbUtils2.isEmpty(DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false))) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getSettings(getApplicationContext()).getPrimaryFolder(false));
            } else if (!DbUtils2.isEmpty(DbUtils2.getSettings(getApplicationContext()).getSecondaryFolder(false))) {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getSettings(getApplicationContext()).getSecondaryFolder(false));
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getSettings(getApplicationContext()).getSecondaryFolder(false));
            } else {
                DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDefaultDownloadFolder());
                DbUtils2.getPreferences(getApplicationContext()).putString("download_folder_new", DbUtils2.getDefaultDownloadFolder());
            }
        }
        dialog.dismiss();
    }

    public static void onDownloadComplete(String title,String fileName,String source,String link,long contentLength){

    }

    private void closeDrawerMenu(){
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public static void goBackInWebView(WebView webView, MaterialDialog dialog, Sentiment sentiment){
        // Does nothing when the WebView has no back history.
        if(webView.canGoBack())
            webView.goBack();
    }

    public static void dismissDialog(MaterialDialog dialog, Sentiment sentiment){
        dialog.dismiss();
    }

    public static void syncCheckBox(boolean isChecked,CheckBox checkBox,CompoundButton buttonView,boolean newValue){
        // This can only turn the checkbox on, never off: it fires only when isChecked is false and
        // newValue is true.
        if(!isChecked && newValue)
            checkBox.setChecked(true);
    }

    private void openPermissionSettings(MaterialDialog dialog, Sentiment sentiment){
        try {
            // If the intent cannot be started, the exception message is shown as a toast instead.
            startActivityForResult(DownloadHelper.getStorageAccessIntent(null), 126);
        } catch (Exception e) {
            DbUtils2.showToast(getApplicationContext(), e.getMessage());
        }
    }

    private void reloadDownloads(){
        new ReloadTask(false).execute();
    }

    public static boolean onChoiceSelected(MaterialDialog dialog, Integer[] index, CharSequence[] text){
        return false;
    }

    private void onDialogDismissed(DialogInterface dialog){
        // Drops the reference so the field no longer points at the dismissed dialog's input.
        folderInput = null;
    }

    private void onDialogShown(DialogInterface dialog){
        // The neutral button label is set only when the dialog is a MaterialDialog.
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).setNeutralText(getString(R.string.select_all).toUpperCase(), true);
        }
    }

    private void chooseFolderForDownload(DownloadInfo info,View anchor){
        startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 119).putExtra("extra_data", info.ۦۘۖ()), 124);
    }

    public static void dismissSilently(MaterialDialog dialog, Sentiment sentiment){
        dialog.dismiss();
    }

    private void pickFoldersFromOptions(Map verificationIndex,MaterialDialog dialog, Sentiment sentiment){
        // An empty or null selection shows an error and leaves the dialog open. Otherwise each
        // selected index is mapped through verificationIndex, and an index with no entry yields a
        // null element in paths.
        Integer[] selectedIndices = dialog.getSelectedIndices();
        if (selectedIndices != null && selectedIndices.length != 0) {
            dialog.dismiss();
            Integer[] paths = new Integer[selectedIndices.length];
            for (int i = 0; i < selectedIndices.length; i++) {
                paths[i] = (Integer) verificationIndex.get(selectedIndices[i]);
            }
            Intent intent = new Intent(this, FolderPicker.class).putExtra("type", 140).putExtra("extra_return_object", paths);
            startActivityForResult(intent, 128);
        } else {
            new MaterialDialog.MaterialDialogBuilder(this).title(getString(R.string.title_error)).content(getString(R.string.no_option_selected)).positiveText(getString(R.string.close)).show();
        }
    }

    /**
     * Clears the pending flag first, then cancels each task that is still set and nulls its
     * reference, so a second call cancels nothing twice. The partial file is deleted only when all
     * four checks pass, and any exception there is swallowed so the dialog is still dismissed.
     */
    public static void cancelDownloadTasks(AtomicBoolean pendingFlag, AtomicReference<BackgroundTask2> task1, AtomicReference<TorrentResolveTask> task2, AtomicReference<FetchTask> task3, DownloadInfo info, MaterialDialog dialog, Sentiment sentiment){
        pendingFlag.set(false);
        if (task1.get() != null) {
            task1.get().cancel();
            task1.set(null);
        }
        if (task2.get() != null) {
            task2.get().cancel();
            task2.set(null);
        }
        if (task3.get() != null) {
            task3.get().cancel();
            task3.set(null);
        }
        try {
            // Remove the partial file unless another download still uses it
            if (info.ۦۢۗ() && DbUtils2.shouldDeleteOnCancel() && !DbUtils2.isEmpty(info.ۦۚۘ().ۦۗۘ()) && !DownloadTaskManager.getInstance().getDatabase().isFileInUse(info.ۦۘۤ(), info.ۦۛ۟())) {
                new StorageFile(info.ۦۚۘ().ۦۗۘ()).delete();
            }
        } catch (Exception ignored) {
        }
        dialog.dismiss();
    }

}
