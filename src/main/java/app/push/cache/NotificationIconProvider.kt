/*
 * Builds the notification icon for a user. When the user's display name contains a match of
 * avatarRegex, the match is drawn in black, centered on a white circle over the adaptive
 * background. The drawing goes into a square bitmap of iconSize() pixels and is returned as an
 * adaptive-bitmap icon. Otherwise the launcher icon resource is returned. Settings come through
 * dagger's Lazy on each call.
 */
package app.push.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Icon
import app.settings.AppSettings
import app.text.avatarRegex
import app.ui.foregroundSize
import app.ui.iconSize
import app.ui.scaledSize
import app.usecase.Predicate
import com.syredor.app.R
import com.syredor.jmap.models.core.UserId
import dagger.Lazy

class NotificationIconProvider(
    private val context: Context,
    private val preferenceStore: Lazy<AppSettings>,
) : Predicate<UserId> {

    override fun invoke(params: UserId) = provide(params)

    fun provide(params: UserId): Icon {
        val settings = preferenceStore.get()
        val userSettings = settings.getSession(params)

        val avatar = userSettings.displayName.let {
            // Only the first match is used; with no match the result is null and the launcher
            // fallback follows.
            avatarRegex.find(it)?.value
        }
        if(avatar == null){
            return Icon.createWithResource(context, R.mipmap.ic_launcher)
        }

        val size = iconSize()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint()

        val background = context.getDrawable(R.drawable.adaptive_background)
        background?.setBounds(0, 0, bitmap.width, bitmap.height)
        background?.draw(canvas)

        // The text height is half the circle diameter. circleSizePx is computed once by lazy and
        // shared by all instances.
        paint.textSize = circleSizePx.value*0.5f
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER

        canvas.drawCircle(
            size / 2f,
            size / 2f,
            circleSizePx.value / 2f,
            paint
        )

        paint.color = Color.BLACK
        val rect = Rect()
        // The bounds are relative to the baseline, so subtracting their center Y from half the
        // size puts the middle of the glyphs at the bitmap center; for example, size 100 and a
        // bounds center of -20 give baseline 70.
        paint.getTextBounds(avatar, 0, avatar.length, rect)

        // Vertically center the text on the bitmap
        val t = size/2 - rect.exactCenterY()

        canvas.drawText(
            avatar,
            size*0.5f,
            t,
            paint
        )

        return Icon.createWithAdaptiveBitmap(bitmap)
    }

    companion object {
        private val iconSizePx = lazy { iconSize() }
        private val foregroundSizePx = lazy { foregroundSize() }
        private val circleSizePx = lazy { scaledSize(16f, 0.7f) }
    }

}
