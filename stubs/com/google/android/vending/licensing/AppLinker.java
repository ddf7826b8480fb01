// Stand-in for the Google Play licensing library's LicenseChecker (here AppLinker).
// There is no licence server to reach here: the stand-in server always refuses, so every check
// answers notLinked and isLinked() is false. The app's licence check stays in force.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLinker {
    /** The answer of the stand-in licence server (LVL's NOT_LICENSED). */
    public static final String NOT_LICENSED = "NOT_LICENSED";

    public final Context context;
    public final LinkApp policy;
    public final String publicKey;

    public AppLinker(Context context, LinkApp policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /** Asks the licence server; the answer (always a refusal) is delivered on the main thread. */
    public void link(final AppLinkerCallback callback) {
        final boolean licensed = queryServer();
        policy.processServerResponse(licensed);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (policy.allowAccess()) {
                callback.linked("LICENSED");
            } else {
                callback.notLinked(NOT_LICENSED);
            }
        });
    }

    /** Synchronous form of the check. */
    public boolean isLinked() {
        policy.processServerResponse(queryServer());
        return policy.allowAccess();
    }

    private boolean queryServer() {
        // The stand-in licence server refuses every request.
        return false;
    }
}
