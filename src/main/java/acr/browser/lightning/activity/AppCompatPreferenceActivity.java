/*
 * Routes a PreferenceActivity's content views, menu inflater, title, configuration and life-cycle
 * calls through one AppCompatDelegate so the screen can use an AppCompat Toolbar as its action
 * bar. getDelegate creates the delegate on first use, and every override then reuses that same
 * instance. onCreate prepares the delegate before the platform onCreate, while the post-create,
 * post-resume, stop and destroy calls reach it after super. getSupportActionBar wraps the
 * delegate's bar in SupportActionBar, or gives null when there is none.
 */
package acr.browser.lightning.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity with the AppCompat toolbar: an AppCompatDelegate gives it the support
 * action bar and the AppCompat look (the settings screens extend it).
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Created lazily by getDelegate and shared by every override, so all calls reach one delegate.
     */
    private AppCompatDelegate delegate;

    /**
     * The support action bar as the settings screens drive it.
     */
    public static final class SupportActionBar {
        public final ActionBar actionBar;

        SupportActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /**
         * Shows the up (home) arrow, which sends android.R.id.home.
         */
        public void ۦۖ۟(boolean showHomeAsUp) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory is installed before any inflation, so layouts set later get AppCompat
        // widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate finishes its setup only after the platform's post-create has run.
        getDelegate().onPostCreate(savedInstanceState);
    }

    public SupportActionBar getSupportActionBar() {
        ActionBar actionBar = getDelegate().getSupportActionBar();
        // Each call builds a new wrapper around the current bar; null when no toolbar or bar is
        // set.
        return actionBar == null ? null : new SupportActionBar(actionBar);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title goes to the delegate's action bar as well as to the platform.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // The menu is rebuilt by the delegate, not by the platform activity.
        getDelegate().invalidateOptionsMenu();
    }

    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // No callback is passed; the activity itself is the delegate's host.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
