package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import idm.internet.download.manager.CustomThemePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11, the launchers: the internal launcher (tiles, links from the download list) and the
 * app-drawer entries forward their intent to the browser screen they name and close.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserLauncherTest {

    private static Intent launch(Class<? extends Activity> launcher, Intent intent) {
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void internalLauncherOpensTheNamedBrowser() {
        Intent incognito = launch(BrowserLauncherInternal.class, new Intent()
                .putExtra("extra_data", "IncognitoActivity"));
        assertEquals(IncognitoActivity.class.getName(), incognito.getComponent().getClassName());
        assertTrue(incognito.getBooleanExtra("extra_called_from_within_app", false));

        // The tile's "links from the clipboard" flag travels on to the browser.
        Intent normal = launch(BrowserLauncherInternal.class, new Intent()
                .putExtra("extra_data", "MainActivity").putExtra("extra_url_list_from_clipboard", true));
        assertEquals(MainActivity.class.getName(), normal.getComponent().getClassName());
        assertTrue(normal.getBooleanExtra("extra_url_list_from_clipboard", false));
    }

    @Test
    public void aSharedThemeLinkOpensTheThemePreviewAndOtherLinksTheBrowser() {
        // The link is found in the shared text when the intent carries no data.
        Intent theme = launch(BrowserLauncher.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "new theme: https://theme-host.example/theme/id/42 enjoy"));
        assertEquals(CustomThemePreviewActivity.class.getName(), theme.getComponent().getClassName());
        assertEquals("https://theme-host.example/theme/id/42", theme.getDataString());

        Intent page = launch(BrowserLauncher.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "see https://127.0.0.1:9/page.html"));
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        // The browser gets the intent as it came, with the shared text.
        assertEquals("see https://127.0.0.1:9/page.html", page.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerEntriesOpenTheirBrowser() {
        assertEquals(MainActivity.class.getName(),
                launch(MainActivityLauncher.class, new Intent()).getComponent().getClassName());
        assertEquals(IncognitoActivity.class.getName(),
                launch(IncognitoActivityLauncher.class, new Intent()).getComponent().getClassName());
    }
}
