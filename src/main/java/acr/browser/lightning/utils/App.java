package acr.browser.lightning.utils;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the app pickers list it: its label, package, activity and icon.
 */
public class App {
    private final String appName;
    private final String packageName;
    private final String className;
    private final Drawable icon;

    public App(String appName, String packageName, String className, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.className = className;
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The activity of the app that is started (its launcher activity).
     */
    public String getClassName() {
        return className;
    }

    public Drawable getIcon() {
        return icon;
    }
}
