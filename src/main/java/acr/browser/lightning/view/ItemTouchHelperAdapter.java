package acr.browser.lightning.view;

/**
 * An adapter whose rows can be dragged to another place and swiped away.
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /** Called when a drag or swipe is over. */
    void onItemIdle();
}
