package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.Toolbar;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import util.DownloadUtils;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MainActivity extends MyAppCompatActivity implements
        NavigationController.OnDownloadActionListener,
        DialogCallbacks.OnMenuActionListener {
    /**
     * Concurrent map, so it can be read and changed from several threads. clearLinksIfIdle empties
     * it only while DownloadService is not running.
     */
    public final ConcurrentHashMap<Integer, IntegerPair> activeItems = new ConcurrentHashMap<>();
    public Toolbar toolbar;

    public boolean updateAvailable = false;
    public boolean plusOnSale = false;

    /**
     * With the one-argument constructor, second stays null. Both fields are public and can be
     * changed after construction.
     */
    public static class TextPair {
        public CharSequence first;
        public CharSequence second;

        public TextPair(CharSequence first) { this.first = first; }
        public TextPair(CharSequence first, CharSequence second) { this.first = first; this.second = second; }
        public CharSequence getFirst() { return first; }
        public CharSequence getSecond() { return second; }
    }

    /**
     * Plain HashMap checked first by findMenuItem. Items missing here are looked up on the toolbar
     * menu each time.
     */
    public final Map<Integer, MenuItem> menuItems = new HashMap<>();

    // Shows the main menu items when enabled is true, otherwise the per-download selection items.
    public final void setMainMenuEnabled(boolean enabled) {
        try {
            setMenuEnabled(findMenuItem(R.id.action_sort), enabled);
            setMenuEnabled(findMenuItem(R.id.action_open_browser), enabled);
            // The extra condition is checked only when enabled is true, because && stops after a
            // false first operand. With enabled false these items are always turned off.
            setMenuEnabled(findMenuItem(R.id.action_add_torrent), enabled && DownloadUtils.canAddTorrent());
            setMenuEnabled(findMenuItem(R.id.action_search), enabled);
            setMenuEnabled(findMenuItem(R.id.action_batch_download), enabled);
            setMenuEnabled(findMenuItem(R.id.action_start_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_pause_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_select_all), enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove_all_finished), enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove_part_files), enabled);
            setMenuEnabled(findMenuItem(R.id.action_import_download), enabled);
            setMenuEnabled(findMenuItem(R.id.action_preview), enabled);
            setMenuEnabled(findMenuItem(R.id.action_export_links), enabled);
            setMenuEnabled(findMenuItem(R.id.action_change_download_location), enabled);
            setMenuEnabled(findMenuItem(R.id.action_manage_adblocker), enabled);
            setMenuEnabled(findMenuItem(R.id.action_action), enabled);
            setMenuEnabled(findMenuItem(R.id.action_help), enabled);
            setMenuEnabled(findMenuItem(R.id.action_other_stuffs), enabled);
            setMenuEnabled(findMenuItem(R.id.action_clear_notification), enabled);
            setMenuEnabled(findMenuItem(R.id.action_view_saved_passwords), enabled);
            setMenuEnabled(findMenuItem(R.id.action_domain_part_limit), enabled);
            setMenuEnabled(findMenuItem(R.id.action_website_limit), enabled);
            setMenuEnabled(findMenuItem(R.id.action_storage_info), enabled);
            setMenuEnabled(findMenuItem(R.id.action_capture_app_log), enabled);
            setMenuEnabled(findMenuItem(R.id.action_clear_data), enabled);
            setMenuEnabled(findMenuItem(R.id.action_tutorial), enabled);
            setMenuEnabled(findMenuItem(R.id.action_faq), enabled);
            setMenuEnabled(findMenuItem(R.id.action_suggestion), enabled);
            setMenuEnabled(findMenuItem(R.id.action_scheduler_not_working), enabled);
            setMenuEnabled(findMenuItem(R.id.action_grabber), enabled);
            setMenuEnabled(findMenuItem(R.id.action_update_app), enabled && canUpdateApp());
            setMenuEnabled(findMenuItem(R.id.action_disable_battery_optimization), enabled && DownloadUtils.isIgnoringBatteryOptimizations(getApplicationContext()));
            setMenuEnabled(findMenuItem(R.id.action_data_usage_limit), enabled);
            setMenuEnabled(findMenuItem(R.id.action_settings_search), enabled);
            setMenuEnabled(findMenuItem(R.id.action_save_tokens), enabled);
            setMenuEnabled(findMenuItem(R.id.action_give_folder_permission), enabled && DownloadUtils.hasFolderPermission());
            setMenuEnabled(findMenuItem(R.id.action_about), enabled);
            setMenuEnabled(findMenuItem(R.id.action_export_settings), enabled);
            setMenuEnabled(findMenuItem(R.id.action_import_settings), enabled);
            // These items take the opposite of enabled, so the main items and the selection items
            // are never on together.
            setMenuEnabled(findMenuItem(R.id.action_up), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_down), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_resume), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_refresh), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_refresh_browser), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_update_referrer), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_change_settings), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_redownload), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_redownload_additional), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_remove), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_copy_url), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_copy_url_and_file_name), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_copy_move_rename), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_update_decryption_key), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_properties), !enabled);
            setMenuEnabled(findMenuItem(R.id.action_export_download), !enabled);
            // These items are turned off in both modes; this method never enables them.
            setMenuEnabled(findMenuItem(R.id.action_view_torrent_details), false);
            setMenuEnabled(findMenuItem(R.id.action_force_recheck), false);
            setMenuEnabled(findMenuItem(R.id.action_seed), false);
            setMenuEnabled(findMenuItem(R.id.action_open), false);
            setMenuEnabled(findMenuItem(R.id.action_share), false);
            setMenuEnabled(findMenuItem(R.id.action_open_folder), false);
            setMenuEnabled(findMenuItem(R.id.action_force_start), false);
            setMenuEnabled(findMenuItem(R.id.action_add_scheduler), false);
            setMenuEnabled(findMenuItem(R.id.action_remove_scheduler), false);
            setMenuEnabled(findMenuItem(R.id.action_select_all_2), false);
            setMenuEnabled(findMenuItem(R.id.action_decrypt), false);
            setMenuEnabled(findMenuItem(R.id.action_login), false);
            setMenuEnabled(findMenuItem(R.id.action_register), false);
            setMenuEnabled(findMenuItem(R.id.action_merge), false);
            setMenuEnabled(findMenuItem(R.id.action_merge_phone_storage), false);
            setMenuEnabled(findMenuItem(R.id.action_force_merge), false);
        } catch (Exception e) {}
    }

    /**
     * The menuItems cache is checked before the toolbar menu. The result is null when neither has
     * the id or when there is no toolbar.
     */
    public final MenuItem findMenuItem(int itemId) {
        MenuItem item = menuItems.get(itemId);
        if (item == null && toolbar != null && toolbar.getMenu() != null) {
            item = toolbar.getMenu().findItem(itemId);
        }
        return item;
    }

    /**
     * The second line is added only when an update or a sale is flagged, and the update text wins
     * when both are set. The first text is shortened with limit 14 only in that case; otherwise it
     * is returned unchanged.
     */
    public final TextPair makeTextPair(CharSequence first) {
        if (updateAvailable || plusOnSale) {
            return new TextPair(DownloadUtils.ellipsize(first, 14),
                    DownloadUtils.formatSaleText(getString(updateAvailable ? R.string.update_app : R.string.idm_plus_on_sale),
                            DownloadUtils.formatPrice(DownloadUtils.getPrefs(getApplicationContext()).getPriceCode()), 12));
        } else {
            return new TextPair(first);
        }
    }

    /**
     * Written in decimal through String.valueOf, so -1 becomes "-1".
     */
    public final void addLongElement(Document doc, Element parent, String tag, long value) {
        addTextElement(doc, parent, tag, String.valueOf(value));
    }

    public final void addTextElement(Document doc, Element parent, String tag, String value) {
        // A null value is written as an empty element, so a reader sees null and "" the same way.
        if (value == null) value = "";
        Element child = doc.createElement(tag);
        child.appendChild(doc.createTextNode(value));
        parent.appendChild(child);
    }

    /**
     * String.valueOf gives "1.5" for 1.5, but "1.0E7" for 10000000.0, and "NaN" or "Infinity" for
     * those values.
     */
    public final void addDoubleElement(Document doc, Element parent, String tag, double value) {
        addTextElement(doc, parent, tag, String.valueOf(value));
    }

    /**
     * A null tag counts as false. Any tag whose toString is "true" in any case counts as true, so
     * both the string "TRUE" and Boolean.TRUE match.
     */
    public final boolean isTagTrue(View view) {
        return view.getTag() != null && view.getTag().toString().equalsIgnoreCase("true");
    }

    /**
     * If the service check throws, the map is left as it was.
     */
    public final void clearLinksIfIdle() {
        try {
            if (!DownloadService.isServiceRunning(getApplicationContext())) {
                activeItems.clear();
            }
        } catch (Exception e) {}
    }

    /**
     * storageWritable is always written first, from whether the custom folder exists, and is set
     * to false when no custom folder is configured. The method returns true at once if the SD card
     * folder exists. A default folder is created only when all three settings are empty. In every
     * other case, including a set download folder with no SD card folder, the result is false.
     */
    public boolean prepareDownloadFolder(AtomicBoolean fixStorageMode) {
        String downloadFolder = DownloadUtils.getPrefs(getApplicationContext()).getDownloadFolder(false);
        String customFolder = DownloadUtils.getPrefs(getApplicationContext()).getCustomFolder(false);
        String sdFolder = DownloadUtils.getPrefs(getApplicationContext()).getSdCardFolder();

        if (!DownloadUtils.isNullOrEmpty(customFolder)) {
            StorageFile folder = new StorageFile(customFolder);
            DownloadUtils.getPrefs(getApplicationContext()).setStorageWritable(folder.exists());
        } else {
            DownloadUtils.getPrefs(getApplicationContext()).setStorageWritable(false);
        }

        if (!DownloadUtils.isNullOrEmpty(sdFolder)) {
            StorageFile folder = new StorageFile(sdFolder);
            if (folder.exists()) {
                return true;
            }
        }

        try {
            // No folder configured at all: fall back to a default one
            if (DownloadUtils.isNullOrEmpty(customFolder) && DownloadUtils.isNullOrEmpty(downloadFolder) && DownloadUtils.isNullOrEmpty(sdFolder)) {
                String defaultFolder = DownloadUtils.createFolderPath();
                // The prefs and both settings keys get the same path, so they agree after the
                // fallback.
                DownloadUtils.getPrefs(getApplicationContext()).setDownloadFolder(defaultFolder).setSyncPending(false);
                DownloadUtils.getSettings(getApplicationContext()).putString("download_folder_new", defaultFolder);
                DownloadUtils.getSettings(getApplicationContext()).putBoolean("download_folder_strict", false);
                // This is set before the existence check, so the caller sees true even when the
                // new folder does not exist.
                fixStorageMode.set(true);
                StorageFile folder = new StorageFile(defaultFolder);
                return folder.exists();
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * The builder is reset so it can be reused across calls. The output is an idm root holding one
     * downloadInfo element and a sibling threadInfos element, with one threadInfo element per
     * thread. threadInfos is always written, and it is empty when threads is null. Tag names and
     * nesting make up the exported format.
     */
    public final String buildDownloadInfoXml(DocumentBuilder docBuilder, DownloadInfo item, List<ThreadInfo> threads, boolean isSafe, boolean imp) throws IOException, TransformerException {
        docBuilder.reset();
        Document root = docBuilder.newDocument();
        Element rootElement = root.createElement("idm");
        root.appendChild(rootElement);

        Element itemElement = root.createElement("downloadInfo");
        rootElement.appendChild(itemElement);

        // A fixed number is written for every export, unlike download_info_version, which comes
        // from the item.
        addLongElement(root, itemElement, "version", 30234L);
        addTextElement(root, itemElement, "tag", item.ۦۛ۟());
        addTextElement(root, itemElement, "userAgent", item.ۦۛۘ());
        // dir is included only when isSafe is true.
        if (isSafe) {
            addTextElement(root, itemElement, "dir", item.ۦۗۦ());
        }
        addTextElement(root, itemElement, "name", item.ۦۘۖ());
        addTextElement(root, itemElement, "original_name", item.ۦۘۗ());
        addTextElement(root, itemElement, "uri", item.ۦۛۡ());
        addTextElement(root, itemElement, "audio_uri", item.ۦۗ۫());
        addTextElement(root, itemElement, "referer", item.ۦۙ۟());
        addTextElement(root, itemElement, "refererOriginal", item.ۦۙۙ());
        addTextElement(root, itemElement, "contentType", item.ۦۗۨ());
        addLongElement(root, itemElement, "length", item.ۦۘۛ());
        addBooleanElement(root, itemElement, "acceptRanges", item.ۦۜۨ());
        addLongElement(root, itemElement, "threadnum", item.ۦۚۛ());
        addLongElement(root, itemElement, "threadCount", item.ۦۚۗ());
        // Credentials go through encodeCredential and are never written as given.
        addTextElement(root, itemElement, "user", DownloadUtils.encodeCredential(item.ۦۛۗ()));
        addTextElement(root, itemElement, "pass", DownloadUtils.encodeCredential(item.ۦۙۧ()));
        addLongElement(root, itemElement, "state", item.ۦۚۨ());
        addLongElement(root, itemElement, "error", item.ۦۗ۠());
        addLongElement(root, itemElement, "type", item.ۦۛ۬());
        addLongElement(root, itemElement, "maxRetries", item.ۦۘۙ());
        addLongElement(root, itemElement, "resume", item.ۦۙۚ().ۦۖ۫());
        addLongElement(root, itemElement, "addedOn", item.ۦۖۘ());
        addLongElement(root, itemElement, "completedOn", item.ۦۗۢ());
        addBooleanElement(root, itemElement, "scheduled", item.ۦ۠۠());
        addLongElement(root, itemElement, "downLimit", item.ۦۗۜ());
        addLongElement(root, itemElement, "upLimit", item.ۦۛۤ());
        addBooleanElement(root, itemElement, "wifiOnly", item.ۦۡ۫());
        addBooleanElement(root, itemElement, "proxy", item.ۦ۠ۦ());
        addBooleanElement(root, itemElement, "retry", item.ۦ۠ۚ());
        addBooleanElement(root, itemElement, "advanceDownloadMethod", item.ۦۜۦ());

        addLongElement(root, itemElement, "linkType", item.ۦۘ۠());
        addLongElement(root, itemElement, "specialType", item.ۦۚۧ());
        addLongElement(root, itemElement, "m3u8Threadnum", item.ۦۘۘ());
        addLongElement(root, itemElement, "useReferer", item.ۦۛۢ());
        addBooleanElement(root, itemElement, "useDBResume", item.ۦۢۚ());

        addTextElement(root, itemElement, "cookies", item.ۦۗۥ());
        addBooleanElement(root, itemElement, "old_m3u8_type", item.ۦ۟۠());
        addBooleanElement(root, itemElement, "has_no_audio", item.ۦۤۧۗ());
        addBooleanElement(root, itemElement, "old_parts_type", item.ۦۡۖ());
        addBooleanElement(root, itemElement, "conversion_needed", item.ۦۜۡ());
        addDoubleElement(root, itemElement, "runtime", item.ۦۚ۬());
        addBooleanElement(root, itemElement, "use_uuid4_parts", item.ۦۢۛ());
        // content_encoding is also written inside each threadInfo, so the same tag name appears at
        // two levels.
        addTextElement(root, itemElement, "content_encoding", item.ۦۗۧ());

        addLongElement(root, itemElement, "active_time", item.ۦۖۚ());
        addBooleanElement(root, itemElement, "is_m3u8", item.ۦ۟۬());
        addBooleanElement(root, itemElement, "is_m3u8_encrypted", item.ۦ۟ۤ());
        addBooleanElement(root, itemElement, "is_split_type", item.ۦۢۖ());
        addLongElement(root, itemElement, "part_count", item.ۦۛۨ());
        addLongElement(root, itemElement, "m3u8_percent_completeion", item.ۦۛۦ());
        addLongElement(root, itemElement, "download_info_version", item.ۦۛۖ());
        addLongElement(root, itemElement, "torrent_finished", item.ۦۘ۫());
        addBooleanElement(root, itemElement, "ffmpeg_concat_required", item.ۦۡۥ());
        addBooleanElement(root, itemElement, "ffmpeg_concat_required_audio", item.ۦۡۦ());
        addBooleanElement(root, itemElement, "ffmpeg_concat_required_video", item.ۦۡۤ());

        addTextElement(root, itemElement, "identifier", item.ۦۘۢ());
        addTextElement(root, itemElement, "additional_headers", item.ۥۡ۬ۗ());

        addBooleanElement(root, itemElement, "m3u8_key_req", item.ۥۡۧۗ());
        addTextElement(root, itemElement, "initial_url", item.ۦۘۨ());

        addBooleanElement(root, itemElement, "secure_uri", item.ۦ۠ۡ());
        addTextElement(root, itemElement, "additional_fields", item.ۦۖۙ());

        addBooleanElement(root, itemElement, "is_torrent", item.ۦۢۗ());
        // The torrent fields are read and written only when the item's torrent flag is true, and
        // then all eight are written.
        if (item.ۦۢۗ()) {
            Torrent torrent = item.ۦۚۘ();
            addTextElement(root, itemElement, "info_hash", torrent.ۦۗۡ());
            addBooleanElement(root, itemElement, "is_sequential", torrent.ۦۘۚ());
            addTextElement(root, itemElement, "file_priorities", torrent.ۦۖ۟());
            addTextElement(root, itemElement, "file_progress", torrent.ۦۖۜ());
            addTextElement(root, itemElement, "new_trackers", torrent.ۦۗۨ());
            addLongElement(root, itemElement, "torrent_seeders", torrent.ۦۗۙ());
            addLongElement(root, itemElement, "torrent_leechers", torrent.ۦۗۢ());
            addBooleanElement(root, itemElement, "new_torrent", torrent.ۦۘۜ());
        }
        // hidden and ordernum are included only when imp is true.
        if (imp) {
            addBooleanElement(root, itemElement, "hidden", item.ۦ۠ۘ());
            addLongElement(root, itemElement, "ordernum", item.ۦۙۦ());
        }
        addBooleanElement(root, itemElement, "move_file", item.ۦ۟ۦ());

        Element threadsElement = root.createElement("threadInfos");
        rootElement.appendChild(threadsElement);
        if (threads != null) {
            for (ThreadInfo tinfo : threads) {
                Element threadElement = root.createElement("threadInfo");
                threadsElement.appendChild(threadElement);
                addLongElement(root, threadElement, "id", tinfo.ۦۖۦ());
                addLongElement(root, threadElement, "start", tinfo.ۥۡ۬ۗ());
                addLongElement(root, threadElement, "end", tinfo.ۦۖ۠());
                addLongElement(root, threadElement, "finished", tinfo.ۦۖۡ());
                addLongElement(root, threadElement, "length", tinfo.ۦۖۤ());
                addLongElement(root, threadElement, "position", tinfo.ۦۖۙ());
                addTextElement(root, threadElement, "threadUrl", tinfo.ۦۗ۫());
                addTextElement(root, threadElement, "threadUrlResoluted", tinfo.ۦۗۤ());
                addTextElement(root, threadElement, "m3u8key", tinfo.ۦۖۚ());
                addTextElement(root, threadElement, "m3u8iv", tinfo.ۦۖۥ());
                addLongElement(root, threadElement, "split_file_type", tinfo.ۦۖۜ());
                addBooleanElement(root, threadElement, "has_byte_range", tinfo.ۦۗۡ());
                addTextElement(root, threadElement, "content_encoding", tinfo.ۦۖۢ());
                addLongElement(root, threadElement, "m3u8_thread_type", tinfo.ۦۖۘ());
                addTextElement(root, threadElement, "m3u8_raw_url", tinfo.ۦۖۛ());
            }
        }
        // A default Transformer copies the tree unchanged, with no indentation, and puts an XML
        // declaration at the top.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(root);
        StringWriter result = new StringWriter();
        StreamResult streamResult = new StreamResult(result);
        transformer.transform(source, streamResult);
        String xmlString = result.getBuffer().toString();

        result.close();
        return xmlString;
    }

    /**
     * processIntent runs for every non-null intent, before the data is looked at. If it throws,
     * uri stays null and nothing is started.
     */
    public final void handleIncomingIntent(Intent intent) {
        if (intent == null) return;

        Uri uri = null;
        try {
            DownloadUtils.processIntent(intent, null, false, true);
            if (intent.getData() != null) uri = intent.getData();
        } catch (Exception e) {}

        if (uri == null) return;

        try {
            if (!DownloadUtils.isNullOrEmpty(uri.toString())) {
                String uriString = uri.toString();
                // A file URI gives its path, and a content URI gives the path resolved by
                // StorageFile. Any other scheme keeps the full URI string. If the content path
                // comes back null or empty, no download is started.
                if (uri.getScheme() != null) {
                    if (uri.getScheme().equalsIgnoreCase("file")) {
                        uriString = uri.getPath();
                    } else if (uri.getScheme().equalsIgnoreCase("content")) {
                        uriString = StorageFile.getPathFromUri(getApplicationContext(), uri);
                    }
                }

                if (!DownloadUtils.isNullOrEmpty(uriString)) {
                    // The folder is resolved from the SD card folder setting. Thread count,
                    // retries, timeout, speed limit and user agent are then copied from the
                    // current download config.
                    DownloadInfo incomingItem = new DownloadInfo(true)
                            .ۦۤۖ(DownloadUtils.resolveFolder(getApplicationContext(),
                                    DownloadUtils.getPrefs(getApplicationContext()).getSdCardFolder(),
                                    7, false));
                    incomingItem.ۦۧۧ(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getThreadNum())
                            .ۦۨۗ(uriString)
                            .ۦۧۖ(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getRetryCount())
                            .ۦۦۜ(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getTimeout())
                            .ۦۥۤ(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getDownLimit())
                            .ۦۨ۠(DownloadUtils.getDownloadConfig(getApplicationContext(), false).getUserAgent(), true)
                            .ۦۤۘ(getApplicationContext());
                    // The "title" extra may be absent, and then null is passed.
                    startDownload(incomingItem, new AtomicBoolean(true), false, null, intent.getStringExtra("title"));
                }
            }
        } catch (Exception e) {}
    }

    /**
     * With title "Downloads" and count 3 the result is "Downloads  (3)", with two spaces before
     * the bracket. A count of 0 or less returns the title alone.
     */
    public final CharSequence formatTitle(String title, int count) {
        if (count > 0) {
            return TextUtils.concat(title, "  (", String.valueOf(count), ")");
        } else {
            return title;
        }
    }

}
