/*
 * Base activity that applies user settings to each screen built on it: the locale, the theme, the
 * window background, keep-screen-on, and the status bar, navigation bar and task colors. Order
 * matters in the lifecycle. The locale is wrapped in attachBaseContext. The theme and an optional
 * inflater factory are set before super.onCreate, and window styling happens after it. Transition
 * animations are coordinated through a static flag shared by all instances: startActivityForResult
 * sets it, the onPause of a finishing activity consumes it, and onStart clears it. When the
 * activity is task root it also listens for maintenance broadcasts, and it offers null-tolerant
 * text and visibility helpers plus hooks that subclasses override.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.app.IDMContextWrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.download.ActivityHost;
import app.download.ActivityResultHost;
import app.download.ActivityResultListener;
import app.download.DbUtils2;
import common.RetryAction;
import app.download.TaskExecutor;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements three host interfaces, so helpers can reach this activity, its window, its anchor
 * views and its result callback through one object.
 */
@SuppressLint("Registered")
public class MyAppCompatActivity extends AppCompatActivity implements TaskHost, ActivityResultHost, ActivityHost {

    /**
     * Shared by every instance. It is set when an activity is launched with a push-left
     * transition. If the launching activity then finishes, its onPause sees the flag, clears it
     * and keeps that transition instead of overriding it with push-right. The new activity's
     * onStart also clears it.
     */
    protected static final AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * Assigned once in the static initializer and returned by the getters below as the same array,
     * not a copy, so a caller that writes into one changes it for every later caller.
     */
    private static byte[] encodedPayloadB;
    private static byte[] encodedPayloadC;
    private static byte[] encodedPayloadD;
    private static byte[] encodedPayloadA;

    static {
        // A failed library load is only printed, so the class still initializes; any native method
        // of this class then throws UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("archSupport");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Filled after the load attempt, so the arrays are set whether or not the library loaded.
        encodedPayloadA = new byte[]{81, 49, 122, 118, 89, 106, 119, 76, 53, 56, 49, 57, 53, 56, 68, 74, 89, 98, 57, 52,
                89, 106, 105, 118, 89, 115, 68, 76, 53, 56, 68, 74, 89, 98, 57, 69, 67, 98, 57, 57, 67, 76, 57, 52, 78,
                87, 115, 118, 89, 106, 119, 52, 53, 56, 49, 57, 53, 56, 68, 74, 81, 50, 57, 69, 67, 98, 57, 52, 78, 87,
                53, 118, 67, 78, 54, 118, 89, 106, 119, 76, 53, 56, 68, 74, 78, 98, 57, 52, 78, 87, 84, 118, 89, 106,
                119, 74, 53, 54, 61, 61};
        encodedPayloadB = new byte[]{89, 106, 119, 55, 53, 56, 68, 52, 75, 98, 57, 52, 89, 106, 122, 118, 89, 115, 68,
                50, 53, 49, 55, 75, 53, 56, 106, 67, 53, 56, 106, 67, 53, 56, 68, 52, 67, 76, 57, 52, 89, 115, 56, 118,
                89, 115, 68, 57, 53, 56, 106, 99, 53, 56, 49, 67, 53, 56, 68, 52, 67, 98, 57, 52, 89, 115, 53, 118, 89,
                115, 68, 76, 53, 49, 55, 74, 53, 56, 68, 52, 81, 98, 57, 52, 78, 70, 105, 118, 76, 78, 122, 118, 89,
                106, 119, 76, 53, 56, 68, 52, 78, 107, 57, 52, 78, 87, 53, 118, 89, 115, 68, 52, 53, 56, 106, 67, 53,
                56, 68, 74, 81, 98, 57, 52, 78, 70, 105, 118, 89, 106, 119, 57, 53, 56, 68, 52, 67, 98, 57, 55, 81, 50,
                57, 52, 78, 87, 53, 118, 67, 78, 54, 118, 89, 115, 68, 69, 53, 49, 120, 69, 53, 56, 68, 74, 81, 98, 57,
                52, 78, 70, 105, 118, 75, 115, 84, 118, 81, 106, 105, 118, 76, 78, 84, 118};
        encodedPayloadC = new byte[]{81, 56, 56, 118, 81, 49, 53, 61};
        encodedPayloadD = new byte[]{81, 56, 53, 118, 75, 115, 56, 118, 81, 49, 122, 118, 78, 106, 105, 118};
    }

    public static native byte[] a();

    public static byte[] getEncodedPayloadA() {
        return encodedPayloadA;
    }

    public static native byte[] b();

    public static byte[] getEncodedPayloadB() {
        return encodedPayloadB;
    }


    public static native byte[] c();

    public static byte[] getEncodedPayloadC() {
        return encodedPayloadC;
    }

    public static native byte[] d();

    public static byte[] getEncodedPayloadD() {
        return encodedPayloadD;
    }

    /**
     * A null view yields an empty string rather than throwing; leading and trailing whitespace is
     * removed, so " a " returns "a".
     */
    public static String getTrimmedText(TextView textView) {
        if (textView != null) {
            return textView.getText().toString().trim();
        }
        return "";
    }

    /**
     * Resolves the resource with the view's own context, so that context's locale picks the
     * translation, then defers to the CharSequence overload and its equality check.
     */
    public static void setText(TextView textView, int text) {
        if (textView != null) {
            setText(textView, textView.getContext().getText(text));
        }
    }

    /**
     * setText runs only when DbUtils2.isSameText reports a difference, so repeated calls with
     * equal text do not retrigger text watchers or move the cursor. For an EditText the cursor is
     * placed at the end, e.g. after setting "abc" the selection is at 3.
     */
    public static void setText(TextView textView, CharSequence text) {
        if (textView != null && !DbUtils2.isSameText(textView.getText(), text)) {
            textView.setText(text);
            if (textView instanceof EditText) {
                ((EditText) textView).setSelection(textView.length());
            }
        }
    }

    /**
     * Text is always set. Null or zero-length text makes the view GONE so it takes no layout
     * space; whitespace-only text counts as non-empty and stays visible.
     */
    public static void setTextWithVisibility(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns true only when the view exists and its visibility actually changed; a null view or
     * an equal value is a no-op that returns false.
     */
    public static boolean setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            return true;
        }
        return false;
    }

    /**
     * Takes a ViewParent because getParent() returns that type; a parent that is not a View is
     * ignored and yields false.
     */
    public static boolean setVisibilityParent(ViewParent view, int visibility) {
        if (view instanceof View) {

            View pv = (View) view;
            if (pv.getVisibility() != visibility) {
                pv.setVisibility(visibility);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike setVisibilityParent, setVisibility is called even when the value is already equal;
     * the return value still reports only whether it differed.
     */
    public static boolean setVisibilityParentSafe(ViewParent view, int visibility) {
        boolean changed = false;
        if (view instanceof View) {

            View pv = (View) view;
            if (pv.getVisibility() != visibility) {
                changed = true;
            }
            pv.setVisibility(visibility);
        }
        return changed;
    }

    /**
     * Same always-apply pattern as setVisibilityParentSafe, for a View that may be null.
     */
    public static boolean setVisibilitySafe(View view, int visibility) {
        boolean changed = false;
        if (view != null) {
            if (view.getVisibility() != visibility) {
                changed = true;
            }
            view.setVisibility(visibility);
        }
        return changed;
    }

    /**
     * Parameter types of the two-argument inflation constructor, used by PopupMenuFix to build
     * menu item views reflectively.
     */
    final static Class<?>[] constructorSignature = new Class[]{Context.class, AttributeSet.class};
    /**
     * When true, onBackPressed returns without calling super, so the back key does nothing;
     * toggled through setDisableBackPress.
     */
    protected final AtomicBoolean disableBackPress = new AtomicBoolean(false);
    /**
     * When true, onPause skips the exit transition. It is read from the "ext_disable_finish_anim"
     * extra in onCreate and can be changed later.
     */
    private final AtomicBoolean disableFinishAnimation = new AtomicBoolean(false);
    /**
     * Stays null until super.onCreate has run; it is passed to DownloadHelper.applyStatusBarColor
     * by setStatusBarMode.
     */
    protected View contentRootView;
    /**
     * Boxed so that null means not yet read. The first isDarkTheme call caches the setting for the
     * life of this instance, so a changed setting takes effect only in a new activity.
     */
    private Boolean darkTheme;
    /**
     * Cleared at the start of onCreate and set at the start of onDestroy; reported by both
     * destroyed() and isActivityDestroyed().
     */
    private boolean destroyed = false;
    /**
     * Registered only by a task-root instance. onReceive returns early for actions that
     * DbUtils2.isIgnoredAction accepts, then hands the cache and settings work to TaskExecutor
     * instead of doing it in onReceive; errors are printed, not rethrown.
     */
    private final BroadcastReceiver maintenanceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();
                if (DbUtils2.isIgnoredAction(action)) return;


                TaskExecutor.getInstance().execute(() -> {
                    try {
                        // Both the URL and the file name must be non-empty; otherwise nothing is
                        // removed from the cache.
                        if (action.compareTo("idm.internet.download.manager.plus:ACTION_REMOVE_FILENAME_FROM_CACHE") == 0) {
                            String url = intent.getStringExtra("extra_data");
                            String filename = intent.getStringExtra("extra_title");
                            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filename)) {
                                DbUtils2.removeFilenameFromCache(url, filename);
                            }
                        } else if (action.compareTo("idm.internet.download.manager.plus:ACTION_SET_MEGA_SID") == 0) {
                            // Only the key's presence is checked, so an extra stored with a null
                            // value still passes null to setMegaSid.
                            if (intent.hasExtra("extra_data"))
                                DbUtils2.getSettings(context).setMegaSid(intent.getStringExtra("extra_data"));
                        } else if (action.equals("idm.internet.download.manager.plus:action_refresh_settings")) {
                            try {
                                // Unchecked cast. A payload of another Serializable type throws
                                // ClassCastException, which the catch below swallows, skipping the
                                // apply, reset and cache steps but still running the title update.
                                HashMap<String, Object> items = (HashMap<String, Object>) intent.getSerializableExtra("items");
                                if (items != null) {
                                    DbUtils2.getSettings(getApplicationContext()).applyItems(getApplicationContext(), items);
                                } else {
                                    DbUtils2.resetSettings(getApplicationContext(), true);
                                }
                                DbUtils2.resetCache(getApplicationContext());
                            } catch (Throwable ignored) {
                            }
                            // The title hook is posted through TaskExecutor.post rather than run
                            // inside this task; the base hook does nothing.
                            TaskExecutor.getInstance().post(MyAppCompatActivity.this::setNavigationTitle);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    private ActivityResultListener activityResultListener;
    private Context originalContext;

    @Override
    public void attachBaseContext(final Context newBase) {
        // The unwrapped context is kept for getOriginalContext. The locale is read through it
        // because this activity has no base context until super.attachBaseContext returns.
        this.originalContext = newBase;
        super.attachBaseContext(IDMContextWrapper.wrap(newBase, DbUtils2.getSettings(newBase).getLocaleConfig()));
    }

    @Override
    public void close() {
        // close() from the host interface maps to finish(), so it gets the keyboard hiding below.
        finish();
    }

    public boolean destroyed() {
        return destroyed;
    }

    @Override
    public void finish() {


        // A subclass-supplied EditText is preferred for hiding the soft keyboard, otherwise the
        // decor view is used; any failure is ignored so finishing always proceeds.
        try {
            EditText e = getEditTextForHidingKeyBoard();
            if (e != null) DownloadHelper.hideKeyboard(e);
            else DownloadHelper.hideKeyboard(getWindow().getDecorView());
        } catch (Throwable ignored) {
        }

        super.finish();
    }

    @Override
    public void finishAffinity() {

        // Same keyboard hiding as finish(), applied before the whole affinity is finished.
        try {
            EditText e = getEditTextForHidingKeyBoard();
            if (e != null) DownloadHelper.hideKeyboard(e);
            else DownloadHelper.hideKeyboard(getWindow().getDecorView());
        } catch (Throwable ignored) {
        }

        super.finishAffinity();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public ActivityResultListener getActivityResultListener() {
        return activityResultListener;
    }

    /**
     * Picks the light or dark style from the cached isDarkTheme; the context argument is not used
     * here. An override returning 0 makes onCreate skip setTheme and keep the theme already in
     * effect.
     */
    public int getActivityTheme(final Context context) {
        boolean isDark = isDarkTheme();

        if (!isDark) return R.style.AppTheme;
        else {
            return R.style.AppThemeDark;
        }
    }


    /**
     * Depth-first walk that collects only leaf views. ViewGroups themselves are never added, so a
     * layout holding an ImageView and a nested group with one TextView yields those two views; an
     * empty group yields an empty list.
     */
    public List<View> getAllChildren(ViewGroup v) {
        List<View> viewArrayList = new ArrayList<>();

        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                viewArrayList.addAll(getAllChildren((ViewGroup) child));
            } else {
                viewArrayList.add(child);
            }
        }
        return viewArrayList;
    }

    @Override
    public View getAnchorView() {
        // Host helpers anchor to the content frame.
        return findViewById(android.R.id.content);
    }

    /**
     * All four bold-text helpers pass this activity as the context, so their string resources
     * resolve through the locale-wrapped base.
     */
    public CharSequence getBoldString(@StringRes int string, final int... boldValues) {
        return DbUtils2.getBoldString(this, string, boldValues);
    }

    public CharSequence getBoldString(@StringRes int string, final CharSequence... boldValues) {
        return DbUtils2.getBoldString(this, string, boldValues);
    }

    public CharSequence getBoldStringNewLineSupport(@StringRes int string, final int... boldValues) {
        return DbUtils2.getBoldStringNewLine(this, string, boldValues);
    }

    public CharSequence getBoldStringNewLineSupport(@StringRes int string, final CharSequence... boldValues) {
        return DbUtils2.getBoldStringNewLine(this, string, boldValues);
    }

    /**
     * Resolves the attribute, following references, and returns the raw data, which for a color is
     * the ARGB int. An unresolved attribute leaves data at 0, so the result is null only when
     * resolution throws.
     */
    public Integer getColorFromAttr(@AttrRes int attrColor) {
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            theme.resolveAttribute(attrColor, typedValue, true);
            return typedValue.data;
        } catch (Throwable e) {
            return null;
        }

    }

    @Override
    public View getDecorView() {
        return getWindow().getDecorView();
    }

    /**
     * Hook: a subclass returns the field used to hide the keyboard on finish; null falls back to
     * the decor view.
     */
    public EditText getEditTextForHidingKeyBoard() {
        return null;
    }

    @Nullable
    @Override
    public View getElevatedAnchorView() {
        return null;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    public Context getOriginalContext() {
        return originalContext;
    }

    /**
     * Theme colorPrimaryDark; setStatusBarMode uses it as the fallback when asked for color 0.
     */
    @ColorInt
    public Integer getPrimaryColorDark() {
        try {
            return getColorFromAttr(android.R.attr.colorPrimaryDark);
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Hook: a non-null value takes priority over the saved override and the task color when
     * onCreate picks the status bar color.
     */
    public Integer getStatusBarColor(Context context) {
        return null;
    }

    @Override
    public boolean isActivityDestroyed() {
        return destroyed;
    }

    /**
     * When an override returns true, onKeyDown tracks back presses so that onKeyLongPress can call
     * onBackLongPressed.
     */
    public boolean isBackButtonLongPressRequired() {
        return false;
    }

    @Override
    public boolean isDarkTheme() {
        if (darkTheme == null) {
            darkTheme = DbUtils2.getSettings(this).isDarkThemeSetting();
        }
        return darkTheme;
    }

    public boolean isDisableBackPress() {
        return disableBackPress.get();
    }

    public boolean isMenuMultiLine() {
        return false;
    }

    public boolean isTablet() {
        return DownloadHelper.isTablet(this);
    }

    /**
     * Framework dispatch runs first, then the single stored listener; setting a new listener
     * replaces the old one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null)
            activityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackLongPressed() {

    }

    @Override
    public void onBackPressed() {
        if (disableBackPress.get()) return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and inflater factory must be set before super.onCreate, because AppCompat installs
        // its own view factory there and the window is set up with the active theme.
        DownloadHelper.initialize();

        destroyed = false;

        BrowserApp.initApp(getApplication(), getApplicationContext());
        int theme = getActivityTheme(this);
        if (theme != 0) {
            setTheme(theme);
        }

        try {
            // The factory is built with the application context, so its popup colors come from
            // settings read once here. LayoutInflater.setFactory throws IllegalStateException if a
            // factory is already set, and that exception is caught.
            if (isMenuMultiLine() || DbUtils2.isPopupFixEnabled(getApplicationContext()))
                getLayoutInflater().setFactory(new PopupMenuFix(getApplicationContext()));
        } catch (Exception ignored) {
        }

        super.onCreate(savedInstanceState);
        // Captured after super.onCreate, so that setStatusBarMode further down has a root view.
        contentRootView = findViewById(android.R.id.content);

        try {

            // serviceStarted is a process-wide flag, checked and then set, so this path does not
            // send the start intent again once the flag is set; MainActivity triggers the start
            // regardless of shouldStartService.
            if (!DownloadHelper.serviceStarted.get() && (DownloadHelper.shouldStartService(getApplicationContext()) || MyAppCompatActivity.this instanceof MainActivity)) {
                DownloadHelper.serviceStarted.set(true);
                DownloadHelper.startService(getApplicationContext(), new Intent(getApplicationContext(), DownloadService.class).setAction("idm.internet.download.manager.plus:action_main_app_started"));
            }

            // A missing intent or missing extra leaves the finish animation enabled.
            disableFinishAnimation.set(getIntent() != null && getIntent().getBooleanExtra("ext_disable_finish_anim", false));
            final Integer backgroundColor = DbUtils2.getSettings(getApplicationContext()).getWindowBackgroundColor();
            if (backgroundColor != null)
                getWindow().getDecorView().setBackgroundColor(backgroundColor);
        } catch (Throwable ignored) {
        }

        try {

            final boolean keepScreenOn = DbUtils2.getSettings(getApplicationContext()).isKeepScreenOn();
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }

        try {
            final Integer taskColor = DbUtils2.getSettings(getApplicationContext()).getTaskColor();
            final Integer statusBarOverride = DbUtils2.getSettings(getApplicationContext()).getStatusBarOverride();
            final Integer navigationBarColor = DbUtils2.getSettings(getApplicationContext()).getNavigationBarColor();


            int statusColor;
            final Window w = getWindow();
            if (navigationBarColor != null) {
                w.setNavigationBarColor(navigationBarColor);
            }

            Integer statusBarColor = getStatusBarColor(this);

            // Status bar color priority: the subclass hook, then a non-zero override, then the
            // task color. E.g. hook null, override 0 and task color 0xFF2196F3 gives the task
            // color. The translucent flag is cleared and system bar backgrounds are enabled
            // because setStatusBarColor only takes effect with that flag combination.
            if ((statusBarOverride != null && statusBarOverride != 0)
                    || taskColor != null
                    || statusBarColor != null
            ) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (statusBarColor != null) {
                    statusColor = statusBarColor;
                    w.setStatusBarColor(statusColor);
                    setStatusBarMode(statusColor);
                } else if (statusBarOverride != null && statusBarOverride != 0) {
                    statusColor = statusBarOverride;
                    w.setStatusBarColor(statusColor);
                    setStatusBarMode(statusColor);
                } else {
                    // Reached only when taskColor is non-null, since the other two sources failed,
                    // so the unboxing cannot hit null.
                    statusColor = taskColor;
                    w.setStatusBarColor(statusColor);
                    setStatusBarMode(statusColor);
                }
            } else {
                // With no saved color, the window keeps its color and only the status bar mode is
                // derived from it.
                statusColor = w.getStatusBarColor();
                setStatusBarMode(statusColor);
            }
            // The subclass receives whichever color was finally chosen, including an untouched
            // window color.
            onInitialStatusBarColorChange(statusColor);
        } catch (Throwable ignored) {
        }
        try {
            final Integer taskColor = DbUtils2.getSettings(getApplicationContext()).getTaskColor();
            if (taskColor != null) {
                // OR-ing with 0xff000000 forces full alpha, because a task description's primary
                // color must be opaque; e.g. 0x002196F3 becomes 0xFF2196F3.
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getString(R.string.my_app_name), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), taskColor | 0xff000000);
                setTaskDescription(taskDescription);
            }

        } catch (Throwable ignored) {
        }

        try {
            // Only the task root registers. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
            // out, and onDestroy unregisters under the same isTaskRoot check.
            if (isTaskRoot()) {
                final IntentFilter filter = new IntentFilter("idm.internet.download.manager.plus:ACTION_REMOVE_FILENAME_FROM_CACHE");
                filter.addAction("idm.internet.download.manager.plus:ACTION_SET_MEGA_SID");
                filter.addAction("idm.internet.download.manager.plus:action_refresh_settings");
                registerReceiver(maintenanceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (Throwable ignored) {
        }

        // Recorded at the end of every onCreate, including recreations, not only on first launch.
        DbUtils2.recordLaunchTime(System.currentTimeMillis());
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that code run during teardown already sees the activity as
        // destroyed. Unregister errors, e.g. for a receiver that was never registered, are
        // ignored.
        destroyed = true;
        super.onDestroy();
        if (isTaskRoot()) {
            try {
                unregisterReceiver(maintenanceReceiver);
            } catch (Throwable ignored) {
            }
        }
        originalContext = null;
    }

    /**
     * Hook called once from onCreate with the chosen status bar color; the base does nothing.
     */
    public void onInitialStatusBarColorChange(int defaultStatusBarColor) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // startTracking plus returning true is what lets the framework deliver onKeyLongPress for
        // the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackButtonLongPressRequired()) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The *Super variants call the AppCompatActivity behavior directly, bypassing this class's
     * back tracking, transition and flag handling.
     */
    public boolean onKeyDownSuper(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackButtonLongPressRequired()) {
            onBackLongPressed();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }


    public boolean onKeyLongPressSuper(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    public boolean onKeyUpSuper(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("MEMORY", "Memory is low");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a finishing activity with finish animations enabled reaches here. A pending launch
        // transition wins once, with the flag cleared. Otherwise a non-root activity gets
        // push-right unless animations are disabled in settings.
        if (isFinishing() && !disableFinishAnimation.get()) {
            if (animating.get()) {
                animating.set(false);
                return;
            }
            if (!DbUtils2.getSettings(getApplicationContext()).areAnimationsDisabled() && !isTaskRoot())
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Errors while restoring are swallowed, so a state bundle that fails to load does not
        // crash the activity, and that state is lost.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save errors are swallowed the same way, so the bundle may be incomplete.
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any launch flag left by the activity that started this one, so it cannot suppress
        // a later exit transition.
        animating.set(false);
    }

    /**
     * Registration failures are printed; unregisterBus ignores them silently.
     */
    public void registerBus() {
        try {
            BrowserApp.getBus(this).register(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setActivityResultListener(ActivityResultListener activityResultListener) {
        this.activityResultListener = activityResultListener;
    }

    @Override
    public void setDisableBackPress(boolean disableBackPress) {
        this.disableBackPress.set(disableBackPress);
    }

    public void setDisableFinishAnimation(boolean disableFinishAnimation) {
        this.disableFinishAnimation.set(disableFinishAnimation);
    }

    public void setNavigationTitle() {
    }

    /**
     * Color 0 falls back to the theme's colorPrimaryDark. If that is also 0 or null, nothing is
     * applied.
     */
    public void setStatusBarMode(int color) {
        if (color == 0) {
            final Integer darkColor = getPrimaryColorDark();
            if (darkColor != null) color = darkColor;
        }
        if (color != 0)
            DownloadHelper.applyStatusBarColor(this, contentRootView, color);
    }

    /**
     * Activity routes plain startActivity calls through startActivityForResult with request code
     * -1, so ordinary launches also get the push-left transition and set the shared flag.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        if (!DbUtils2.getSettings(getApplicationContext()).areAnimationsDisabled()) {
            animating.set(true);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Launches without the transition and without touching the shared flag.
     */
    public void startActivityForResultSuper(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode, null);
    }

    public void startActivitySuper(Intent intent) {
        super.startActivityForResult(intent, -1, null);
    }

    public void unregisterBus() {
        try {
            BrowserApp.getBus(this).unregister(this);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Inflater factory that handles only two menu item class names. It builds those views
     * reflectively and restyles them once they are measured. Any other name, or a failure, returns
     * null so LayoutInflater creates the view itself.
     */
    public class PopupMenuFix implements LayoutInflater.Factory {

        /**
         * Colors are read once at construction; null means the default is left in place.
         */
        private final Integer textColor;
        private final Integer iconColor;
        private final Integer accentColor;
        private Drawable backgroundDrawable;

        public PopupMenuFix(Context context) {
            this.textColor = DbUtils2.getSettings(context).getPopupTextColor();
            this.accentColor = DbUtils2.getSettings(context).getPopupAccentColor();
            this.iconColor = DbUtils2.getSettings(context).getPopupIconColor();
            // A background drawable exists only when a popup background color is saved; otherwise
            // popup backgrounds stay untouched.
            Integer background = DbUtils2.getSettings(context).getPopupBackgroundColor();
            if (background != null) {
                this.backgroundDrawable = new ColorDrawable(background);
            }

        }


        @Override
        public View onCreateView(final String name,
                                 final Context context,
                                 final AttributeSet attrs) {
            try {
                if (name.equalsIgnoreCase("androidx.appcompat.view.menu.ActionMenuItemView")) {
                    final Integer menuTextColor = DbUtils2.getSettings(getApplicationContext()).getMenuTextColor();
                    // Without a menu text color or multiline menus there is nothing to change, so
                    // the code falls through to return null and default inflation.
                    if (menuTextColor != null || isMenuMultiLine()) {

                        try {
                            // Built through the context's class loader with the two-argument
                            // inflation constructor; any reflection failure returns null, leaving
                            // inflation to the framework.
                            final ActionMenuItemView view =
                                    (ActionMenuItemView) context.getClassLoader().loadClass(name).asSubclass(ActionMenuItemView.class)
                                            .getConstructor(constructorSignature)
                                            .newInstance(context, attrs);
                            final Runnable action = () -> {
                                try {
                                    if (isMenuMultiLine()) view.setSingleLine(false);
                                    if (menuTextColor != null)
                                        view.setTextColor(menuTextColor);
                                } catch (Exception ignored) {
                                }
                            };

                            // Re-check every 10 ms until the view is measured (at most 10 tries), then style it
                            AtomicInteger startCount = new AtomicInteger(0);
                            RetryAction retryAction = new RetryAction() {
                                @Override
                                public void retry(RetryAction retryAction) {
                                    TaskExecutor.getInstance().executeDelayed(() -> {
                                        // The count rises before the test, so the tenth check,
                                        // about 100 ms in, runs the styling even if the width is
                                        // still 0; a measured view is styled on the first check
                                        // that sees a positive width.
                                        if (startCount.incrementAndGet() < 10 && (view.getMeasuredWidth() <= 0)) {
                                            retryAction.retry(retryAction);
                                        } else {
                                            action.run();
                                        }

                                    }, 10);
                                }
                            };

                            retryAction.retry(retryAction);

                            return view;
                        } catch (final Exception e) {
                            return null;
                        }
                    }
                } else if (name.equalsIgnoreCase("androidx.appcompat.view.menu.ListMenuItemView")) {
                    try {
                        final ViewGroup view =
                                (ViewGroup) context.getClassLoader().loadClass(name).asSubclass(ViewGroup.class)
                                        .getConstructor(constructorSignature)
                                        .newInstance(context, attrs);
                        final Runnable action = () -> {
                            try {

                                // The popup background is set on the grandparent only when its
                                // class's simple name is PopupBackgroundView, matched by name
                                // rather than by type.
                                if (backgroundDrawable != null && view.getParent() instanceof View) {

                                    ViewParent pp = view.getParent().getParent();
                                    if (pp instanceof View && pp.getClass().getSimpleName().equals("PopupBackgroundView"))
                                        ((View) pp).setBackgroundDrawable(backgroundDrawable);
                                }

                                ColorStateList colorStateList = null;
                                if (accentColor != null)
                                    colorStateList = ColorStateList.valueOf(accentColor);
                                List<View> views = getAllChildren(view);

                                for (int i = 0; i < views.size(); i++) {
                                    View child = views.get(i);
                                    // RadioButton and CheckBox are TextView subclasses, so they
                                    // must be tested before the TextView branch or they would
                                    // receive only text styling and no button tint.
                                    if (child instanceof ImageView) {
                                        ImageView imageView = (ImageView) child;
                                        if (iconColor != null) imageView.setColorFilter(iconColor);

                                    } else if (child instanceof RadioButton) {
                                        RadioButton radioButton = (RadioButton) child;
                                        if (isMenuMultiLine()) radioButton.setSingleLine(false);
                                        if (colorStateList != null) radioButton.setButtonTintList(colorStateList);
                                        if (textColor != null) radioButton.setTextColor(textColor);
                                    } else if (child instanceof CheckBox) {
                                        CheckBox checkBox = (CheckBox) child;
                                        if (isMenuMultiLine()) checkBox.setSingleLine(false);
                                        if (colorStateList != null) checkBox.setButtonTintList(colorStateList);
                                        if (textColor != null) checkBox.setTextColor(textColor);
                                    } else if (child instanceof TextView) {
                                        TextView textView = (TextView) child;
                                        if (isMenuMultiLine()) textView.setSingleLine(false);
                                        if (textColor != null) textView.setTextColor(textColor);
                                    }
                                }

                            } catch (Exception ignored) {
                            }
                        };

                        // Re-check every 10 ms until the view is measured (at most 20 tries), then style it
                        AtomicInteger startCount = new AtomicInteger(0);
                        RetryAction retryAction = new RetryAction() {
                            @Override
                            public void retry(RetryAction retryAction) {
                                TaskExecutor.getInstance().executeDelayed(() -> {
                                    // Same polling as for action items, but with up to 20 checks,
                                    // so an unmeasured list item is styled after about 200 ms.
                                    if (startCount.incrementAndGet() < 20 && (view.getMeasuredWidth() <= 0)) {
                                        retryAction.retry(retryAction);
                                    } else {
                                        action.run();
                                    }

                                }, 10);
                            }
                        };

                        retryAction.retry(retryAction);

                        return view;
                    } catch (final Exception e) {
                        return null;
                    }
                }
            } catch (Throwable ignored) {
            }
            // Unhandled names, disabled styling and swallowed errors all end here, handing
            // inflation back to the framework.
            return null;

        }
    }


}
