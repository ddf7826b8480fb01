/*
 * Starts one app component from system properties and reports what it shows. It builds an intent
 * from the start, start.action, start.data and start.extras properties, loads the class by name
 * and dispatches on its type. An activity is laid out at 1080 by 1920, drawn to target/start.png,
 * and its visible texts are printed. A service gets one start command, and a broadcast receiver
 * has onReceive called directly.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program under Robolectric, as the README's start command:
 * mvn -q test -Dtest=Start [-Dstart=CLASS] [-Dstart.action=A] [-Dstart.data=URI] [-Dstart.extras=k=v,k=v]
 * With no CLASS, starts the launcher activity of the manifest. Writes target/start.png of an
 * activity's window and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = new Intent();
        // An empty property means the launcher activity found in the app's own package.
        String name = System.getProperty("start", "");
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            // The first activity matching MAIN and LAUNCHER is taken; the intent keeps that action
            // and category.
            name = found.get(0).activityInfo.name;
            intent = launcher;
        }
        // The component is set in both cases, so the named class receives the intent.
        intent.setComponent(new ComponentName(app, name));
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) intent.setAction(action);
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        // Each pair splits at its first '='. For example, "a=1,b=x=y" gives a as "1" and b as
        // "x=y". Pieces with no '=' or starting with '=' are skipped, so an empty property adds
        // nothing. Every extra is a String.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Class<?> type;
        try {
            type = Class.forName(name);
        } catch (ClassNotFoundException notBuilt) {
            System.out.println("Not in the build yet: " + name + " (see the README's list); name another with -Dstart=CLASS");
            throw notBuilt;
        }
        System.out.println("Started: " + name);
        // A class that is none of these three types is only reported as started.
        if (Activity.class.isAssignableFrom(type)) {
            Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // Exact measure specs fix the size, so the picture does not depend on the default
            // display.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
            printTexts(root);
        } else if (Service.class.isAssignableFrom(type)) {
            // One start command with flags 0 and start id 1.
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Service running: " + service.getClass().getName());
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Broadcast delivered: " + intent);
        }
    }

    /**
     * Walks the tree depth first. A view that is not visible is skipped with its whole subtree,
     * and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("Text: " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
