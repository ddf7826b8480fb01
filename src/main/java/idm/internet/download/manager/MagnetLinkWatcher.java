/*
 * Resets state derived from the previous link whenever the link field of the add-download dialog
 * is edited. It sets isMagnet from the text's scheme, and for magnet links it creates or reuses a
 * Torrent on the DownloadInfo and parses the link into it. It then clears fetched state, file
 * list, progress, labels and extra buttons, and puts the buttons back to connect/add. Credentials
 * are refilled from a saved server account when the host changed or a credential field is empty.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.FileNameView;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.ServerAccount;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MagnetLinkWatcher implements TextWatcher {
    private final MainActivity mainActivity;
    private final MaterialEditText linkField;
    private final DownloadInfo info;
    private final List fileList;
    private final TextView linkLabel;
    private final MaterialDialog dialog;
    private final View progressView;
    private final TextView sizeLabel;
    private final FileNameView fileNameView;
    /**
     * Passed in by the caller, so code holding the same AtomicBoolean sees whether the current
     * text is a magnet link.
     */
    private final AtomicBoolean isMagnet;
    private final AppCompatButton firstButton;
    private final AppCompatButton secondButton;
    private final MaterialEditText usernameField;
    private final MaterialEditText passwordField;
    private final CheckBox rememberCheckBox;
    /**
     * Passed as the second argument to setAutoStart on every reset.
     */
    private final boolean autoStart;

    public MagnetLinkWatcher(MainActivity mainActivity,
                      MaterialEditText linkField,
                      DownloadInfo info,
                      AtomicBoolean isMagnet,
                      boolean autoStart,
                      List fileList,
                      View progressView,
                      TextView linkLabel,
                      AppCompatButton firstButton,
                      AppCompatButton secondButton,
                      MaterialDialog dialog,
                      TextView sizeLabel,
                      FileNameView fileNameView,
                      MaterialEditText usernameField,
                      MaterialEditText passwordField,
                      CheckBox rememberCheckBox) {
        this.mainActivity = mainActivity;
        this.linkField = linkField;
        this.info = info;
        this.isMagnet = isMagnet;
        this.autoStart = autoStart;
        this.fileList = fileList;
        this.progressView = progressView;
        this.linkLabel = linkLabel;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.dialog = dialog;
        this.sizeLabel = sizeLabel;
        this.fileNameView = fileNameView;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.rememberCheckBox = rememberCheckBox;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits made while ۦۗ۠() is true leave the dialog and info untouched.
        if (linkField.ۦۗ۠()) {
            return;
        }
        try {
            // The torrent is dropped only when the raw text differs from the stored URL; identical
            // text keeps it. The comparison uses the untrimmed text, so an added trailing space
            // counts as a change. A failure here, such as a null URL, is swallowed and the torrent
            // is kept.
            if (!info.getUrl().equals(s.toString())) info.setTorrent(null);
        } catch (Throwable e) {
        }
        try {
            String text = s.toString().trim();
            Uri uri = Uri.parse(text);
            // The scheme test ignores case, so "MAGNET:?xt=..." counts. Text with no scheme, or an
            // http link, sets false.
            isMagnet.set(uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet"));
            if (isMagnet.get()) {
                // A Torrent with the default save path is created only when isTorrent() is false.
                // Otherwise the existing one is reused and only reparsed.
                if (!info.isTorrent()) {
                    Torrent torrent = new Torrent();
                    info.setTorrent(torrent);
                    torrent.setSavePath(DbUtils2.getSettings(mainActivity.getApplicationContext()).getDefaultSavePath());
                }
                // If parsing throws, the catch swallows it but isMagnet stays true for this text.
                DbUtils2.parseMagnetLink(text, info);
            }
        } catch (Exception e) {
        }
        // Runs for magnet and plain links alike. Anything found for the previous link (file list,
        // size, name, progress, extra buttons) is cleared, and the buttons go back to connect/add.
        // A magnet link's name is its own dn=.
        try {
            // The reset sits in its own try, so a failure in the magnet step above does not skip
            // it.
            info.setFetched(false);
            info.setSecureUri(false);
            info.setAudioUri("");
            info.setAutoStart(true, autoStart);

            fileList.clear();
            info.setM3u8KeyReq(false);
            MyAppCompatActivity.setVisibility(progressView, View.GONE);
            linkLabel.setText(mainActivity.getString(R.string.link) + ":");
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            dialog.setPositiveText(mainActivity.getString(R.string.connect)).setNegativeText(mainActivity.getString(R.string.add));
            sizeLabel.setText(mainActivity.getString(R.string.size_1) + ":");
            // A plain link clears the shown file name.
            fileNameView.setFileName(isMagnet.get() ? info.getFileName() : "");
            if (!DbUtils2.isSameHost(DbUtils2.extractHost(s.toString()), DbUtils2.extractHost(info.getUrl())) || usernameField.getText().length() == 0 || passwordField.getText().length() == 0) {
                ServerAccount account = DbUtils2.findServerAccount(s.toString());
                if (account != null) {
                    usernameField.setTextProgrammatically(account.getUsername());
                    passwordField.setTextProgrammatically(account.getPassword());
                    rememberCheckBox.setChecked(account.isSaved());
                } else {
                    // With no saved account the credentials are cleared and remember is unticked,
                    // so the old host's login is not carried over.
                    usernameField.setTextProgrammatically("");
                    passwordField.setTextProgrammatically("");
                    rememberCheckBox.setChecked(false);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
