/*
 * Delivers one result of type O, with lint's unknown-nullness check suppressed.
 */
package app.download;

import android.annotation.SuppressLint;

public interface ResultCallback<O> {
    void onResult(@SuppressLint("UnknownNullness") O result);
}
