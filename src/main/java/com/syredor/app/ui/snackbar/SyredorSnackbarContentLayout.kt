/*
 * A snackbar content view that binds its message, image action, text action and cancel button
 * after inflation and animates them when IndexListener callbacks arrive. onIndexChanged fades the
 * visible children out over the given number of milliseconds. onRangeChanged fades them back in
 * after a delay and leaves hidden children as they are. The child views are lateinit, so the
 * callbacks and setupCancelAction need onFinishInflate to have run first.
 */
package com.syredor.app.ui.snackbar

import app.ui.actions.OnClickDispatcher
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.syredor.app.R
import app.ref.IndexListener

class SyredorSnackbarContentLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle, /* defStyleRes = */ 0), IndexListener {

    lateinit var messageView: TextView
        private set

    private lateinit var actionButtonImage: ImageButton

    lateinit var actionButtonText: Button
        private set

    lateinit var cancelButton: ImageButton
        private set

    /**
     * The list is rebuilt on each access, and reading it before onFinishInflate throws
     * UninitializedPropertyAccessException.
     */
    private val animationViews: List<View>
        get() = listOf(messageView, actionButtonImage, actionButtonText, cancelButton)

    /**
     * Fades out the visible child views.
     */
    override fun onIndexChanged(progress: Int) {
        animationViews.forEach { veiw ->
            if (veiw.visibility == VISIBLE) {
                // Alpha is reset to 1 first, so each fade starts fully opaque even if an earlier
                // animation left it lower.
                veiw.alpha = 1.0f
                veiw.animate()
                    .alpha(0.0f)
                    .setDuration(progress.toLong())
                    .setStartDelay(0)
                    .start()
            }
        }
    }

    /**
     * startX is the start delay and maxX the duration. For example, with (100, 300) the visible
     * views stay transparent for 100 ms and reach full alpha at 400 ms.
     */
    override fun onRangeChanged(startX: Int, maxX: Int) {
        animationViews.forEach { veiw ->
            if (veiw.visibility == VISIBLE) {
                veiw.alpha = 0.0f

                veiw.animate()
                    .alpha(1.0f)
                    .setDuration(maxX.toLong())
                    .setStartDelay(startX.toLong())
                    .start()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // These ids must exist in the inflated layout, or assigning the lateinit fields fails at
        // this point.
        messageView = findViewById(R.id.snack_text)
        actionButtonImage = findViewById(R.id.snack_image_action)
        actionButtonText = findViewById(R.id.snack_text_action)
        cancelButton = findViewById(R.id.snack_cancel_button)
    }

    fun setupCancelAction(callback: (View) -> Unit) {
        // The callback is wrapped in an OnClickDispatcher rather than passed in directly, and it
        // replaces any earlier listener on the button.
        cancelButton.setOnClickListener(OnClickDispatcher(callback, 2))
    }
}
