package acr.browser.lightning.app;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.download.CrashLogHandler;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.EventBus;

/**
 * The Application. Builds the app component once, for the process, opens the download
 * database, installs the crash-log handler and registers the activity and process lifecycle listener.
 */
public class BrowserApp extends Application {

    private static AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        DbUtils2.appContext = getApplicationContext();
        initApp(this, getApplicationContext());
        DownloadTaskManager.getInstance().initDatabase(this);
        DbUtils2.initProxyFactories();
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(Thread.getDefaultUncaughtExceptionHandler()));
        ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener();
        registerActivityLifecycleCallbacks(lifecycleListener);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
    }

    /**
     * Builds the app component if this process has none yet; screens call it before they inject.
     */
    public static synchronized void initApp(Application application, Context context) {
        if (appComponent == null) {
            appComponent = new AppComponent(new AppModule(application));
        }
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public static BrowserApp get(Context context) {
        return (BrowserApp) context.getApplicationContext();
    }

    public static EventBus getBus(Context context) {
        initApp(get(context), context);
        return appComponent.getBus();
    }
}
