/*
 * Runs a one-shot check through the AppLinker library as soon as an instance is built and reports
 * the outcome to a FinishCallback as a single boolean. The constructor builds a Linker from
 * DbUtils2's key, the package name and a salt, and wraps it in a LinkApp. It hands that LinkApp
 * and DbUtils2's policy to an AppLinker, then starts linking with a LinkCallback. LinkCallback
 * maps linked to true and both notLinked and linkError to false, forwarding through notifyFinish,
 * which ignores a null FinishCallback.
 */
package idm.internet.download.manager;

import android.content.Context;

import app.download.DbUtils2;

import com.google.android.vending.licensing.AppLinker;
import com.google.android.vending.licensing.AppLinkerCallback;
import com.google.android.vending.licensing.LinkApp;
import com.google.android.vending.licensing.Linker;

public class AppLinkChecker {
    public final FinishCallback finishCallback;
    public AppLinker linker;
    public LinkCallback callback;

    public AppLinkChecker(Context packageContext, FinishCallback finishCallback) {
        this.finishCallback = finishCallback;
        LinkApp linkApp = null;
        // A failure here is swallowed and leaves linkApp null, so the same construction is tried
        // once more below; if that second try throws, the exception leaves the constructor.
        try {
            Linker linker = new Linker(DbUtils2.linkKey, packageContext.getPackageName(), DbUtils2.createSalt(packageContext, DbUtils2.getSaltSeed()));
            linkApp = new LinkApp(packageContext, linker, true);
        } catch (Throwable e) {
        }
        if (linkApp == null) {
            Linker linker = new Linker(DbUtils2.linkKey, packageContext.getPackageName(), DbUtils2.createSalt(packageContext, DbUtils2.getSaltSeed()));
            linkApp = new LinkApp(packageContext, linker, true);
        }

        linker = new AppLinker(packageContext, linkApp, DbUtils2.getPolicy());
        callback = new LinkCallback((success) -> notifyFinish(finishCallback, success));
        linker.link(callback);
    }

    public static void notifyFinish(FinishCallback finishCallback, boolean success) {
        if (finishCallback != null) {
            finishCallback.onFinish(success);
        }
    }

    public interface FinishCallback {
        void onFinish(boolean success);
    }

    public class LinkCallback implements AppLinkerCallback {
        public FinishCallback finishCallback;
        public boolean finished;

        public LinkCallback(FinishCallback finishCallback) {
            this.finishCallback = finishCallback;
        }


        @Override
        public void linkError(String response) {
            finished = true;
            finishCallback.onFinish(false);
        }

        @Override
        public void linked(String response) {
            finished = true;
            finishCallback.onFinish(true);
        }

        @Override
        public void notLinked(String response) {
            finished = true;
            finishCallback.onFinish(false);
        }
    }
}
