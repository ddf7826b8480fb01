/*
 * Themes itself from the app's settings and reports fling gestures as swipes. At construction,
 * init applies the settings' background color. When a title color is found, it also tints the
 * title, collapse icon and overflow icon. Navigation and overflow icons set later are tinted
 * through the same lookup. Once a swipe listener is set, a GestureWrapper fed from
 * onInterceptTouchEvent calls back into onFling, which picks the dominant axis and direction and
 * forwards them to the listener. Private Toolbar fields are reached through reflection, and
 * failures there are ignored.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.OnSwipeListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import app.download.DbUtils2;
import app.download.GestureWrapper;
import app.download.ResourceIds;

import idm.clone.internet.download.manager.pro.R;

import java.lang.reflect.Field;

public class MyToolbar extends Toolbar implements GestureDetector.OnGestureListener {
  /**
   * Key passed to getColorForAttr for icon and title colors; init sets it to null.
   */
  public Integer colorAttr;
  public OnSwipeListener swipeListener;
  public GestureWrapper gestureWrapper;

  public MyToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, R.attr.toolbarStyle);
  }

  public MyToolbar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  public OnSwipeListener getSwipeListener() {
    return swipeListener;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Holds the listener's answer; it stays false with no listener, a short or slow fling, or an
    // exception.
    boolean result = false;
    try {
      float diffY = e2.getY() - e1.getY();
      float diffX = e2.getX() - e1.getX();
      // Example: diffX=150, diffY=40 and velocityX=300 is horizontal and passes both 100
      // thresholds, so onSwipeRight fires. diffX=-80 with the same diffY is still horizontal but
      // too short, so nothing fires.
      if (Math.abs(diffX) > Math.abs(diffY)) {
        if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
          if (diffX > 0) {
            if (swipeListener != null) {
              result = swipeListener.onSwipeRight(this);
            }
          } else {
            if (swipeListener != null) {
              result = swipeListener.onSwipeLeft(this);
            }
          }
        }
      } else {
        if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
          // Positive diffY means the finger moved down the screen, so it maps to onSwipeBottom.
          if (diffY > 0) {
            if (swipeListener != null) {
              result = swipeListener.onSwipeBottom(this);
            }
          } else {
            if (swipeListener != null) {
              result = swipeListener.onSwipeTop(this);
            }
          }
        }
      }
    } catch (Throwable e) {
    }
    return result;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (gestureWrapper != null) {
      // When the wrapper consumes the event, the toolbar intercepts the touch from its children;
      // otherwise Toolbar's own interception decides.
      if (gestureWrapper.onTouchEvent(ev)) {
        return true;
      }
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public void setNavigationIcon(Drawable icon) {
    Integer color = DbUtils2.getSettings(getContext()).getColorForAttr(colorAttr);
    if (icon != null && color != null) {
      // mutate keeps the color filter from reaching other users of the same drawable.
      icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    super.setNavigationIcon(icon);
  }

  @Override
  public void setOverflowIcon(Drawable icon) {
    Integer color = DbUtils2.getSettings(getContext()).getColorForAttr(colorAttr);
    if (icon != null && color != null) {
      icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    super.setOverflowIcon(icon);
  }

  public void setOverflowIconColor(int color) {
    final Drawable overflowIcon = getOverflowIcon();
    if (overflowIcon != null) {
      overflowIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Creates the GestureWrapper on first need and reuses it later; a null listener drops it, which
   * turns swipe interception off.
   */
  public void setSwipeListener(OnSwipeListener listener) {
    this.swipeListener = listener;
    gestureWrapper = (listener != null) ? ((gestureWrapper != null) ? gestureWrapper : new
    GestureWrapper(getContext(), this)) : null;
  }

  public final void init(Context context, AttributeSet attrs, int defStyle) {
    // The styled attributes are only obtained and recycled; colorAttr is set to null whatever they
    // hold.
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.toolbarStyleable, defStyle, 0);

    try {
      colorAttr = null;
    } finally {
      a.recycle();
    }

    try {
      Integer backgroundColor = DbUtils2.getSettings(context).getBackgroundColor();
      Integer titleTextColor = DbUtils2.getSettings(context).getColorForAttr(colorAttr);
      if (backgroundColor != null) {
        setBackgroundColor(backgroundColor);
      }
      if (titleTextColor != null) {
        setTitleTextColor(titleTextColor);
        Drawable navigationIcon = null;
        try {
          // Swaps Toolbar's private collapse icon for a tinted back arrow; if the field is missing
          // or not accessible, the default icon stays.
          Field f = Toolbar.class.getDeclaredField("mCollapseIcon");
          f.setAccessible(true);
          navigationIcon = context.getResources().getDrawable(R.drawable.ic_action_back_arrow).mutate();
          navigationIcon.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
          f.set(this, navigationIcon);
        } catch (Throwable e1) {
        }
        // Uses setTintedOverflowIcon, which calls super.setOverflowIcon, so the overridden color
        // lookup is not run again.
        setTintedOverflowIcon(ResourcesCompat.getDrawable(
          context.getResources(), R.drawable.abc_ic_menu_overflow, null), titleTextColor);
      } else {
        // Without a title color, the plain overflow drawable is set through the overriding
        // setOverflowIcon only when shouldUseDarkOverflow says so.
        if (DbUtils2.shouldUseDarkOverflow(context)) {
          setOverflowIcon(ResourcesCompat.getDrawable(context.getResources(),
            R.drawable.abc_ic_menu_overflow, null));
        }
      }
    } catch (Throwable e1) {
    }
  }

  /**
   * Lets the title wrap by turning singleLine off on the private title TextView and setting
   * maxLines and a size in scaled pixels. Nothing changes before a title view exists or if
   * reflection fails.
   */
  public void setTitleStyle(int maxLines, int textSize) {
    try {
      Field f = Toolbar.class.getDeclaredField("mTitleTextView");
      f.setAccessible(true);
      TextView mTitleTextView = (TextView) f.get(this);
      if (mTitleTextView != null) {
        mTitleTextView.setSingleLine(false);
        mTitleTextView.setMaxLines(maxLines);
        mTitleTextView.setTextSize(textSize);
      }
    } catch (Throwable e1) {
    }
  }

  public void setTintedOverflowIcon(Drawable icon, Integer color) {
    // If either argument is null, the current overflow icon is left untouched.
    if (icon != null && color != null) {
      icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
      super.setOverflowIcon(icon);
    }
  }

  /** Sets the size of the title text (a unit of TypedValue and a size in it). */
  public void setTitleTextSize(int unit, int size) {
    // Resizes only the first child TextView whose text equals the current title; with a null title
    // or no match, nothing changes.
    CharSequence title = getTitle();
    for (int i = 0; i < getChildCount(); i++) {
      android.view.View child = getChildAt(i);
      if (child instanceof android.widget.TextView && title != null && title.equals(((android.widget.TextView) child).getText())) {
        ((android.widget.TextView) child).setTextSize(unit, size);
        return;
      }
    }
  }
}
