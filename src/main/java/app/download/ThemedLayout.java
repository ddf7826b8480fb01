package app.download;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A layout whose children take the themed colours (BrowserSettings looks for it among a view's parents). */
public class ThemedLayout extends FrameLayout {
    public ThemedLayout(Context context) {
        super(context);
    }

    public ThemedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
