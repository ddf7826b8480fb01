package acr.browser.lightning.activity;

import android.app.Activity;

/**
 * The app-drawer entry of the private browser (enabled or disabled in the settings).
 */
public class IncognitoActivityLauncher extends BrowserLauncherAppDrawer {

    @Override
    public Class<? extends Activity> getActivityClass() {
        return IncognitoActivity.class;
    }
}
