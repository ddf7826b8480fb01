/*
 * The calls a tab (LightningView) makes back to the screen that hosts it: address and progress
 * updates, history, full-screen custom views, windows that pages open or close, file pickers for
 * uploads, snack messages, and access to the tab list, the theme and the fragment manager.
 */
package acr.browser.lightning.controller;

import acr.browser.lightning.activity.TabsManager;
import acr.browser.lightning.view.LightningView;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.fragment.app.FragmentManager;

import app.download.TaskHost;

/**
 * What a tab asks of the browser screen that shows it: address bar and progress, custom views,
 * windows opened and closed by pages, file choosers and messages.
 */
public interface UIController {

    void updateUrl(String url, boolean shortUrl);

    void updateProgress(int progress);

    void updateHistory(String title, String url);

    void tabChanged(LightningView tab, boolean scrollToTab);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, int requestedOrientation);

    void onHideCustomView();

    /**
     * resultMsg is the message from WebChromeClient.onCreateWindow that carries the WebView
     * transport; it must be sent once the new tab's WebView has been set on it.
     */
    void onCreateWindow(LightningView parent, String parentUrl, Message resultMsg, boolean closeParent, boolean background);

    void onCloseWindow(LightningView tab);

    /**
     * This chooser returns an array of Uris, while openFileChooser returns a single Uri.
     */
    void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params);

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    void showSnackView(String message, String action, Runnable onAction, boolean indefinite, int duration);

    TaskHost getLoadingOverlaySubject();

    TabsManager getTabModel();

    LightningView getTabById(int tabId);

    boolean isDarkTheme();

    FragmentManager getSupportFragmentManager();
}
