package app.download;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Static helpers for theme attributes, alpha blending and unit conversion.
 */
public class ThemeUtils {
  /** Resolves attribute for the current theme, or returns -1 if it can't be resolved. */
  public static int resolveThemeAttr(Context context, String attrName) {
    Resources.Theme theme = context.getTheme();
    if (theme == null) return -1;
    TypedValue typedValue = new TypedValue();
    int id = context.getResources().getIdentifier(attrName, "attr", context.getPackageName());
    // getIdentifier returns 0 when this package defines no attr of that name.
    if (id == 0) return -1;
    theme.resolveAttribute(id, typedValue, true);
    return typedValue.data;
  }

  /**
   * Multiply the "alpha" value on ARGB by a factor.
   *
   * @param color Color with alpha bits
   * @param alphaFactor factor clamped to the range 0.0f..1.0f
   * @return color where "alpha" bits are multiplied by alphaFactor
   */
  public static int modulateAlpha(int color, float alphaFactor) {
    if (alphaFactor > 1.0f) alphaFactor = 1.0f;
    else if (alphaFactor <= 0.0f) alphaFactor = 0.0f;
    // Unsigned shift keeps alpha 0..255. Example: 0x80FF0000 with factor 0.5 gives 128 * 0.5 = 64,
    // so 0x40FF0000.
    int alpha = (int) ((color >>> 24) * alphaFactor);
    return color & 0xFFFFFF | (alpha << 24);
  }

  public static int dpToPx(Context context, int dps) {
    // The cast truncates toward zero, so 7.875 px becomes 7.
    return (int)
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
  }

  public static int spToPx(Context context, int sps) {
    return (int)
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sps, context.getResources().getDisplayMetrics());
  }
}
