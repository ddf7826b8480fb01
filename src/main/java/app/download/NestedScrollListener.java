/*
 * Extends ScrollHandler with a nested-scroll callback that takes consumed and unconsumed
 * distances, a type and a consumed array.
 */
package app.download;

import android.view.View;

public interface NestedScrollListener extends ScrollHandler {
    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed);
}
