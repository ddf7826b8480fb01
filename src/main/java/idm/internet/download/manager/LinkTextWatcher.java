/*
 * Reacts to each edit of the link field in the add-download dialog. It detects a magnet scheme and
 * loads the link into the download's torrent data. It then puts the DownloadInfo and the dialog
 * back into the unconnected state, and refills the username and password fields from a saved
 * account for the new link. Each stage has its own try block, so a failure in one does not stop
 * the next. Edits for which linkEdit's ۦۗ۠() returns true are ignored.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.download.DbUtils2;
import app.download.ServerAccount;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LinkTextWatcher implements TextWatcher {

    public final Downloader downloader;
    public final MaterialEditText linkEdit;
    public final DownloadInfo info;
    /**
     * Rewritten on every handled edit. It is true only when the trimmed link's scheme is magnet,
     * in any letter case.
     */
    public final AtomicBoolean isMagnet;
    /**
     * Cleared on every handled edit.
     */
    public final List trackers;
    public final View view;
    public final TextView linkLabel;
    public final AppCompatButton button1;
    public final AppCompatButton button2;
    public final MaterialDialog dialog;
    public final TextView sizeLabel;
    public final FileNameView fileNameView;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    public final CheckBox checkBox;

    public LinkTextWatcher(Downloader downloader, final MaterialEditText editText, final DownloadInfo info, final AtomicBoolean atomicBoolean, final List list, final View view, final TextView textView, final AppCompatButton button1, final AppCompatButton button2, final MaterialDialog dialog, final TextView textView2, final FileNameView fileNameView, final MaterialEditText editText2, final MaterialEditText editText3, final CheckBox checkBox) {
        super();
        this.downloader = downloader;
        this.linkEdit = editText;
        this.info = info;
        this.isMagnet = atomicBoolean;
        this.trackers = list;
        this.view = view;
        this.linkLabel = textView;
        this.button1 = button1;
        this.button2 = button2;
        this.dialog = dialog;
        this.sizeLabel = textView2;
        this.fileNameView = fileNameView;
        this.editText1 = editText2;
        this.editText2 = editText3;
        this.checkBox = checkBox;
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        if (this.linkEdit.ۦۗ۠()) {
            return;
        }
        try {
            // A link that differs from getUrl() drops the object set through setTorrent. If getUrl() is null,
            // equals throws and the catch skips this step.
            if (!this.info.getUrl().equals(editable.toString())) {
                this.info.setTorrent(null);
            }
        } catch (Throwable t) {
        }
        try {
            final String trim = editable.toString().trim();
            final Uri parse = Uri.parse(trim);
            // The comparison ignores case, so "MAGNET:?..." counts. A link with no scheme gives
            // false.
            this.isMagnet.set(parse != null && parse.getScheme() != null && parse.getScheme().equalsIgnoreCase("magnet"));
            if (this.isMagnet.get()) {
                // A new Torrent with the default folder is created only when isTorrent() is false;
                // otherwise the existing one is reused for loadMagnet.
                if (!this.info.isTorrent()) {
                    final Torrent torrent = new Torrent();
                    this.info.setTorrent(torrent);
                    torrent.setSavePath(DbUtils2.getSettings(this.downloader.getApplicationContext()).getDefaultFolder());
                }
                // Runs on every magnet edit, including when a torrent is already attached.
                DbUtils2.loadMagnet(trim, this.info);
            }
        } catch (Exception t2) {
        }
        // Reset the dialog to its unconnected state for the new link
        try {
            this.info.setFetched(false);
            this.info.setSecureUri(false);
            this.info.setAudioUri("");
            this.info.setAutoStart(true, false);
            this.trackers.clear();
            this.info.setM3u8KeyReq(false);
            // 8 is View.GONE, so this view and both buttons are removed from the layout, not just
            // hidden.
            Downloader.setVisibility(this.view, 8);
            this.linkLabel.setText(this.downloader.getString(R.string.link) + ":");
            this.button1.setVisibility(8);
            this.button2.setVisibility(8);
            // The positive button reads connect again and the negative one add.
            this.dialog.setPositiveText(this.downloader.getString(R.string.connect)).setNegativeText(this.downloader.getString(R.string.add));
            this.sizeLabel.setText(this.downloader.getString(R.string.size_1) + ":");
            this.fileNameView.setFileName("");
            // Credentials are refilled when the normalized link differs from the normalized
            // getUrl(), or when either field is empty. Retyping the same link while both fields
            // are filled keeps what the user entered.
            if (!DbUtils2.isSameLink(DbUtils2.normalizeLink(editable.toString()), DbUtils2.normalizeLink(this.info.getUrl())) || this.editText1.getText().length() == 0 || this.editText2.getText().length() == 0) {
                // The account lookup uses the raw text, not the normalized link.
                final ServerAccount account = DbUtils2.findAccount(editable.toString());
                if (account != null) {
                    this.editText1.setTextProgrammatically(account.getUsername());
                    this.editText2.setTextProgrammatically(account.getPassword());
                    this.checkBox.setChecked(account.isRemember());
                }
                else {
                    // With no saved account, both fields are cleared and the remember box is
                    // unticked.
                    this.editText1.setTextProgrammatically("");
                    this.editText2.setTextProgrammatically("");
                    this.checkBox.setChecked(false);
                }
            }
        } catch (Throwable t3) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
