package acr.browser.lightning.activity;

/**
 * The normal browser: tabs keep cookies, cache and history.
 */
public class MainActivity extends BrowserActivity {

    @Override
    public boolean isIncognito() {
        return false;
    }
}
