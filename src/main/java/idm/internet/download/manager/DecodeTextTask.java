/*
 * Reads the bytes of a StorageFile built from encodedText off the UI thread, turns them into a
 * string and then fills editText with it.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.widget.EditText;

import app.download.DialogAsyncTask;
import app.download.StorageFile;

public class DecodeTextTask extends DialogAsyncTask {
    public final String encodedText;
    public String decodedText;
    public final MainActivity activity;
    public final EditText editText;

    public DecodeTextTask(MainActivity activity, Activity activity0, String encodedText, EditText editText) {
        super(activity0);
        this.activity = activity;
        this.encodedText = encodedText;
        this.editText = editText;
    }

    @Override
    public Void doInBackground() {
        StorageFile file = new StorageFile(this.encodedText);
        // new String(byte[]) decodes using the platform default charset.
        decodedText = new String(file.readBytes());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        editText.setText(decodedText);
        // After the text is replaced, the cursor moves to its end; for a 12-character result the
        // selection is at 12.
        editText.setSelection(editText.length());
    }
}
