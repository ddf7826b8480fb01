/*
 * An activity that, when created, broadcasts only the service-tile exit action, without the
 * close_app broadcast, then moves its task to the background and finishes. Failures are shown or
 * printed, so finish still runs.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DbUtils2;

public class ExitDownloadService extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            sendBroadcast(new Intent("idm.internet.download.manager.plus:action_exit_service_tile"));
        }catch (Throwable t){
            DbUtils2.showError(getApplicationContext(), t.getMessage());
        }
        finally {
            try {
                // Moves the whole task, not just this activity, to the background before finish. A
                // failure here is only printed, so finish still runs.
                moveTaskToBack(true);
            }catch (Throwable ll){
                ll.printStackTrace();
            }
            finish();
        }
    }
}
