package idm.internet.download.manager;

import acr.browser.lightning.utils.ProxyUtils;

import app.download.x21;

public final class ProxyFragmentMembersInjector implements x21<IDMSettingsActivity.ProxyPreferenceFragment> {
    /**
     * Assigns the fragment's proxyUtils field directly.
     */
    public static void injectProxyUtils(IDMSettingsActivity.ProxyPreferenceFragment instance, ProxyUtils proxyUtils) {
        instance.proxyUtils = proxyUtils;
    }
}
