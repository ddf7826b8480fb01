/*
 * Static wrappers that pass gravity calculations unchanged to Android's Gravity class. The outer
 * apply goes through the nested GravityLayout, which holds every placement overload.
 */
package app.download;

import android.graphics.Rect;
import android.view.Gravity;

public final class GravityHelper {

    /**
     * Turns relative START/END bits into absolute LEFT/RIGHT for the given layout direction.
     */
    public static int getAbsoluteGravity (int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }

    public static void apply (int gravity, int w, int h, Rect container, Rect outRect, int layoutDirection) {
        GravityLayout.apply(gravity, w, h, container, outRect, layoutDirection);
    }

    public static class GravityLayout {

        public static void apply (int gravity, int w, int h, Rect container, Rect outRect, int layoutDirection) {
            Gravity.apply(gravity, w, h, container, outRect, layoutDirection);
        }

        /**
         * Same placement as the plain overload, but xAdj and yAdj also offset the result from the
         * container edge.
         */
        public static void apply (int gravity, int w, int h, Rect container, int xAdj, int yAdj, Rect outRect, int layoutDirection) {
            Gravity.apply(gravity, w, h, container, xAdj, yAdj, outRect, layoutDirection);
        }

        /**
         * Changes inoutObj in place so that it fits within display.
         */
        public static void applyDisplay (int gravity, Rect display, Rect inoutObj, int layoutDirection) {
            Gravity.applyDisplay(gravity, display, inoutObj, layoutDirection);
        }

    }

}
