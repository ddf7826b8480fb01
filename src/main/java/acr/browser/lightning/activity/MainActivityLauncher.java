package acr.browser.lightning.activity;

import android.app.Activity;

/**
 * The app-drawer entry of the normal browser (enabled or disabled in the settings).
 */
public class MainActivityLauncher extends BrowserLauncherAppDrawer {

    @Override
    public Class<? extends Activity> getActivityClass() {
        return MainActivity.class;
    }
}
