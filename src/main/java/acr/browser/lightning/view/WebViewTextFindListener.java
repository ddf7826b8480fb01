package acr.browser.lightning.view;

/**
 * Receives the results of a find-in-page search on a web view.
 */
public interface WebViewTextFindListener {
    void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
}
