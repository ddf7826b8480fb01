/*
 * Lays out at most one child. When the solver is built, the first widget in widgets has its
 * anchors reset and all four sides tied to the matching sides of this container. measure then
 * sizes the container from that widget plus padding.
 */
package app.download;

import android.view.View.MeasureSpec;

public class Barrier extends ConstraintRoot {

  @Override
  public void addToSolver(ConstraintWidget2 container, boolean optimizeMatchParent) {
    super.addToSolver(container, optimizeMatchParent);
    if (widgetCount > 0) {
      // Only widgets[0] is handled here; any further entries up to widgetCount get no constraints
      // from this method.
      ConstraintWidget widget = widgets[0];
      widget.resetAnchors();
      widget.connect(ConstraintAnchor.Type.LEFT, this, ConstraintAnchor.Type.LEFT);
      widget.connect(ConstraintAnchor.Type.RIGHT, this, ConstraintAnchor.Type.RIGHT);
      widget.connect(ConstraintAnchor.Type.TOP, this, ConstraintAnchor.Type.TOP);
      widget.connect(ConstraintAnchor.Type.BOTTOM, this, ConstraintAnchor.Type.BOTTOM);
    }
  }

  @Override
  public void measure(
      int widthMeasureSpec,
      int widthSize,
      int heightMeasureSpec,
      int heightSize) {
    int w = 0;
    int h = 0;
    w += getPaddingLeft() + getPaddingRight();
    h += getPaddingTop() + getPaddingBottom();

    int widgetWidth = 0;
    int widgetHeight = 0;
    if (widgetCount > 0) {
      widgetWidth += widgets[0].getWidth();
      widgetHeight += widgets[0].getHeight();
    }
    w += widgetWidth;
    h += widgetHeight;
    // Content size is padding plus the child's size, raised to the minimum. Example: padding 4 + 4
    // and a child 100 wide with min width 50 gives w = 108.
    w = Math.max(getMinWidth(), w);
    h = Math.max(getMinHeight(), h);

    int preferredWidth = 0;
    int preferredHeight = 0;
    // The spec argument is compared directly with the mode constants, so callers pass the mode,
    // not a packed spec. Any other value leaves the preferred size at 0. With AT_MOST and a size
    // of 80, the 108 above becomes 80.
    switch (widthMeasureSpec) {
      case MeasureSpec.EXACTLY:
        {
          preferredWidth = widthSize;
          break;
        }
      case MeasureSpec.AT_MOST:
        {
          preferredWidth = Math.min(w, widthSize);
          break;
        }
      case MeasureSpec.UNSPECIFIED:
        {
          preferredWidth = w;
          break;
        }
    }

    switch (heightMeasureSpec) {
      case MeasureSpec.EXACTLY:
        {
          preferredHeight = heightSize;
          break;
        }
      case MeasureSpec.AT_MOST:
        {
          preferredHeight = Math.min(h, heightSize);
          break;
        }
      case MeasureSpec.UNSPECIFIED:
        {
          preferredHeight = h;
          break;
        }
    }

    setMeasuredDimension(preferredWidth, preferredHeight);
    setWidth(preferredWidth);
    setHeight(preferredHeight);
    // The barrier is marked visible only while it holds at least one widget.
    setBarrierVisible(widgetCount > 0);
  }
}
