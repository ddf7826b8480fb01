/*
 * Implements an ActionMode on top of an existing ActionBarContextView. Title, subtitle, custom
 * view and title-optional state are read from and written to that view, while menu events go
 * through a MenuBuilder this class creates. Item selections and menu mode changes arrive through
 * MenuBuilder.Callback and are passed on to the supplied ActionMode.Callback. finish() notifies
 * that callback once; later calls do nothing.
 */
package app.download;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ToolbarActionMode extends ActionMode implements MenuBuilder.Callback {
    public Context context;
    public ActionBarContextView contextView;
    public Callback callback;
    public MenuBuilder menu;
    public boolean finished;
    public boolean titleOptional;

    /**
     * Held weakly, so the mode does not keep a removed custom view alive; getCustomView returns
     * null once the view is collected.
     */
    public WeakReference<View> customViewRef;

    public ToolbarActionMode(Context context, ActionBarContextView contextView, Callback callback, boolean isTitleOptional) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;
        // The menu uses the context view's context, and 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM.
        // Registering this class as the menu callback routes item clicks to onMenuItemSelected.
        this.menu = new MenuBuilder(contextView.getContext()).setDefaultShowAsAction(1);
        this.menu.setCallback(this);
        this.titleOptional = isTitleOptional;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return new SupportMenuInflater(contextView.getContext());
    }

    /** The constructor's flag: whether this mode's view may take focus. */
    @Override
    public boolean isUiFocusable() {
        return titleOptional;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public void finish() {
        // This guard makes onDestroyActionMode run at most once per instance, since finished is
        // never reset.
        if (finished)
            return;

        finished = true;
        callback.onDestroyActionMode(this);
    }

    @Override
    public void invalidate() {
        // Only asks the callback to update the menu; nothing here rebuilds the menu views
        // directly.
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return contextView .getSubtitle();
    }

    @Override
    public void setTitle(CharSequence title) {
        contextView .setTitle(title);
    }

    @Override
    public void setTitle(int i) {
        // The string resource is resolved with the constructor's context, not the context view's.
        setTitle(context.getString(i));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView .setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int i) {
        setSubtitle(context.getString(i));
    }

    @Override
    public void setCustomView(View view) {
        contextView .setCustomView(view);
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public View getCustomView() {
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public void setTitleOptional(boolean isTitleOptional) {
        // Updates the base class state as well as the view; isTitleOptional reads the value back
        // from the view.
        super.setTitleOptional(isTitleOptional);
        contextView .setTitleOptional(isTitleOptional);
    }

    @Override
    public boolean isTitleOptional() {
        return contextView .isTitleOptional();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return callback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // On a mode change, the callback re-prepares the menu before the overflow menu is opened.
        invalidate();
        contextView .showOverflowMenu();
    }
}
