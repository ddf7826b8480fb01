/*
 * Turns a platform WebSettings into a CompatWebSettings. It asks the held boundary converter for
 * the matching settings object and wraps that in a proxy implementing
 * WebSettingsBoundaryInterface. Each toCompat call builds a new wrapper.
 */
package app.download;

import android.webkit.WebSettings;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public class WebSettingsConverter {
    public final WebkitToCompatConverterBoundaryInterface converter;

    public WebSettingsConverter(WebkitToCompatConverterBoundaryInterface converter) {
        this.converter = converter;
    }

    public CompatWebSettings toCompat(WebSettings webSettings) {
        return new CompatWebSettings(ProxyFactory.createProxy(WebSettingsBoundaryInterface.class, this.converter.convertSettings(webSettings)));
    }
}
