package app.ui

import android.content.res.Resources

private fun px(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

/**
 * The side of an adaptive icon layer (108 dp) in pixels.
 */
fun iconSize(): Int = px(108f).toInt()

/**
 * The side of an adaptive icon's visible foreground (72 dp) in pixels.
 */
fun foregroundSize(): Int = px(72f).toInt()

/**
 * The foreground size less a margin of [marginDp], scaled by [factor], in pixels.
 */
fun scaledSize(marginDp: Float, factor: Float): Float = (foregroundSize() - px(marginDp)) * factor
