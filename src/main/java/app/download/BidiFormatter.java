/*
 * Decides whether a span of text should be laid out right-to-left, using the directionality
 * classes returned by Character.getDirectionality. An estimator scans the span and returns a
 * direction code. BidiFormatterBase.isRtl checks the range, asks its estimator, and falls back to
 * its default direction when there is no estimator or the code is 2. The public static fields are
 * ready-made estimator and default pairs, built once in the static initializer.
 */
package app.download;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public final class BidiFormatter {
  public static final TextDirectionHeuristic FIRSTSTRONG_LTR;
  public static final TextDirectionHeuristic FIRSTSTRONG_RTL;
  public static final TextDirectionHeuristic ANYSTRONG_LTR;
  public static final TextDirectionHeuristic LOCALE_DEFAULT;
  public static final TextDirectionHeuristic LTR;
  public static final TextDirectionHeuristic RTL;

  static {
    // LTR and RTL have no estimator, so for any valid range isRtl returns only their fixed flag.
    LTR = new StaticDirectionality(null, false);
    RTL = new StaticDirectionality(null, true);
    FIRSTSTRONG_LTR =
        new StaticDirectionality(FirstStrongHeuristic.INSTANCE, false);
    FIRSTSTRONG_RTL =
        new StaticDirectionality(FirstStrongHeuristic.INSTANCE, true);
    // Pairs the allowRtl=true estimator with a left-to-right default, so the span counts as RTL as
    // soon as any right-to-left character appears, and as LTR otherwise.
    ANYSTRONG_LTR =
        new StaticDirectionality(BidiFormatter.AnyStrongHeuristic.INSTANCE_RTL, false);
    // Shares the single LocaleDefault instance, which reads the default locale again on every
    // call.
    LOCALE_DEFAULT = LocaleDefault.INSTANCE;
  }

  // Direction codes: 0 = RTL, 1 = LTR, 2 = undecided.
  public static int getDirectionalityWithEmbeddings(final int type) {
    // Character class 0 (left-to-right) and the LRE/LRO classes 14 and 15 give 1. Classes 1 and 2
    // (right-to-left, Arabic) and RLE/RLO 16 and 17 give 0. Anything else, such as digits or
    // spaces, gives 2.
    if (type == 0) {
      return 1;
    }
    if (
      type == 1
      || type == 2
    ) {
      return 0;
    }
    switch (type) {
      case 14:
      case 15: {
        return 1;
      }
      case 16:
      case 17: {
        return 0;
      }
      default: {
        return 2;
      }
    }
  }

  /**
   * Same mapping without the embedding and override classes 14 to 17, which count as undecided (2)
   * here.
   */
  public static int getDirectionality(final int type) {
    if (type == 0) {
      return 1;
    }
    if (
      type == 1
      || type == 2
    ) {
      return 0;
    }
    return 2;
  }

  /**
   * Looks for a strong character of one target direction: right-to-left when allowRtl is true,
   * left-to-right when it is false.
   */
  public static class AnyStrongHeuristic implements DirectionalityEstimator {
    public static final AnyStrongHeuristic INSTANCE_RTL = new AnyStrongHeuristic(true);
    public final boolean  allowRtl;

    public AnyStrongHeuristic(final boolean flag) {
      allowRtl = flag;
    }

    @Override
    public int getDirection(final CharSequence text, final int start, final int length) {
      final int i = start + length;
      int j = 0;
      // A neutral character takes the default branch and continues, so j stays unchanged. A strong
      // character of the other direction breaks out of the switch and sets j to 1. A character of
      // the target direction returns at once.
      for (int k = start; k < i; ++k) {
        final int dir = BidiFormatter.getDirectionality(Character.getDirectionality(text.charAt(k)));
        switch (dir) {
          case 0: {
            if (this.allowRtl) {
              return 0;
            }
            break;
          }
          case 1: {
            if (!this.allowRtl) {
              return 1;
            }
            break;
          }
          default: {
            continue;
          }
        }
        j = 1;
      }
      // With allowRtl true, "ab" returns 1 because strong LTR was seen and no RTL was found.
      // Adding one Hebrew letter makes the loop return 0. An all-neutral or empty span returns 2.
      return (j != 0) ? (this.allowRtl ? 1 : 0) : 2;
    }
  }

  public static abstract class BidiFormatterBase implements TextDirectionHeuristic {
    public final DirectionalityEstimator estimator;

    public BidiFormatterBase(final DirectionalityEstimator directionalityEstimator) {
      this.estimator = directionalityEstimator;
    }

    public abstract boolean defaultIsRtl();

    @Override
    public boolean isRtl(final CharSequence text, final int start, final int length) {
      // text.length() - length < start is the same test as start + length > text.length(), written
      // without the addition. For example, with a text of length 5, start 3 and length 3, 5 - 3 =
      // 2 < 3, so it throws.
      if (text == null || start < 0 || length < 0 || text.length() - length < start) {
        throw new IllegalArgumentException();
      }
      if (this.estimator == null) {
        return this.defaultIsRtl();
      }
      return this.isRtlWithEstimator(text, start, length);
    }

    public final boolean isRtlWithEstimator(final CharSequence text, final int start, final int length) {
      final int direction = estimator.getDirection(text, start, length);
      // Code 0 means RTL and 1 means LTR. Code 2, or any other value, leaves the choice to
      // defaultIsRtl.
      if (direction == 0) {
        return true;
      }
      if (direction != 1) {
        return this.defaultIsRtl();
      }
      return false;
    }
  }

  public static interface DirectionalityEstimator {

    int getDirection(final CharSequence text, final int start, final int length);
  }

  public static class FirstStrongHeuristic implements DirectionalityEstimator {
    public static final FirstStrongHeuristic INSTANCE = new FirstStrongHeuristic();

    @Override
    public int getDirection(final CharSequence text, final int start, final int length) {
      final int end = start + length;
      int direction = 2;
      // The update clause computes the code of character i and then increments i, and the
      // condition stops at the first code other than 2. For " 1a" the space and the digit give 2
      // and 'a' gives 1, so the result is 1. An empty span returns 2.
      for (int i = start; i < end && direction == 2; direction = BidiFormatter.getDirectionalityWithEmbeddings(Character.getDirectionality(text.charAt(i))), ++i) {}
      return direction;
    }
  }

  public static class LocaleDefault extends BidiFormatterBase {
    public static final LocaleDefault INSTANCE = new LocaleDefault();

    public LocaleDefault() {
      super(null);
    }

    @Override
    public boolean defaultIsRtl() {
      // A layout direction of 1 from TextUtilsCompat means right-to-left.
      return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
    }
  }

  public static class StaticDirectionality extends BidiFormatterBase {
    public final boolean  rtl;

    public StaticDirectionality(final DirectionalityEstimator directionalityEstimator, final boolean rtl) {
      super(directionalityEstimator);
      this.rtl = rtl;
    }

    @Override
    public boolean defaultIsRtl() {
      return this.rtl;
    }
  }
}
