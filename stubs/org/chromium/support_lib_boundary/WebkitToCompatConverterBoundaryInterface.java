// Stand-in for org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface (the
// WebView support-library boundary; not served). Only the members the project calls.
package org.chromium.support_lib_boundary;

import android.webkit.WebSettings;

import java.lang.reflect.InvocationHandler;

public interface WebkitToCompatConverterBoundaryInterface {
    /** The WebView's own settings object behind the given settings, as an invocation handler. */
    InvocationHandler convertSettings(WebSettings webSettings);
}
