package app.download;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/** A toast placed with a gravity and offset (and an own view when given). */
public final class ToastCompat {
    private ToastCompat() {
    }

    public static Toast makeToast(Context context, CharSequence text, View view, int gravity, int xOffset, int duration,
            boolean unused1, boolean unused2) {
        Toast toast = Toast.makeText(context, text, duration);
        if (view != null) {
            toast.setView(view);
        }
        if (gravity != 0) {
            toast.setGravity(gravity, xOffset, 0);
        }
        return toast;
    }
}
