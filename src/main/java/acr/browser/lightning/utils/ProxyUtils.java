package acr.browser.lightning.utils;

import android.app.Activity;
import android.app.Application;

import app.download.DbUtils2;
import app.download.ProxyHelper;
import app.download.ProxyInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Puts the browsing proxy of the settings in force for the web views through ProxyHelper (the
 * process-wide proxy properties, SOCKS version and user, and the WebView's proxy change notice),
 * and takes it away when the setting is off.
 */
@Singleton
public class ProxyUtils {

    private volatile boolean initialized;
    private String appliedKey;

    @Inject
    public ProxyUtils() {
    }

    /**
     * Reads the browsing proxy setting again and applies it when it changed since the last call
     * (or always when force).
     */
    public synchronized void updateProxySettings(Activity activity, boolean force) {
        ProxyInfo proxy = DbUtils2.getProxyPreference(activity.getApplicationContext(), false);
        boolean enabled = proxy != null && proxy.isEnabled();
        String key = enabled ? proxy.getType() + "://" + proxy.getHost() + ":" + proxy.getPort() : "";
        if (initialized && !force && key.equals(appliedKey)) {
            return;
        }
        if (enabled) {
            ProxyHelper.setProxy(Application.class.getName(), activity.getApplicationContext(), proxy.getHost(), proxy.getPort(), proxy);
        } else {
            ProxyHelper.resetAndSetProxy(Application.class.getName(), activity.getApplicationContext());
        }
        appliedKey = key;
        initialized = true;
    }

    /**
     * The proxy settings changed: the next update applies them whatever was applied before.
     */
    public synchronized void resetInitialization() {
        initialized = false;
    }
}
