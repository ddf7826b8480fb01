/*
 * The show methods add this view at full size to a window's decor view and focus it. The
 * constructor turns the TapTarget's colours, sizes and typefaces into paints, and nothing is drawn
 * or acted on until the target's runNow callback sets ready. Each frame dims the window and draws
 * the target circle, its icon and its text at the target's position. Touch-ups and the back key go
 * to the EventListener.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full-window view over an activity or dialog that dims the screen, rings one target and shows
 * its title and description. A tap on the target, a tap elsewhere and the back key go to the
 * listener.
 */
@SuppressLint("ViewConstructor")
public class TargetOverlay extends View {
    /** What happens on the overlay's events; by default a target click or cancel dismisses it. */
    public static class EventListener {
        public void onTargetClick(TargetOverlay view) {
            view.dismiss();
        }

        public void onTargetCancel(TargetOverlay view) {
            view.dismiss();
        }

        /**
         * Taps outside the circle do nothing by default, so the overlay stays until the target is
         * hit or, when cancelable, backed out of.
         */
        public void onOutsideClick(TargetOverlay view) {
        }
    }

    public final ViewGroup parent;
    public final TapTarget target;
    public final EventListener listener;
    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public boolean ready;
    /**
     * Set once by dismiss, so that drawing, touches and the back key stop acting after removal.
     */
    public boolean dismissed;

    public TargetOverlay(Context context, ViewGroup parent, TapTarget target, EventListener listener) {
        super(context);
        this.parent = parent;
        this.target = target;
        // A null listener is replaced by the default one, so the event handlers can call listener
        // without null checks.
        this.listener = listener == null ? new EventListener() : listener;
        Integer outer = target.getOuterCircleColor(context);
        // The dim layer takes the outer circle colour with outerCircleAlpha when the target gives
        // one. Otherwise it uses dimColor unless that is -1, else black, with dimAlpha. For
        // example, no outer colour, dimColor -1 and dimAlpha 0.5 give black at alpha 127.
        int dim = outer != null ? outer : (target.dimColor != -1 ? target.dimColor : Color.BLACK);
        dimPaint.setColor(dim);
        dimPaint.setAlpha((int) (255 * (outer != null ? target.outerCircleAlpha : target.dimAlpha)));
        Integer circle = target.getTargetCircleColor(context);
        circlePaint.setColor(circle != null ? circle : Color.WHITE);
        Integer text = target.getTextColor(context);
        Integer title = target.getTitleTextColor(context);
        Integer description = target.getDescriptionTextColor(context);
        // Title and description each use their own colour first, then the shared text colour, then
        // white.
        titlePaint.setColor(title != null ? title : text != null ? text : Color.WHITE);
        descriptionPaint.setColor(description != null ? description : text != null ? text : Color.WHITE);
        titlePaint.setTextSize(target.getTitleTextSize(context));
        descriptionPaint.setTextSize(target.getDescriptionTextSize(context));
        if (target.titleTypeface != null) {
            titlePaint.setTypeface(target.titleTypeface);
        }
        if (target.descriptionTypeface != null) {
            descriptionPaint.setTypeface(target.descriptionTypeface);
        }
        // Focus is taken in touch mode too, so the back key reaches onKeyUp.
        setFocusable(true);
        setFocusableInTouchMode(true);
        target.runNow(() -> {
            ready = true;
            invalidate();
        });
    }

    public static TargetOverlay showForActivity(Activity activity, TapTarget target, EventListener listener) {
        return show(activity, (ViewGroup) activity.getWindow().getDecorView(), target, listener);
    }

    public static TargetOverlay showForDialog(Dialog dialog, TapTarget target, EventListener listener) {
        return show(dialog.getContext(), (ViewGroup) dialog.getWindow().getDecorView(), target, listener);
    }

    public static TargetOverlay show(Context context, ViewGroup decor, TapTarget target, EventListener listener) {
        TargetOverlay overlay = new TargetOverlay(context, decor, target, listener);
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
        return overlay;
    }

    public final int targetRadiusPx() {
        return ThemeUtils.dpToPx(getContext(), target.targetRadius);
    }

    /** The target's bounds in this view's coordinates. */
    public final Rect localBounds() {
        // The target's bounds are copied as screen coordinates, then shifted by this view's screen
        // position. A target at (100, 300) on screen, with the overlay at (0, 72), ends up at
        // (100, 228).
        Rect bounds = new Rect(target.getBounds());
        int[] offset = new int[2];
        getLocationOnScreen(offset);
        bounds.offset(-offset[0], -offset[1]);
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dismissed || !ready) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        Rect bounds = localBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), targetRadiusPx(), circlePaint);
        if (target.icon != null) {
            int save = canvas.save();
            canvas.translate(bounds.centerX() - target.icon.getBounds().width() / 2f,
                    bounds.centerY() - target.icon.getBounds().height() / 2f);
            target.icon.draw(canvas);
            canvas.restoreToCount(save);
        }
        // The text goes below the target when it sits in the upper half, else above it.
        int margin = ThemeUtils.dpToPx(getContext(), 24);
        // Kept at least 1 pixel, so a view narrower than the two margins never yields a zero or
        // negative layout width.
        int width = Math.max(1, getWidth() - 2 * margin);
        StaticLayout title = StaticLayout.Builder.obtain(target.title, 0, target.title.length(), titlePaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        StaticLayout description = target.description == null ? null
                : StaticLayout.Builder.obtain(target.description, 0, target.description.length(), descriptionPaint, width).build();
        int textHeight = title.getHeight() + (description == null ? 0 : description.getHeight());
        // In a 2000-pixel-high view, a target centred at y 400 puts the text top at 400 + radius +
        // margin. A target centred at y 1500 puts the text's bottom at 1500 - radius - margin.
        int top = bounds.centerY() < getHeight() / 2
                ? bounds.centerY() + targetRadiusPx() + margin
                : bounds.centerY() - targetRadiusPx() - margin - textHeight;
        int save = canvas.save();
        canvas.translate(margin, top);
        title.draw(canvas);
        if (description != null) {
            canvas.translate(0, title.getHeight());
            description.draw(canvas);
        }
        canvas.restoreToCount(save);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are always consumed, even before ready or after dismissal, so nothing under the
        // overlay receives them.
        if (dismissed || !ready) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect bounds = localBounds();
            double dx = event.getX() - bounds.exactCenterX();
            double dy = event.getY() - bounds.exactCenterY();
            // A hit is any point within targetRadiusPx of the centre. With a radius of 88 px, a
            // tap 60 px right and 70 px down is about 92 px away, so it counts as outside.
            if (Math.hypot(dx, dy) <= targetRadiusPx()) {
                listener.onTargetClick(this);
            } else {
                listener.onOutsideClick(this);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back cancels only a cancelable target that is still shown; other keys and cases get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && target.cancelable && !dismissed) {
            listener.onTargetCancel(this);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Takes the overlay off the window; later events are ignored. */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        parent.removeView(this);
    }
}
