// Stand-in for the Google Play licensing library's policy (LVL ServerManagedPolicy, here named LinkApp).
// It keeps the last answer of the licence server; with no server answer the policy never allows.
package com.google.android.vending.licensing;

import android.content.Context;

public class LinkApp {
    public final Context context;
    public final Linker linker;
    public final boolean cached;
    private volatile boolean lastResponseLicensed = false;

    public LinkApp(Context context, Linker linker, boolean cached) {
        this.context = context;
        this.linker = linker;
        this.cached = cached;
    }

    /** Records the licence server's answer. */
    public void processServerResponse(boolean licensed) {
        lastResponseLicensed = licensed;
    }

    public boolean allowAccess() {
        return lastResponseLicensed;
    }
}
