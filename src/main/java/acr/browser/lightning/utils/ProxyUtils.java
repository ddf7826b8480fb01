package acr.browser.lightning.utils;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.ProxyInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Puts the browsing proxy of the settings in force for the web views (the process-wide proxy
 * properties), and takes it away when the setting is off.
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
        String[] schemes = {"http", "https"};
        for (String scheme : schemes) {
            if (enabled && proxy.getType() == ProxyInfo.Type.HTTP) {
                System.setProperty(scheme + ".proxyHost", proxy.getHost());
                System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getPort()));
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
        if (enabled && proxy.getType() != ProxyInfo.Type.HTTP) {
            System.setProperty("socksProxyHost", proxy.getHost());
            System.setProperty("socksProxyPort", String.valueOf(proxy.getPort()));
        } else {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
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
