// Stand-in for org.chromium.support_lib_boundary.WebSettingsBoundaryInterface (the WebView
// support-library boundary, shipped inside the WebView APK; not served). Only the members the
// project calls.
package org.chromium.support_lib_boundary;

public interface WebSettingsBoundaryInterface {
    void setForceDark(int forceDarkMode);

    int getForceDark();

    void setAlgorithmicDarkeningAllowed(boolean allow);
}
