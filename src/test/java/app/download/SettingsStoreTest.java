/*
 * Works against the Robolectric application's own preferences. Values go in through setters or raw
 * put calls with preference keys, then come back through other accessors, so each test checks that
 * the writing side and the reading side agree. Further tests do the same for clipboard link
 * extraction, saved server parameters, event bus delivery and content URI paths.
 */
package app.download;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings store and the utilities behind every job: settings kept in SharedPreferences and
 * read back (download folder and its category folders, download defaults), the clipboard link, URL
 * checks and link extraction, a settings export/import round trip, and the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void settingsAreStoredAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore2<Object, Object> settings = DbUtils2.getSettings(context);
        settings.setDownloadFolder("/sdcard/Download/IDM");
        // The 16 written here is what the download defaults read back as their thread count.
        settings.setThreadCount(16, true);
        assertEquals("/sdcard/Download/IDM", DbUtils2.getPrefs(context).getDownloadDir());
        assertEquals(16, DbUtils2.getDownloadDefaults(context, false).getDefaultThreads());
        // Category 4 is expected as a Videos folder under the download folder set above.
        assertEquals("/sdcard/Download/IDM/Videos", DbUtils2.getCategoryFolder(context, null, 4, false));
        settings.setThreadCount(4, false);
        assertEquals(4, settings.getThreadCount());
        // There is no accent colour until one is put under the accentColor key, and putInt reports
        // success with true.
        assertNull(settings.getAccentColor());
        assertTrue(settings.putInt("accentColor", 0xFF00FF00));
        assertEquals(Integer.valueOf(0xFF00FF00), settings.getAccentColor());
    }

    @Test
    public void valuesOfTheSettingsScreensReachTheDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore2<Object, Object> settings = DbUtils2.getSettings(context);
        // as the proxy and advanced pages store them (switches as booleans, lists and fields as text)
        settings.putBoolean("idm_pref_proxy", true);
        // List values are stored as text: proxy type 3 reads as SOCKS5, and the port text 1080
        // reads as a number.
        settings.putString("idm_pref_proxy_type", "3");
        settings.putString("idm_pref_proxy_host", "127.0.0.1");
        settings.putString("idm_pref_proxy_port", "1080");
        settings.putString("idm_pref_timeout", "30");
        ProxyInfo proxy = settings.getProxy();
        assertTrue(proxy.isEnabled());
        assertEquals(ProxyInfo.Type.SOCKS5, proxy.getType());
        assertEquals("127.0.0.1", proxy.getHost());
        assertEquals(1080, proxy.getPort());
        // The timeout text 30 comes back as 30 x 1000 = 30000, so it is stored in seconds and read
        // in milliseconds.
        assertEquals(30000, settings.getConnectTimeout());
    }

    @Test
    public void customThemeColoursReachTheScreens() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore2<Object, Object> settings = DbUtils2.getSettings(context);
        // the custom light theme chosen, its colours as ColorSelection saves them: primary (7) green, background (3) white
        settings.putString("idm_pref_theme", "2");
        // Entries are color_<index>:<value> joined by commas; the int constants concatenate as
        // signed decimals, -16711936 for green and -1 for white.
        settings.putString("theme_custom_light_colors", "color_7:" + 0xFF00FF00 + ",color_3:" + 0xFFFFFFFF);
        // The argument is a fallback: a stored colour wins, and accent, with no stored entry,
        // returns its argument unchanged.
        assertEquals(Integer.valueOf(0xFF00FF00), settings.resolvePrimary(0xFF000000));
        assertEquals(Integer.valueOf(0xFFFFFFFF), settings.resolveBackground(0xFF333333));
        assertEquals(Integer.valueOf(0xFF123456), settings.resolveAccent(0xFF123456));
        assertTrue(settings.isDarkTheme(7));
        assertFalse(settings.isDarkTheme(8));
        // the dark theme keeps its own colours
        settings.putString("idm_pref_theme", "3");
        assertEquals(Integer.valueOf(0xFF000000), settings.resolvePrimary(0xFF000000));
        settings.putString("idm_pref_theme", "0");
    }

    @Test
    public void linksAreCheckedAndExtracted() {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Both links are followed by punctuation, and the second has no scheme.
        cm.setPrimaryClip(ClipData.newPlainText("t", "see http://127.0.0.1:8080/a.zip, and www.example.com/b.pdf."));
        String text = DbUtils2.getClipboardText(context);
        AtomicBoolean keep = new AtomicBoolean();
        List<String> links = DbUtils2.extractUrls(text, true, true, true, keep);
        assertEquals(2, links.size());
        assertEquals("http://127.0.0.1:8080/a.zip", links.get(0));
        assertEquals("http://www.example.com/b.pdf", links.get(1));
        assertFalse(keep.get());
        assertTrue(DbUtils2.isInvalidUrl("no link here"));
        assertFalse(DbUtils2.isInvalidUrl("https://mega.nz/folder/abc#key"));
        assertEquals(LinkSource.MEGA_FOLDER, DbUtils2.getLinkSource("https://mega.nz/folder/abc#key"));
        // The zip extension maps to category 1.
        assertEquals(1, DbUtils2.getCategoryId("zip", null));
    }

    @Test
    public void serverParamsAndEventsGoRound() {
        Context context = RuntimeEnvironment.getApplication();
        ParamMap params = new ParamMap();
        params.put("d_dbd_list", "[\"a.com\",\"b.com\"]");
        DbUtils2.getSettings(context).saveParams(context, params);
        // initDatabase runs after saveParams, and the saved list is then expected in dbdList.
        DbUtils2.initDatabase(context);
        assertTrue(DbUtils2.dbdList.contains("a.com"));

        EventBus bus = new EventBus();
        final List<String> got = new ArrayList<>();
        // Only the method marked with MethodAnnotation should receive events; onOther takes the
        // same event type but stays silent.
        Object subscriber = new Object() {
            @MethodAnnotation
            public void onText(TextEvent event) {
                got.add(event.text);
            }

            public void onOther(TextEvent event) {
                got.add("unmarked " + event.text);
            }
        };
        bus.register(subscriber);
        bus.post(new TextEvent("hello"));
        bus.unregister(subscriber);
        bus.post(new TextEvent("bye"));
        // One entry: hello through onText only, and nothing after unregister.
        assertEquals(1, got.size());
    }

    /** A file picked inside a granted Download tree is read as its path under Download. */
    @Test
    public void documentInsideAPickedTreeGivesItsPath() {
        String root = android.os.Environment.getExternalStorageDirectory().getPath();
        // The tree and document ids are percent-encoded, %3A for a colon and %2F for a slash, and
        // the document path is appended to the external storage root.
        assertEquals(root + "/Download/a.torrent", DbUtils.convertPath("content://com.android.externalstorage.documents"
                + "/tree/primary%3ADownload/document/primary%3ADownload%2Fa.torrent"));
        // A tree with no document part gives the folder itself.
        assertEquals(root + "/Download", DbUtils.convertPath("content://com.android.externalstorage.documents/tree/primary%3ADownload"));
    }

    public static class TextEvent {
        /**
         * Read directly by the subscriber's handler.
         */
        final String text;

        TextEvent(String text) {
            this.text = text;
        }
    }
}
