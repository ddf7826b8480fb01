package acr.browser.lightning.view;

/**
 * An adapter whose rows can be dragged to another place and swiped away.
 */
public interface ItemTouchHelperAdapter {
    boolean isLongPressDragEnabled();

    boolean isItemViewSwipeEnabled();

    /** Whether the row at this position may be dragged or swiped at all. */
    boolean isMovable(int position);

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /** Called when a drag or swipe is over. */
    void onItemIdle();
}
