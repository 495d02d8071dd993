/*
 * Shows a full-screen error state whose title, detail text, image and retry-button visibility are
 * fed through subjects on a view model and rendered by subscriptions. onCreate reads an
 * ErrorStateStyle from the launching intent, stores it on the view model, and pushes the initial
 * strings, drawable and a false retry value into the subjects. It then subscribes the views to the
 * matching streams. Every subscription goes into one CompositeDisposable that onDestroy disposes,
 * so view updates stop with the activity.
 */
package com.syredor.app.ui.errorstate

import app.ui.actions.OnClickDispatcher
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.syredor.app.R
import core.AppContext
import app.errorstate.binding.ErrorStateViewModel
import app.errorstate.binding.RetryButtonVisibility
import errorstyle.ErrorStateStyle
import io.reactivex.rxjava3.disposables.CompositeDisposable
import lock.BackCallback
import app.lock2.LockScreenActivity
import app.network.AppLogger
import logging.LogLevel
import app.network.NavigatingTo
import extensions.disposedBy
import util.Extensions

class ErrorStateActivity : LockScreenActivity() {

    /**
     * ViewModelProvider returns the same instance for this activity across configuration changes,
     * and the lazy delegate defers the lookup until first use.
     */
    val presenter: ErrorStateViewModel by lazy {
        ViewModelProvider(this)[ErrorStateViewModel::class.java]
    }

    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    private val titleText by lazy { findViewById<TextView>(R.id.title_text) }

    private val detailText by lazy { findViewById<TextView>(R.id.detail_text) }

    private val imageView by lazy { findViewById<ImageView>(R.id.image_view) }

    /**
     * Exposed as a Lazy, which lets code check isInitialized without running the findViewById
     * lookup; retryButton below delegates to this same instance.
     */
    val retryButtonLazy: Lazy<View?> = lazy { findViewById(R.id.retry_button) }

    /**
     * Nullable, so every use goes through a safe call and is skipped when the layout has no view
     * with this id.
     */
    private val retryButton: View? by retryButtonLazy

    /** The retry action is taken only while its button shows. */
    val actionEnabled: Boolean
        get() = retryButton?.visibility == View.VISIBLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.no_connection)
        LockScreenActivity.applyInsets(this)

        onBackPressedDispatcher.addCallback(this, BackCallback(1, true))

        // On API 33 and later the typed getSerializable overload is used; older versions use the
        // untyped call plus a safe cast. Missing extras, an absent key or a value of another type
        // all throw ClassCastException, so this extra is required to start the activity.
        val style: ErrorStateStyle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getSerializable("error style", ErrorStateStyle::class.java)
                ?: throw ClassCastException("Stored value does not match requested type")
        } else {
            @Suppress("DEPRECATION")
            val stored = intent.extras?.getSerializable("error style")
            stored as? ErrorStateStyle
                ?: throw ClassCastException("Stored value does not match requested type")
        }

        // Is the device in Airplane Mode? The value is read but not used.
        Settings.System.getInt(
            contentResolver,
            Settings.Global.AIRPLANE_MODE_ON,
            0
        )

        // The style is stored before any subject receives a value.
        presenter.uiState = style

        presenter.titleSubject.onNext(
            AppContext.get().getString(R.string.version_unsupported_error_title)
        )
        presenter.detailSubject.onNext(
            AppContext.get().getString(R.string.version_unsupported_error_detail)
        )
        presenter.imageSubject.onNext(getDrawable(R.drawable.ic_something_went_wrong)!!)
        // The retry stream starts at false, before any subscriber is attached below.
        presenter.retrySubject.onNext(false)

        // The listener is attached only if the retry button was found.
        retryButton?.setOnClickListener(OnClickDispatcher(this, 7))

        presenter.titles
            .subscribe(titleText::setText)
            .disposedBy(disposables)

        presenter.details
            .subscribe(detailText::setText)
            .disposedBy(disposables)

        presenter.images
            .subscribe(imageView::setImageDrawable)
            .disposedBy(disposables)

        // Two separate RetryButtonVisibility observers are created, one per stream, built with the
        // arguments 0 and 1.
        presenter.actions
            .subscribe(RetryButtonVisibility(this, 0))
            .disposedBy(disposables)

        presenter.retries
            .subscribe(RetryButtonVisibility(this, 1))
            .disposedBy(disposables)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing here ends all five subscriptions, so none of them outlives the activity's
        // views.
        disposables.dispose()
    }

    override fun onResume() {
        super.onResume()

        // Log the current event.
        AppLogger.logEvent(
            NavigatingTo("ErrorStateActivity"),
            LogLevel.INFO,
            Extensions.logTag(this),
            null
        )
    }

    /**
     * INVISIBLE hides content_view while it keeps its space in the layout, unlike GONE.
     */
    override fun hideContent() {
        super.hideContent()

        findViewById<View>(R.id.content_view).visibility = View.INVISIBLE
    }

    override fun showContent() {
        super.showContent()

        findViewById<View>(R.id.content_view).visibility = View.VISIBLE
    }
}
