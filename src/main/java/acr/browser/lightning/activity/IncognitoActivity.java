package acr.browser.lightning.activity;

/**
 * The private browser: tabs keep no history, cache or third-party cookies.
 */
public class IncognitoActivity extends BrowserActivity {

    @Override
    public boolean isIncognito() {
        return true;
    }
}
