/*
 * Forwards three settings calls to a boundary object: the flag to algorithmic darkening, and the
 * int setting's get and set to force dark.
 */
package app.download;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

/** WebView settings reached through the WebView APK's boundary. */
public class CompatWebSettings {
    /**
     * Every method calls through this with no null test.
     */
    public final WebSettingsBoundaryInterface boundary;

    public CompatWebSettings(WebSettingsBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    public void setFlag(boolean flag) {
        boundary.setAlgorithmicDarkeningAllowed(flag);
    }

    public int getIntSetting() {
        return boundary.getForceDark();
    }

    public void setIntSetting(int value) {
        boundary.setForceDark(value);
    }
}
