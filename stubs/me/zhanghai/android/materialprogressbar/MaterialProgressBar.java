package me.zhanghai.android.materialprogressbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for MaterialProgressBar of me.zhanghai.android.materialprogressbar:library, which is not served here (or is called by names its served version lacks).
 * Only the members the code calls, with their real behaviour.
 */
public class MaterialProgressBar extends android.widget.ProgressBar {

    public MaterialProgressBar(Context context) {
        super(context);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
