/*
 * From Android 8 the system reports the current WebView provider directly; older systems look up
 * one fixed package.
 */
package app.download;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The WebView provider's package (null when it cannot be found). */
public final class PackageLookup {
    private PackageLookup() {
    }

    public static PackageInfo getPackageInfo(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            return android.webkit.WebView.getCurrentWebViewPackage();
        }
        try {
            // A missing package throws, and that gives null.
            return context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
        } catch (Exception e) {
            return null;
        }
    }
}
