/*
 * Disables the MainActivityLauncher component, sets preference value 0 to true, shows a success
 * toast and finishes; on any error it shows the message and still finishes.
 */
package acr.browser.lightning.activity;

import android.content.ComponentName;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

public class DisableMainActivityLauncher extends AppCompatActivity {
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// newState 2 is COMPONENT_ENABLED_STATE_DISABLED and flag 1 is DONT_KILL_APP, so the
			// change does not kill the app process.
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, MainActivityLauncher.class), 2, 1);
			DbUtils2.getPreferences(getApplicationContext()).setValue(0, true);
			DbUtils2.showToast(getApplicationContext(), getString(R.string.success_action));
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
