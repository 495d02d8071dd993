/*
 * Reads the typeface from a platform caption style so that CaptionStyleCompat can pass it to its
 * main constructor.
 */
package ui;

import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

public abstract class CaptionUtil {

  public static Typeface typefaceOf(CaptioningManager.CaptionStyle captionStyle) {
    return captionStyle.getTypeface();
  }
}
