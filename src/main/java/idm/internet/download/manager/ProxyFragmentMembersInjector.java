/*
 * Assigns the given ProxyUtils to a proxy preference fragment's proxyUtils field.
 */
package idm.internet.download.manager;

import acr.browser.lightning.utils.ProxyUtils;

public final class ProxyFragmentMembersInjector {
    public static void injectProxyUtils(IDMSettingsActivity.ProxyPreferenceFragment instance, ProxyUtils proxyUtils) {
        instance.proxyUtils = proxyUtils;
    }
}
