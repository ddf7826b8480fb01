/*
 * Routes one flag setting and one int setting to one of two backends: the framework call when
 * StringUtil reports the feature as built in, otherwise the converted compat settings object.
 * getCompatSettings performs that conversion again on each call through the CompatSettingsProvider
 * singleton.
 */
package app.download;

import android.webkit.WebSettings;

/**
 * Compatibility version of {@link android.webkit.WebSettings}
 * <p>
 * Each setting uses the framework implementation when available, otherwise
 * the WebView compat implementation, and throws if neither supports it.
 */
public class WebSettingsCompat {

    public WebSettingsCompat() {
    }

    public static void setFlag(WebSettings settings, boolean flag) {
        // The framework is checked first, so when both backends report support the platform path
        // wins and no compat object is created.
        if (StringUtil.flagFeature.isSupportedByFramework()) {
            PlatformFlagSettings.set(settings, flag);
        } else if (StringUtil.flagFeature.isSupportedByWebView()) {
            getCompatSettings(settings).setFlag(flag);
        } else {
            throw StringUtil.unsupportedFeatureException();
        }
    }

    /**
     * The getter and setter test the same intSettingFeature, so a value written through one
     * backend is read back through that same backend.
     */
    @Deprecated
    public static int getIntSetting(WebSettings settings) {
        if (StringUtil.intSettingFeature.isSupportedByFramework()) {
            return PlatformIntSettings.get(settings);
        } else if (StringUtil.intSettingFeature.isSupportedByWebView()) {
            return getCompatSettings(settings).getIntSetting();
        } else {
            throw StringUtil.unsupportedFeatureException();
        }
    }

    public static CompatWebSettings getCompatSettings(WebSettings settings) {
        return CompatSettingsProvider.getInstance().convertSettings(settings);
    }

    @Deprecated
    public static void setIntSetting(WebSettings settings, int value) {
        if (StringUtil.intSettingFeature.isSupportedByFramework()) {
            PlatformIntSettings.set(settings, value);
        } else if (StringUtil.intSettingFeature.isSupportedByWebView()) {
            getCompatSettings(settings).setIntSetting(value);
        } else {
            throw StringUtil.unsupportedFeatureException();
        }
    }
}
