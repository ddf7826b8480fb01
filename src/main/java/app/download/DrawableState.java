/*
 * Holds one set of view styling values, such as a background drawable, color lists, text
 * directions, padding, sizes, line counts, a mode and flags, with a lazily made shared instance.
 * All public fields can be changed by any caller. Every direction starts as START except
 * horizontalEnd, which starts as END.
 */
package app.download;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class DrawableState {

    public TextDirection verticalEnd;

    public Drawable background = null;
    public ColorStateList colorPrimary = null;
    public ColorStateList colorSecondary = null;
    public ColorStateList colorTertiary = null;

    public TextDirection defaultDirection;
    public static DrawableState instance;

    public boolean enabled = false;
    public int gravity = 0;
    public TextDirection horizontalEnd;

    public int heightPx = 0;

    public int level = 0;
    public int maxLines = 0;
    public int minLines = 0;
    public int mode = 0;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int paddingTop = 0;
    public ColorStateList textColor = null;

    public int textSize = 0;
    public int widthPx = 0;

    public TextDirection verticalStart;
    public TextDirection horizontalStart;


    public int flags = 0;


    public DrawableState() {
        TextDirection textDirection = TextDirection.START;
        this.defaultDirection = textDirection;
        this.horizontalStart = textDirection;
        this.horizontalEnd = TextDirection.END;
        this.verticalStart = textDirection;
        this.verticalEnd = textDirection;
    }

    /**
     * With z false, nothing is created, so this returns null until some call with z true has made
     * the shared instance.
     */
    public static DrawableState getInstance(boolean z) {
        if (DrawableState.instance == null && z) {
            DrawableState.instance = new DrawableState();
        }
        return DrawableState.instance;
    }

    /**
     * Asks for creation, so a missing shared instance is made here first.
     */
    public static DrawableState getInstance() {
        return getInstance(true);
    }

}
