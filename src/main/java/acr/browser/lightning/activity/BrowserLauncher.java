/*
 * Trampoline activity that forwards its launch intent and then finishes. Theme URIs go to
 * CustomThemePreviewActivity. Everything else goes to MainActivity or IncognitoActivity, chosen
 * from the "extra_data" extra or from the browser in current use. Errors are shown through
 * DbUtils2.showError, and the activity finishes in every case.
 */
package acr.browser.lightning.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.download.DbUtils2;

import idm.internet.download.manager.CustomThemePreviewActivity;

public class BrowserLauncher extends MyAppCompatActivity {
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = getIntent();
			// Incoming flags are dropped except FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so the
			// forwarded intent carries only that flag plus the ones added below.
			if (intent == null) {
				intent = new Intent();
			} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			} else {
				intent.setFlags(0);
			}
			// Sanitizing works on a copy used only for the theme check; the unsanitized intent is
			// the one forwarded to the browser.
			Intent sanitizedIntent = new Intent(intent);
			DbUtils2.sanitizeIntent(sanitizedIntent, null, false, false);
			if (DbUtils2.isThemeUri(sanitizedIntent.getData())) {
				sanitizedIntent.setClass(getApplicationContext(), CustomThemePreviewActivity.class);
				startActivity(sanitizedIntent);
				finish();
				return;
			}
			String dataClassStr = intent.getStringExtra("extra_data");
			boolean isEmpty = TextUtils.isEmpty(dataClassStr);
			// An explicit target wins; otherwise follow the browser currently in use
			Class cls = MainActivity.class;
			if (isEmpty) {
				if (MainActivity.class.equals(BrowserActivity.getCurrentBrowserClass())) {
					cls = MainActivity.class;
				} else {
					// Trace: z is false, so incognito is chosen, when the current browser is
					// IncognitoActivity or incognito is enabled in preferences; otherwise cls
					// stays MainActivity.
					boolean z = !IncognitoActivity.class.equals(BrowserActivity.getCurrentBrowserClass()) && !DbUtils2.getPreferences(getApplicationContext()).isIncognitoEnabled();
					if (!z) {
						cls = IncognitoActivity.class;
					}
				}
			} else if (dataClassStr.equals("IncognitoActivity")) {
				cls = IncognitoActivity.class;
			}
			intent.setClass(getApplicationContext(), cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true);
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
