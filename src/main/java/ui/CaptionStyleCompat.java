/*
 * Copies a platform caption style into final fields. For the foreground, background, edge type and
 * edge color it records whether the input was set, and it substitutes a default when it was not.
 */
package ui;

import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

public final class CaptionStyleCompat {

  public final int foregroundColor;
  public final boolean foregroundKnown;
  public final int backgroundColor;
  public final boolean backgroundKnown;
  public final int edgeType;
  public final boolean edgeTypeKnown;
  public final int edgeColor;
  public final boolean edgeColorKnown;
  public final Typeface typeface;

  static {
    CaptionStyleCompat DEFAULT = new CaptionStyleCompat(
        -1, -16777216, 0, -16777216, 255, null);
  }

  public CaptionStyleCompat(CaptioningManager.CaptionStyle captionStyle) {
    this(captionStyle.foregroundColor, captionStyle.backgroundColor, captionStyle.edgeType, captionStyle.edgeColor,
        captionStyle.windowColor, CaptionUtil.typefaceOf(captionStyle));
  }

  // A color counts as set when it has an alpha value or its RGB part is empty.
  public static boolean isValidColor(int color) {
    // The mask covers only the red and green bytes, so 0x00000080 (alpha 0, masked 0) counts as
    // set, while 0x00FF0000 (masked 0xFF0000) does not.
    int alpha = color >>> 24;
    if (alpha != 0) {
      return true;
    }
    return (color & 0xffff00) == 0;
  }

  public CaptionStyleCompat(int foregroundColor, int backgroundColor, int edgeType, int edgeColor, int windowColor, Typeface typeface) {
    boolean fgValid = isValidColor(foregroundColor);
    this.foregroundKnown = fgValid;
    boolean bgValid = isValidColor(backgroundColor);
    this.backgroundKnown = bgValid;
    // An edge type of -1 means unset and falls back to 0.
    boolean edgeTypeValid = (edgeType != -1);
    this.edgeTypeKnown = edgeTypeValid;
    boolean ecValid = isValidColor(edgeColor);
    this.edgeColorKnown = ecValid;

    // The fallbacks are 0xFFFFFFFF (-1) for the foreground and 0xFF000000 for the background and
    // edge color, as ARGB ints.
    this.foregroundColor = fgValid ? foregroundColor : -1;
    this.backgroundColor = bgValid ? backgroundColor : -16777216;
    this.edgeType = edgeTypeValid ? edgeType : 0;
    this.edgeColor = ecValid ? edgeColor : -16777216;
    this.typeface = typeface;
  }
}
