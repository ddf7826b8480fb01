package app.download;

import android.webkit.WebSettings;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * What the installed WebView APK offers through its support-library boundary: its feature names
 * and a converter of settings. Without such a WebView there are no features and no converter.
 */
public final class CompatSettingsProvider {
    public static volatile CompatSettingsProvider instance;

    public final WebkitToCompatConverterBoundaryInterface converter;
    public final String[] webViewFeatures;

    public CompatSettingsProvider(WebkitToCompatConverterBoundaryInterface converter, String[] webViewFeatures) {
        this.converter = converter;
        this.webViewFeatures = webViewFeatures;
    }

    public static CompatSettingsProvider getInstance() {
        if (instance == null) {
            synchronized (CompatSettingsProvider.class) {
                if (instance == null) {
                    instance = new CompatSettingsProvider(null, new String[0]);
                }
            }
        }
        return instance;
    }

    public String[] getWebViewFeatures() {
        return webViewFeatures;
    }

    public CompatWebSettings convertSettings(WebSettings settings) {
        if (converter == null) {
            throw StringUtil.unsupportedFeatureException();
        }
        return new WebSettingsConverter(converter).toCompat(settings);
    }
}
