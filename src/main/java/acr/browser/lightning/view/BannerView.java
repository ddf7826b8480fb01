/*
 * Shows one promotional banner (icon, title and action button) and handles taps on it. After
 * inflation, onFinishInflate runs setupAdView, which finds the three children once and shows
 * BannerManager's current ad. Later ads arrive through onAdReceived, which passes the callback's
 * activity hash and item to setAd. setAd hides the whole view while a network ad is showing or
 * when a null item applies to this activity; otherwise it fills colors, text and image and
 * installs a click listener. That listener tries an in-app market open, a named package or a
 * fallback URL, and in the end opens the link.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.R;

import app.download.DbUtils2;
import app.download.MethodAnnotation;
import app.download.PromoItem;

import idm.internet.download.manager.DownloadHelper;

public class BannerView extends FrameLayout {
    /**
     * Each default is used when the matching PromoItem color is 0, which is fully transparent
     * black, so an unset item color never makes a part invisible.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = Color.argb(255, 204, 204, 204);
    private static final int DEFAULT_TITLE_TEXT_COLOR = Color.argb(255, 0, 0, 0);
    private static final int DEFAULT_ACTION_TEXT_COLOR = Color.argb(255, 255, 255, 255);
    private static final int DEFAULT_ACTION_BACKGROUND_COLOR = Color.argb(255, 9, 105, 155);
    /**
     * Set once the children are found, so a second setupAdView call skips both the lookup and the
     * initial setAd.
     */
    private volatile boolean initialized;
    private ImageView icon;
    private TextView title;
    private Button action;

    public BannerView(Context context) {
        super(context);
        initialized = false;
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialized = false;
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialized = false;
    }

    @SuppressWarnings("unused")
    public BannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialized = false;
    }

    /**
     * activityHash is null for the initial load from setupAdView, so there a null banner always
     * hides the view. With a hash, a null banner hides it only when the hash matches the current
     * activity or no activity is found.
     */
    private void setAd(final Integer activityHash, final PromoItem banner){
        // Returns without changes until setupAdView has found the children, for example when
        // onAdReceived is called before inflation finishes.
        if (icon == null || title == null || action == null) return;
        final Activity currentActivity = DbUtils2.getActivity(getContext());
        if (BannerManager.getInstance().isNetworkAdShowing(currentActivity)){
            setVisibilityIfChanged(BannerView.this, GONE);
            return;
        }
        if (banner == null && activityHash != null && currentActivity != null && activityHash.compareTo(currentActivity.hashCode()) != 0){
            // empty result meant for another activity, leave this banner as it is
            return;
        }
        if (banner == null) {
            setVisibilityIfChanged(BannerView.this, GONE);
            return;
        }
        // Every set part below picks the item's color, or the default when that color is 0.
        setBackgroundColor(banner.getBackgroundColor() == 0 ? DEFAULT_BACKGROUND_COLOR : banner.getBackgroundColor());
        if (banner.getIconBitmap() == null) {
            setVisibilityIfChanged(icon, GONE);
        } else {
            icon.setImageBitmap(banner.getIconBitmap());
            setVisibilityIfChanged(icon, VISIBLE);
        }
        if (TextUtils.isEmpty(banner.getTitle())) {
            setVisibilityIfChanged(title, GONE);
        } else {
            title.setTextColor(banner.getTitleColor() == 0 ? DEFAULT_TITLE_TEXT_COLOR : banner.getTitleColor());
            title.setText(banner.getTitle());
            setVisibilityIfChanged(title, VISIBLE);
        }
        if (TextUtils.isEmpty(banner.getActionText())) {
            setVisibilityIfChanged(action, GONE);
        } else {
            // When the button has a background drawable, it is tinted with SRC_IN so its shape
            // stays and only its color changes; without one, a plain color is set.
            Drawable drawable = action.getBackground();
            if (banner.getActionColor() == 0){
                if (drawable == null) {
                    action.setBackgroundColor(DEFAULT_ACTION_BACKGROUND_COLOR);
                } else {
                    drawable.setColorFilter(DEFAULT_ACTION_BACKGROUND_COLOR, PorterDuff.Mode.SRC_IN);
                    action.setBackgroundDrawable(drawable);
                }
            } else {
                if (drawable == null) {
                    action.setBackgroundColor(banner.getActionColor());
                } else {
                    drawable.setColorFilter(banner.getActionColor(), PorterDuff.Mode.SRC_IN);
                    action.setBackgroundDrawable(drawable);
                }
            }
            action.setTextColor(banner.getActionTextColor() == 0 ? DEFAULT_ACTION_TEXT_COLOR : banner.getActionTextColor());
            action.setText(banner.getActionText());
            setVisibilityIfChanged(action, VISIBLE);
        }
        // The listener captures this banner, so a tap always acts on the last item passed to
        // setAd, not on whatever BannerManager holds at tap time.
        setOnClickListener(v -> {
            boolean forcedInApp = false;
            // With an empty market URL, the package and fallback chain runs. Any exception,
            // including the deliberate throw when no fallback URL exists or a failing
            // startActivity, leaves forcedInApp false, so the link is opened below.
            if (TextUtils.isEmpty(banner.getMarketUrl())) {
                try {
                    String packageName = banner.getPackageName();
                    slab:
                    {
                        if (!TextUtils.isEmpty(packageName)) {
                            // The special name customtabs first tries a custom tab with the link,
                            // and a success returns before the final openUrl. Otherwise the name
                            // is swapped for a fixed browser package and treated like any other
                            // package.
                            if (packageName.equals("customtabs")) {
                                if (DownloadHelper.tryOpenCustomTab(getContext(), banner.getLink()))
                                    return;
                                packageName = "com.android.chrome";
                            }
                            // If the package is installed, the link is viewed in that app only,
                            // and break slab skips the fallback URL.
                            if (DbUtils2.isPackageInstalled(getContext(), packageName)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLink())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setPackage(packageName);
                                getContext().startActivity(intent);
                                forcedInApp = true;
                                break slab;
                            }
                        }
                        if (!TextUtils.isEmpty(banner.getFallbackUrl())) {
                            Intent intent;
                            // intent: URIs are parsed as full intents. Adding BROWSABLE and
                            // clearing the component and selector means the intent resolves only
                            // to activities that accept browsable view intents, not to a component
                            // named in the URI.
                            if (banner.getFallbackUrl().toLowerCase().startsWith("intent:")) {
                                intent = Intent.parseUri(banner.getFallbackUrl(), Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getFallbackUrl()));
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                            forcedInApp = true;
                        } else {
                            // No usable package and no fallback URL: the throw lands in the catch,
                            // so the link is opened by openUrl.
                            throw new Exception();
                        }
                    }
                } catch (Throwable e){
                    // fall back to opening the link
                }
            } else if (!DbUtils2.isBlank(banner.getFlag())) {
                // A market URL with a non-blank flag opens in-app with the encoded extra; with a
                // blank flag, neither branch runs and the link goes to openUrl.
                forcedInApp = true;
                DbUtils2.openInApp(getContext(), banner.getMarketUrl(), DbUtils2.encode(banner.getExtra()));
            }
            if(!forcedInApp) {
                DbUtils2.openUrl(getContext(), banner.getLink(), true, false);
            }
        });
        // The view is made visible only after every child and the listener are set.
        setVisibilityIfChanged(BannerView.this, VISIBLE);
    }

    /**
     * Calls setVisibility only when the value differs from the view's current one.
     */
    private static void setVisibilityIfChanged(View view, int visibility){
        if (visibility != view.getVisibility()){
            view.setVisibility(visibility);
        }
    }

    /**
     * Any failure in the lookup or the first setAd is printed and swallowed, so inflation itself
     * does not fail.
     */
    private void setupAdView(){
        try {
            if (initialized) return;
            icon = findViewById(R.id.icon);
            title = findViewById(R.id.title);
            action = findViewById(idm.clone.internet.download.manager.pro.R.id.action);
            initialized = true;
            setAd(null, BannerManager.getInstance().getCurrentAd());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setupAdView();
    }

    @MethodAnnotation
    public void onAdReceived(final DefaultBannerCallback callback) {
        if (callback == null) return;
        setAd(callback.getActivityHashCode(), callback.getBannerInfo());
    }
}
