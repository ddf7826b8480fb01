/*
 * Handles the confirm button of a download dialog. It first requires a non-empty download folder.
 * It then starts the download by building BrowserActivity$60$1 with every dialog widget, the
 * folder path and the current tab's DownloadInfo, and calling execute() on it. The constructor
 * stores the captured widgets and flags in final fields, and onClick reads them when the button is
 * pressed. If the Wi-Fi-only box is checked while Wi-Fi is not connected, a yes/no dialog comes
 * first, and the queued start is handed to BrowserActivity$60$2 as that dialog's dismiss listener.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.LightningView;

import android.text.Html;
import android.widget.SeekBar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.Sentiment;
import app.download.MaterialDialog;
import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

class BrowserActivity$60 implements MaterialDialog.OnButtonClickCallback {
	final MaterialEditText val$location;
	final MaterialEditText val$link;
	final DownloadInfo val$downloadInfo;
    final FileNameView val$file_name_layout;
    final CheckBox val$retry;
    final CheckBox val$wifi;
    final CheckBox val$cbAdvanceDownload;
    final CheckBox val$cbDisableFileMove;
    final CheckBox val$proxy;
	final List val$threadInfos; 
	final SeekBar val$threadNum;
	final SeekBar val$speed;
    final MaterialEditText val$decryption_key;
    final MaterialEditText val$decryption_iv;
	final BrowserActivity browser;
	final boolean val$existing;
    final MaterialDialog val$mainDialog;

	/**
	 * Stores references only, so onClick and startDownload see the widgets' state at click time,
	 * not at construction.
	 */
	public BrowserActivity$60( BrowserActivity browserActivity,  MaterialEditText locationLocal,  MaterialEditText localLocal, DownloadInfo remoteFile, FileNameView fileNameView, CheckBox wifi, CheckBox retry, CheckBox cbAdvanceDownload, CheckBox cbDisableFileMove, CheckBox proxy, SeekBar threadNum, SeekBar speed, MaterialEditText decryption_key, MaterialEditText decryption_iv, List threadInfos, boolean existing, MaterialDialog mainDialog) {
		this.browser = browserActivity;
		this.val$location = locationLocal;
		this.val$link = localLocal;
		this.val$downloadInfo = remoteFile;
        this.val$file_name_layout = fileNameView;
		this.val$wifi = wifi;
		this.val$retry = retry;
		this.val$cbAdvanceDownload = cbAdvanceDownload;
		this.val$cbDisableFileMove = cbDisableFileMove;
		this.val$proxy = proxy;
		this.val$threadNum = threadNum;
		this.val$speed = speed;
		this.val$decryption_key = decryption_key;
		this.val$decryption_iv = decryption_iv;
		this.val$threadInfos = threadInfos;
		this.val$existing = existing;
		this.val$mainDialog = mainDialog;
	}

	/**
	 * AdvForm is the dialog whose button was clicked and mainForm is the dialog captured at
	 * construction; both are passed on to BrowserActivity$60$1 unchanged, together with the
	 * current tab's DownloadInfo.
	 */
	private void startDownload(MaterialEditText link, DownloadInfo downloadInfo, FileNameView fileNameView, String path, CheckBox wifi, CheckBox retry, CheckBox cbAdvanceDownload, CheckBox cbDisableFileMove, CheckBox proxy, SeekBar threadNum, SeekBar speed, MaterialEditText decryption_key, MaterialEditText decryption_iv, List threadInfos, boolean existing, MaterialDialog AdvForm, MaterialDialog mainForm) {
		try {
			// With no open tab, currentDownloadInfo stays null and is passed on as null.
			LightningView currentTab = this.browser.mTabsManager.getCurrentTab();
			DownloadInfo currentDownloadInfo = null;
			if (currentTab != null) {
				currentDownloadInfo = currentTab.getDownloadInfo();
			}
			new BrowserActivity$60$1(this, this.browser, true, link, downloadInfo, fileNameView, path, wifi, retry, cbAdvanceDownload, cbDisableFileMove, proxy, threadNum, speed, decryption_key, decryption_iv, threadInfos, existing, AdvForm, mainForm, currentDownloadInfo).execute();
		} catch (Throwable e) {
			new MaterialDialog.MaterialDialogBuilder(this.browser).title(this.browser.getString(R.string.title_error) + "!").content(e.getMessage()).positiveText(this.browser.getString(R.string.action_ok)).show();
		}
	}

	@Override
	public void onClick(final MaterialDialog dialog, Sentiment sentiment) {
		// The folder text is the only input validated here; when DbUtils2.isEmpty judges it empty,
		// an error dialog is shown and no download is started.
		String downloadFolder = DbUtils2.getText(this.val$location);
		if (DbUtils2.isEmpty(downloadFolder)) {
			new MaterialDialog.MaterialDialogBuilder(this.browser).title(this.browser.getString(R.string.title_error) + "!").content(this.browser.getString(R.string.err_no_download_location)).positiveText(this.browser.getString(R.string.action_ok)).show();
			return;
		}
		// The fields and the clicked dialog are copied into final locals so the anonymous Runnable
		// below can capture them; each local is the same reference as its field.
		final MaterialEditText materialEditText = this.val$link;
		final DownloadInfo downloadInfo = this.val$downloadInfo;
		final FileNameView fileNameView = this.val$file_name_layout;
		final String str = downloadFolder;
		final CheckBox checkBox = this.val$wifi;
		final CheckBox checkBox2 = this.val$retry;
		final CheckBox checkBox3 = this.val$cbAdvanceDownload;
		final CheckBox checkBox4 = this.val$cbDisableFileMove;
		final CheckBox checkBox5 = this.val$proxy;
		final SeekBar seekBar = this.val$threadNum;
		final SeekBar seekBar2 = this.val$speed;
		final MaterialEditText materialEditText2 = this.val$decryption_key;
		final MaterialEditText materialEditText3 = this.val$decryption_iv;
		final List list = this.val$threadInfos;
		final boolean z = this.val$existing;
		final MaterialDialog materialDialog = dialog;
		final MaterialDialog materialDialog2 = this.val$mainDialog;
		final Runnable queue = new Runnable() {
			public void run() {
				startDownload(materialEditText, downloadInfo, fileNameView, str, checkBox, checkBox2, checkBox3, checkBox4, checkBox5, seekBar, seekBar2, materialEditText2, materialEditText3, list, z, materialDialog, materialDialog2);
			}
		};
		// Case trace: Wi-Fi-only unchecked runs the download at once; checked and connected also
		// runs at once; checked and not connected falls through to the confirmation dialog.
		if (!this.val$wifi.isChecked() || DbUtils2.isWifiConnected(this.browser.getApplicationContext())) {
			queue.run();
			return;
		}
		// Wi-Fi only is set but there is no Wi-Fi connection: ask the user before going on
		new MaterialDialog.MaterialDialogBuilder(this.browser).cancelable(false).content(Html.fromHtml(this.browser.getString(R.string.war_wifi_only_but_not_connected, new Object[]{new StringBuilder().append("<b>").append(this.browser.getString(R.string.wifi_only)).append("</b>").toString()}))).positiveText(this.browser.getString(R.string.action_yes)).negativeText(this.browser.getString(R.string.action_no)).onNegative(new MaterialDialog.OnButtonClickCallback() {
			// Answering No clears the Wi-Fi-only box before the dialog closes, so the dismiss
			// listener, built with the queued Runnable, runs after that change; the dialog is
			// built with cancelable(false).
			public void onClick(MaterialDialog dialog, Sentiment sentiment) {
				BrowserActivity$60.this.val$wifi.setChecked(false);
			}
		}).dismissListener(new BrowserActivity$60$2(this, queue)).show();
	}
}
