/*
 * Abstract trampoline: subclasses name the target through getActivityClass. onCreate forwards the
 * launch intent there, keeping only the launched-from-history flag, and adds reorder-to-front and
 * the in-app extra before finishing. On any error it shows the message and still finishes.
 */
package acr.browser.lightning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.download.DbUtils2;

public abstract class BrowserLauncherAppDrawer extends MyAppCompatActivity {
	public abstract Class<? extends Activity> getActivityClass();
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = getIntent();
			if (intent == null) {
				intent = new Intent();
			} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			} else {
				intent.setFlags(0);
			}
			intent.setClass(getApplicationContext(), getActivityClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true);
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
