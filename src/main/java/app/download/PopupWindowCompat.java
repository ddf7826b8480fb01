/*
 * Wraps three PopupWindow calls in static methods that forward through nested holder classes:
 * LayoutImpl for window type and anchor overlap, DropDownImpl for showing below an anchor.
 * LayoutImpl also has the two matching getters, which the outer class does not expose.
 */
package app.download;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupWindowCompat {
    public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        LayoutImpl.setWindowLayoutType(popupWindow, layoutType);
    }

    public static void setOverlapAnchor(PopupWindow popupWindow, boolean overlapAnchor) {
        LayoutImpl.setOverlapAnchor(popupWindow, overlapAnchor);
    }

    /**
     * The offsets are pixels from the anchor, and gravity picks which anchor edge the popup lines
     * up with; for example, Gravity.END aligns the right edges.
     */
    public static void showAsDropDown(PopupWindow popupWindow, View anchor, int xoff, int yoff, int gravity) {
        DropDownImpl.showAsDropDown(popupWindow, anchor, xoff, yoff, gravity);
    }

    public static class DropDownImpl {
        public static void showAsDropDown(PopupWindow popupWindow, View anchor, int xoff, int yoff, int gravity) {
            popupWindow.showAsDropDown(anchor, xoff, yoff, gravity);
        }
    }

    public static class LayoutImpl {
        public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
            popupWindow.setWindowLayoutType(layoutType);
        }

        public static int getWindowLayoutType(PopupWindow popupWindow) {
            return popupWindow.getWindowLayoutType();
        }

        public static boolean getOverlapAnchor(PopupWindow popupWindow) {
            return popupWindow.getOverlapAnchor();
        }

        public static void setOverlapAnchor(PopupWindow popupWindow, boolean overlapAnchor) {
            popupWindow.setOverlapAnchor(overlapAnchor);
        }
    }
}
