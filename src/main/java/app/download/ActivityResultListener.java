/*
 * Declares one callback that takes an activity's request code, result code and result Intent, and
 * returns a boolean.
 */
package app.download;

import android.content.Intent;

public interface ActivityResultListener {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
