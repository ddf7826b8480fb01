package acr.browser.lightning.view;

/**
 * A tap on a list row: its position and its item.
 */
public interface OnRecyclerViewItemClickListener<T> {
    void onItemClick(int position, T item);
}
