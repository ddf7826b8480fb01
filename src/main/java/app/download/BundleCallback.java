/*
 * Receives a result Bundle together with the key that names that result.
 */
package app.download;

import android.os.Bundle;

public interface BundleCallback {
    void onResult(String resultKey, Bundle bundle);
}
