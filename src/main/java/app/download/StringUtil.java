package app.download;

import android.os.Build;

/**
 * WebView features by name: each is supported by the framework from an API level on, or by the
 * WebView APK when it reports the feature.
 */
public final class StringUtil {
    /** Algorithmic darkening of web content (framework API 33). */
    public static final Feature flagFeature = new Feature("ALGORITHMIC_DARKENING", 33);
    /** The force-dark mode of a WebView (framework API 29). */
    public static final Feature intSettingFeature = new Feature("FORCE_DARK", 29);
    public static final Feature[] FEATURES = {flagFeature, intSettingFeature};

    private StringUtil() {
    }

    /** Whether the named feature can be used, through the framework or the WebView APK. */
    public static boolean isValid(String feature) {
        for (Feature f : FEATURES) {
            if (f.name.equals(feature)) {
                return f.isSupportedByFramework() || f.isSupportedByWebView();
            }
        }
        return false;
    }

    public static UnsupportedOperationException unsupportedFeatureException() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }

    public static final class Feature {
        public final String name;
        public final int minSdk;

        public Feature(String name, int minSdk) {
            this.name = name;
            this.minSdk = minSdk;
        }

        public boolean isSupportedByFramework() {
            return Build.VERSION.SDK_INT >= minSdk;
        }

        public boolean isSupportedByWebView() {
            for (String supported : CompatSettingsProvider.getInstance().getWebViewFeatures()) {
                if (supported.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
