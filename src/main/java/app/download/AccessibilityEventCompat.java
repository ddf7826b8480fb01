/*
 * Static helpers that set and read an AccessibilityEvent's content change types. The outer methods
 * forward to the nested class, whose methods call the event's own accessors directly with no
 * version check.
 */
package app.download;

import android.view.accessibility.AccessibilityEvent;

public final class AccessibilityEventCompat {
    public static class ContentChangeApi19 {
        public static void setContentChangeTypes(AccessibilityEvent event, int contentChangeTypes) {
            event.setContentChangeTypes(contentChangeTypes);
        }

        public static int getContentChangeTypes(AccessibilityEvent event) {
            return event.getContentChangeTypes();
        }
    }

    public static void setContentChangeTypes(AccessibilityEvent event, int contentChangeTypes) {
        ContentChangeApi19.setContentChangeTypes(event, contentChangeTypes);
    }

    public static int getContentChangeTypes(AccessibilityEvent event) {
        return ContentChangeApi19.getContentChangeTypes(event);
    }
}
