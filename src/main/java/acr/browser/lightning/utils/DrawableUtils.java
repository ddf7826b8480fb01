package acr.browser.lightning.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Small pictures drawn in code.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * A width x height picture: a rectangle of color with corners rounded by cornerRadius pixels,
     * and text centred on it in white.
     */
    public static Bitmap getRoundedTextImage(String text, int width, int height, int color, float cornerRadius) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(Math.min(width, height) / (text.length() > 2 ? 3f : 2f));
        float baseline = height / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, width / 2f, baseline, paint);
        return bitmap;
    }
}
