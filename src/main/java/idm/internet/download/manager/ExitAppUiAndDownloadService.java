/*
 * An activity that, when created, broadcasts the service-tile exit action and a service-stopped
 * action carrying close_app=true, then finishes at once. A failure is shown through
 * DbUtils2.showError, and the finally block still closes the activity.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DbUtils2;

public class ExitAppUiAndDownloadService extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            sendBroadcast(new Intent("idm.internet.download.manager.plus:action_exit_service_tile"));
            sendBroadcast(new Intent("idm.internet.download.manager.plus:action_service_stopped").putExtra("close_app", true));
        }catch (Throwable t){
            DbUtils2.showError(getApplicationContext(), t.getMessage());
        }
        finally {
            finish();
        }
    }
}
