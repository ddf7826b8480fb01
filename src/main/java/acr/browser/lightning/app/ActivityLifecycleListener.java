/*
 * Tracks activity lifecycles and reports browser state to DownloadHelper. onActivityCreated and
 * onActivityDestroyed set and clear two flags recording whether an incognito or a normal browser
 * activity exists. The first activity created triggers a one-time startup check that may restore a
 * session using the injected HistoryDatabase. onStateChanged combines those flags with
 * ON_START/ON_STOP events to update DownloadHelper's browser state and its isForeground flag.
 * Resume, stop and destroy events are forwarded to DownloadHelper's tracking calls.
 */
package acr.browser.lightning.app;

import acr.browser.lightning.activity.IncognitoActivity;
import acr.browser.lightning.activity.MainActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.utils.MemoryLeakUtils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import androidx.lifecycle.LifecycleOwner;

import idm.internet.download.manager.DownloadHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks,
        LifecycleEventObserver {

    private static final String TAG = "ActivityLifecycle";

    @Inject
    protected HistoryDatabase mHistoryDatabase;

    private final AtomicBoolean appCreated = new AtomicBoolean(false);

    private final AtomicBoolean hasIncognitoBrowser = new AtomicBoolean(false);
    private final AtomicBoolean hasNormalBrowser = new AtomicBoolean(false);

    public ActivityLifecycleListener() {
        // Injection happens in the constructor, so mHistoryDatabase is already set before any
        // callback can reach restoreSession.
        BrowserApp.getAppComponent().inject(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // IncognitoActivity is tested first, so an activity that is an instance of both types only
        // sets the incognito flag.
        if (activity instanceof IncognitoActivity) {
            hasIncognitoBrowser.set(true);
        } else if (activity instanceof MainActivity) {
            hasNormalBrowser.set(true);
        }

        // Runs once per listener instance, on the first activity created. Only startup states 3
        // and 2 restore a session; the last argument is true only for state 3.
        if (!appCreated.get()) {
            appCreated.set(true);
            int state = DownloadHelper.getStartupState();
            if (state == 3 || state == 2) {
                DownloadHelper.updateBrowserState(false, false);
                DownloadHelper.restoreSession(TAG, activity, mHistoryDatabase, state == 3);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        DownloadHelper.trackActivityResumed(activity, activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        DownloadHelper.trackActivityStopped(activity, activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroy is reported through the same stopped-tracking call that onActivityStopped
        // uses.
        DownloadHelper.trackActivityStopped(activity, activity.getClass().getName());

        if (activity instanceof IncognitoActivity) {
            hasIncognitoBrowser.set(false);
        } else if (activity instanceof MainActivity) {
            hasNormalBrowser.set(false);
        }

        // Any Throwable from the cleanup is swallowed so it never escapes the lifecycle callback.
        try {
            MemoryLeakUtils.clearNextServedView(activity, BrowserApp.get(activity));
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Before any activity has been created, only the foreground flag is updated. With a
        // browser open, ON_STOP passes true as the first argument. For example, ON_STOP with an
        // incognito browser alive gives (true, true). With no browser open, (false, false) is
        // always sent.
        if (appCreated.get()) {
            if (hasNormalBrowser.get() || hasIncognitoBrowser.get()) {
                DownloadHelper.updateBrowserState(event == Lifecycle.Event.ON_STOP, hasIncognitoBrowser.get());
            } else {
                DownloadHelper.updateBrowserState(false, false);
            }
        }


        // Events other than ON_START and ON_STOP leave isForeground as it was.
        if (event == Lifecycle.Event.ON_START) {
            DownloadHelper.isForeground.set(true);
        } else if (event == Lifecycle.Event.ON_STOP) {
            DownloadHelper.isForeground.set(false);
        }

    }
}
