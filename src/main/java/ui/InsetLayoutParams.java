/*
 * Layout parameters that carry four float insets for a child view.
 */
package ui;

import android.view.ViewGroup;

public final class InsetLayoutParams extends ViewGroup.LayoutParams {

  public float insetLeft;
  public float insetTop;
  public float insetRight;
  public float insetBottom;

  public InsetLayoutParams(float left, float top, float right, float bottom) {
    // -1 for both sizes is MATCH_PARENT, so an inset child fills its parent.
    super(-1, -1);
    this.insetLeft = left;
    this.insetTop = top;
    this.insetRight = right;
    this.insetBottom = bottom;
  }

  /**
   * All insets stay at 0.
   */
  public InsetLayoutParams(int width, int height) {
    super(width, height);
  }
}
