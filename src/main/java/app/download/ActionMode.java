package app.download;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base for a contextual action mode. Subclasses provide the title, subtitle, custom view, menu and
 * lifecycle. This class only stores the tag and the title-optional flag, and events are reported
 * through the nested Callback.
 */
public abstract class ActionMode {
    /**
     * This class never interprets the tag; it is only returned by getTag, so any object or null
     * may be kept. It is public, so it can also be assigned without setTag.
     */
    public Object tag;

    /**
     * A Java field default makes this false until set. It is only read back through
     * isTitleOptional.
     */
    public boolean titleOptional;

    /**
     * Set a tag associated with this ActionMode.
     *
     * @param tag Tag to associate with this ActionMode
     * @see #getTag()
     */
    public void setTag(Object tag) {
        // Replaces any earlier tag and keeps the caller's object as given.
        this.tag = tag;
    }

    /**
     * Set the action mode's title.
     *
     * @param title Title text to set
     */
    public abstract void setTitle(CharSequence title);

    /**
     * Return the tag associated with this action mode.
     *
     * @return Tag associated with this ActionMode
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Set a custom view for this action mode.
     *
     * @param view Custom view to use
     */
    public abstract void setCustomView(View view);

    /**
     * Set the action mode's title resource.
     *
     * @param resId Resource ID of the title
     */
    public abstract void setTitle(int resId);

    /**
     * Set the action mode's subtitle.
     *
     * @param subtitle Subtitle text to set
     */
    public abstract void setSubtitle(CharSequence subtitle);

    /**
     * Set the action mode's subtitle resource.
     *
     * @param resId Resource ID of the subtitle
     */
    public abstract void setSubtitle(int resId);

    /**
     * Returns the current title.
     *
     * @return The current title.
     * @see #setTitle(CharSequence)
     */
    public abstract CharSequence getTitle();

    /**
     * Returns the current subtitle.
     *
     * @return The subtitle of the action mode.
     * @see #setSubtitle(CharSequence)
     */
    public abstract CharSequence getSubtitle();

    /**
     * Returns the current custom view.
     *
     * @return The current custom view.
     * @see #setCustomView(View)
     */
    public abstract View getCustomView();

    /**
     * Returns a MenuInflater for this ActionMode.
     *
     * @return A MenuInflater for this ActionMode.
     */
    public abstract MenuInflater getMenuInflater();

    /** Invalidate the action mode. */
    public abstract void invalidate();

    /** Finish and close this action mode. */
    public abstract void finish();

    /**
     * Returns the menu of actions that this action mode presents.
     *
     * @return The action mode's menu
     */
    public abstract Menu getMenu();

    /**
     * Returns whether this action mode is UI focusable.
     *
     * @return {@code true} if this action mode is UI focusable.
     */
    public abstract boolean isUiFocusable();

    /**
     * Sets whether the ActionMode title may be omitted from the view. The default is {@code false}.
     *
     * @param optional {@code true} if the title is optional
     */
    public void setTitleOptional(boolean optional) {
        // Only records the flag; nothing here triggers a relayout. It has effect only where a
        // subclass reads isTitleOptional.
        titleOptional = optional;
    }

    /**
     * Returns whether the ActionMode title may be omitted from the view.
     *
     * @return {@code true} if the title is optional
     */
    public boolean isTitleOptional() {
        return titleOptional;
    }

    /** Callback interface for action modes, handling events raised by an action mode. */
    public interface Callback {
        /**
         * Called when action mode is first created.
         *
         * @param mode ActionMode being created
         * @param menu Menu used to populate action buttons
         * @return true if the action mode should be created, false otherwise.
         */
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        /**
         * Called to refresh an action mode's action menu.
         *
         * @param mode ActionMode being prepared
         * @param menu Menu used to populate action buttons
         * @return true if the menu or action mode was updated, false otherwise.
         */
        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        /**
         * Called to report a click on an action button.
         *
         * @param mode The current ActionMode
         * @param item The item that was clicked
         * @return true if this callback handled the event, false otherwise.
         */
        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        /**
         * Called when an action mode is destroyed.
         *
         * @param mode The current ActionMode being destroyed
         */
        void onDestroyActionMode(ActionMode mode);
    }
}
