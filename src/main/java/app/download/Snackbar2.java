package app.download;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * A short message: a Snackbar at the given view, or a Toast when only a context is given.
 * The duration is a Snackbar length (-1 short, 0 long).
 */
public final class Snackbar2 {

    private final Snackbar snackbar;
    private final Toast toast;

    private Snackbar2(Snackbar snackbar, Toast toast) {
        this.snackbar = snackbar;
        this.toast = toast;
    }

    public static Snackbar2 make(View view, CharSequence text, int duration) {
        return new Snackbar2(Snackbar.make(view, text == null ? "" : text, duration), null);
    }

    public static Snackbar2 make(View view, CharSequence text) {
        return make(view, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar2 make(View view, int res, int duration) {
        return make(view, view.getContext().getText(res), duration);
    }

    public static Snackbar2 make(View view, int res) {
        return make(view, res, Snackbar.LENGTH_LONG);
    }

    public static Snackbar2 make(Context context, CharSequence text, int duration) {
        return new Snackbar2(null, Toast.makeText(context, text, duration == Snackbar.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG));
    }

    public static Snackbar2 make(Context context, int res, int duration) {
        return make(context, context.getText(res), duration);
    }

    public Snackbar2 setAction(CharSequence text, View.OnClickListener listener) {
        if (snackbar != null) snackbar.setAction(text, listener);
        return this;
    }

    public void show() {
        if (snackbar != null) snackbar.show();
        else toast.show();
    }

    public void dismiss() {
        if (snackbar != null) snackbar.dismiss();
        else toast.cancel();
    }
}
