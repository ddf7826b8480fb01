package app.download;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import download.PrefsEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Export and import of settings (job 8) as the program does them: the stored settings are
 * written as text into "idm_settings.json" of a backup zip (ZipWriter), the store is emptied, and
 * the import puts every entry back as text in one batch (PrefsEditor with auto-apply off); the
 * typed getters then read the restored values.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExportImportTest {

    @Test
    public void settingsSurviveExportAndImport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore2<Object, Object> store = DbUtils2.getPrefs(context);
        store.setDownloadFolder("/sdcard/Download/Mine");
        store.setThreadCount(16, true);
        store.putInt("accentColor", 0xFF00FF00);
        store.putBoolean("idm_pref_disable_animations", true);

        // export, as MainActivity's backup writes it
        Map<String, String> exported = new HashMap<>();
        for (DownloadEntry3 entry : store.getEntries()) {
            exported.put(entry.getKey(), entry.getValue());
        }
        File backup = new File(context.getCacheDir(), "settings.1dmbak");
        try (ZipWriter writer = new ZipWriter(new StorageFile(backup.getAbsolutePath()))) {
            writer.writeJson("idm_settings.json", exported);
        }

        store.getEditor().clear();
        assertEquals(8, store.getThreadCount());
        assertFalse(store.areAnimationsDisabled());

        // import, as ImportSettingsTask reads it back
        Map<String, String> imported = null;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(backup))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                if (e.getName().equals("idm_settings.json")) {
                    imported = DbUtils2.getGson().fromJson(new InputStreamReader(zis, StandardCharsets.UTF_8),
                            new TypeToken<Map<String, String>>() { }.getType());
                }
            }
        }
        PrefsEditor editor = (PrefsEditor) store.getEditor();
        editor.setAutoApply(false);
        for (Map.Entry<String, String> e : imported.entrySet()) {
            store.putString(e.getKey(), e.getValue());
        }
        // nothing lands before the batch is applied
        assertEquals(8, store.getThreadCount());
        editor.setAutoApply(true);

        assertEquals("/sdcard/Download/Mine", store.getDownloadDir());
        assertEquals(16, store.getThreadCount());
        assertEquals(Integer.valueOf(0xFF00FF00), store.getAccentColor());
        assertTrue(store.areAnimationsDisabled());
    }
}
