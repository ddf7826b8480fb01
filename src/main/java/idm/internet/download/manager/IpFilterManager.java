/*
 * Loads an IP block list from a .dat or .p2p file into a native ip_filter and reports the outcome
 * through FilterCallback. A null path means "use the settings": the saved path when the filter is
 * enabled, otherwise none. After the first load, a null-path call returns at once. A non-null path
 * always reloads. loaded, filePath and ipFilter are shared state that each call replaces.
 */
package idm.internet.download.manager;

import android.text.TextUtils;

import com.obmerix.jlibtorrent.swig.ip_filter;

import app.download.DbUtils2;
import app.download.IpFilterLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class IpFilterManager {

    public String filePath;
    public final AtomicBoolean loaded = new AtomicBoolean(false);
    public ip_filter ipFilter;

    public interface FilterCallback {
        void onResult(boolean loaded, String filepath);
    }

    public void loadFilter(FilterCallback callback, String filePath) {
        // A null-path call after a load returns without invoking the callback at all.
        if (filePath == null && loaded.get()) {
            return;
        }
        if (filePath == null) {
            if (!DbUtils2.getSettings(DbUtils2.getAppContext()).isIpFilterEnabled()) {
                this.filePath = null;
            } else  {
                filePath = DbUtils2.getSettings(DbUtils2.getAppContext()).getIpFilterPath();
                this.filePath = filePath;
            }
        } else {
            this.filePath = filePath;
        }
        // loaded becomes true before the file is read, so a failed load is not retried by later
        // null-path calls.
        this.loaded.set(true);
        // An empty or null path frees any existing native filter and reports success with that
        // path.
        if (TextUtils.isEmpty(filePath)) {
            if (ipFilter != null) {
                ipFilter.delete();
                ipFilter = null;
            }
            callback.onResult(true, this.filePath);
            return;
        }
        boolean result = false;
        try {
            // The previous native filter is freed with delete before it is replaced, because SWIG
            // objects hold native memory.
            if (this.ipFilter != null) {
                this.ipFilter.delete();
            }
            this.ipFilter = new ip_filter();
            AtomicBoolean atomicBoolean = new AtomicBoolean(false);

            // The extension check ignores case. Any other extension leaves the flag false, so the
            // new filter is freed and false is reported.
            if (filePath.toLowerCase().endsWith(".dat")) {
                atomicBoolean.set(IpFilterLoader.loadDat(filePath, ipFilter));
            } else if (filePath.toLowerCase().endsWith(".p2p")) {
                atomicBoolean.set(IpFilterLoader.loadP2p(filePath, ipFilter));
            }
            if (!atomicBoolean.get()) {
                ipFilter.delete();
                ipFilter = null;
            }
            // If loading throws, the partial filter is dropped and false is reported.
            result = atomicBoolean.get();
        } catch (Throwable ignored) {
            if (ipFilter != null) {
                ipFilter.delete();
                ipFilter = null;
            }
        }
        callback.onResult(result, this.filePath);
    }

    /**
     * Never returns null. With no loaded filter, each call returns a new empty ip_filter.
     */
    public ip_filter getIpFilter() {
        return this.ipFilter != null ? this.ipFilter : new ip_filter();
    }
}
