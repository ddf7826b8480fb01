/*
 * Forwards straight to the tile settings fragment of IDMSettingsActivity in a new task. It
 * finishes in every case, and a launch failure shows its message in a toast.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DbUtils2;

public class IDMTileSettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            Bundle args = new Bundle();
            AppSettingInfo ai = new AppSettingInfo();
            // The actions 2 to 5 match the values that the primary to quaternary tile services
            // return from getSlot.
            ai.setPrimaryTileAction(2);
            ai.setSecondaryTileAction(3);
            ai.setTertiaryTileAction(4);
            ai.setQuaternaryTileAction(5);
            args.putParcelable("ext_app_setting", ai);
            // ":android:show_fragment" and ":android:show_fragment_args" are the extra keys
            // Android's PreferenceActivity reads to open a given fragment with arguments.
            startActivity(new Intent(this, IDMSettingsActivity.class).putExtra(":android:show_fragment", IDMSettingsActivity.TILE_SETTINGS_FRAGMENT)
                    .putExtra(":android:show_fragment_args", args).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            DbUtils2.showErrorToast(getApplicationContext(), t.getMessage());
        } finally {
            finish();
        }
    }
}
