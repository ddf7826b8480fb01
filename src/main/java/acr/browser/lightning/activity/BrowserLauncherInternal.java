package acr.browser.lightning.activity;

/**
 * The app's own way into the browser (tiles, links opened from the download list): the same
 * forwarding as BrowserLauncher, with "extra_data" naming MainActivity or IncognitoActivity.
 */
public class BrowserLauncherInternal extends BrowserLauncher {
}
