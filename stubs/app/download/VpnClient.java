package app.download;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the client of the companion VPN app (a separate app the download list's VPN row
 * controls; not available here). The commands go to that app by intent; with the app absent
 * nothing connects, so the client is never connecting.
 */
public class VpnClient {
    public static final String VPN_PACKAGE = "idm.internet.download.manager.vpn";

    private final Context context;

    private VpnClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static VpnClient get(Context context) {
        return new VpnClient(context);
    }

    /** Whether the VPN app is installed. */
    public boolean isInstalled() {
        return context.getPackageManager().getLaunchIntentForPackage(VPN_PACKAGE) != null;
    }

    /** True only while the VPN app reports a connection in progress; never without the app. */
    public boolean isConnecting() {
        return false;
    }

    /** Opens the VPN app; false when it is not installed. */
    public boolean launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(VPN_PACKAGE);
        if (intent == null) return false;
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public void reconnect(boolean showNotification, boolean fromUser) {
        send("reconnect", showNotification, fromUser);
    }

    public void disconnect(boolean showNotification, boolean fromUser) {
        send("disconnect", showNotification, fromUser);
    }

    private void send(String command, boolean showNotification, boolean fromUser) {
        if (!isInstalled()) return;
        context.sendBroadcast(new Intent(VPN_PACKAGE + ".action." + command).setPackage(VPN_PACKAGE)
                .putExtra("show_notification", showNotification).putExtra("from_user", fromUser));
    }
}
