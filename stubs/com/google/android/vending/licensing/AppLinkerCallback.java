// Stand-in for the Google Play licensing library's LicenseCheckerCallback (here AppLinkerCallback).
package com.google.android.vending.licensing;

public interface AppLinkerCallback {
    void linked(String response);

    void notLinked(String response);

    void linkError(String response);
}
