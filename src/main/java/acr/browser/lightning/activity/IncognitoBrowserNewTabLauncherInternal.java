/*
 * Starts IncognitoActivity with "extra_open_new_tab" set, reordering an existing instance to the
 * front and marking the launch as in-app, then finishes; errors are shown and the activity still
 * finishes.
 */
package acr.browser.lightning.activity;

import android.content.Intent;
import android.os.Bundle;

import app.download.DbUtils2;

public class IncognitoBrowserNewTabLauncherInternal extends MyAppCompatActivity {
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = new Intent(this, IncognitoActivity.class);
			intent.putExtra("extra_open_new_tab", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true);
			startActivity(intent);
			finish();
		} catch (Throwable e) {
			try {
				DbUtils2.showError(getApplicationContext(), e.getMessage());
			} finally {
				finish();
			}
		}
	}
}
