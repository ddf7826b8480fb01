/*
 * Reads layout figures from a Context's resources and configuration: toolbar height, dialog width,
 * tablet flag, half the screen width and a screen size bucket from 2 to 5. Each getter queries the
 * context afresh, so results follow configuration changes without any cached state.
 */
package app.download;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;

public class ScreenMetrics {

    public Context context;

    public ScreenMetrics(Context context) {
        this.context = context;
    }

    public static ScreenMetrics create(Context context) {
        return new ScreenMetrics(context);
    }

    public int getToolbarHeight() {
        return context.getResources().getDimensionPixelSize(DimenIds4.toolbarHeight);
    }

    public int getDialogWidth() {
        TypedArray a = context.obtainStyledAttributes(null, ResourceIds5.dialogAttrs, AttrIds.dialogStyle, 0);
        // The width comes from the dialog style's attribute and is 0 when unset; match_parent or
        // wrap_content come back as negative constants and stay below any cap.
        int dialogWidth = a.getLayoutDimension(ResourceIds5.dialogAttrsWidth, 0);

        Resources res = context.getResources();

        // Phones cap the width at maxDialogWidth; tablets keep the styled width.
        if (!isTablet()) {
            dialogWidth = Math.min(dialogWidth, res.getDimensionPixelSize(DimenIds4.maxDialogWidth));
        }

        // The TypedArray goes back to its pool and must not be read after this.
        a.recycle();

        return dialogWidth;
    }

    public boolean isTablet() {
        return context.getResources().getBoolean(BoolIds.tabletMode);
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isTargetingOldSdk() {
        int targetSdk = context.getApplicationInfo().targetSdkVersion;
        // Below API level 14, the ICE_CREAM_SANDWICH constant.
        return targetSdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public int getHalfScreenWidth() {
        // Integer division drops an odd pixel: 1081 gives 540.
        return context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    /**
     * Returns a size bucket from 2 to 5 based on the screen dimensions in dp.
     */
    public int getScreenType() {
        Configuration cfg = context.getResources().getConfiguration();
        int minDp = cfg.screenWidthDp;
        int maxDp = cfg.screenHeightDp;

        // Example: width 411, height 891 and smallest width 411 fail every test in the first two
        // branches and return 3, since 411 >= 360.
        if (cfg.smallestScreenWidthDp > 600 || minDp > 600
                || (minDp > 960 && maxDp > 720)
                || (minDp > 720 && maxDp > 960)) {
            return 5;
        } else if (minDp >= 500
                || (minDp > 640 && maxDp > 480)
                || (minDp > 480 && maxDp > 640)) {
            return 4;
        } else if (minDp >= 360) {
            return 3;
        } else {
            return 2;
        }
    }
}
