/*
 * Routes many unrelated callback interfaces through one class: each constructor fixes a kind and a
 * target, and each callback casts target to the one type it needs before acting on it. Only y and
 * i branch on kind, choosing between kind 5 and every other value; the other callbacks rely on the
 * constructor having stored a target of the matching type. The companion finds a package that
 * offers a Custom Tabs service and builds exception records. collectExceptions sends each
 * throwable's stack trace through target's a method, then through createSentryException. Some
 * methods treat target as an array of loaders and combine their positions, while others read line
 * metrics straight from a Layout target.
 */
package io.sentry

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.SystemClock
import android.text.Layout
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar

import com.syredor.app.R
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.Result
import java.util.Objects

/**
 * Shared implementation of several callback interfaces; [kind] selects the behaviour
 * and [target] holds the object the callbacks act on.
 */
open class TypedDelegate : io.sentry.android.replay.util.j_2, o.j_2, h7.c_2<Any?>,
    i6.h_2<Any?, Any?>, t0.m_2, s0.o_2, p.d2_2, o7.b_2, fa.f_2<Any?>, fa.c_2<Any?, Any?, Any?>,
    fa.n_2<Any?, Any?>, p.m_2, q2.s0_2, androidx.lifecycle.b0_2<Any?> {

    /**
     * Only y and i read this after construction. Constructors without a kind parameter set it
     * themselves: list gives 1, Layout 2, EditText 7, Window 24 and component name 26.
     */
    @JvmField
    val kind: Int

    /**
     * A callback invoked on a delegate whose target has a different type fails with
     * ClassCastException at its cast, so a caller must pair each kind with the target type that
     * its callbacks expect.
     */
    @JvmField
    var target: Any?

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach this delegate. A null
     * list becomes an empty copy.
     */
    constructor(list: List<*>?) {
        kind = 1
        val source = list ?: ArrayList<Any?>(0)
        target = ArrayList<Any?>(source)
    }

    /**
     * Here kind alone decides the target. Kind 21 leaves it null, 27 hands this delegate to
     * t0.e_2, 28 creates an empty SparseArray, and every other kind gets a new
     * io.sentry.transport.q_2.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.target = when (kind) {
            21 -> null
            27 -> t0.e_2(this)
            28 -> SparseArray<Any?>()
            else -> io.sentry.transport.q_2()
        }
    }

    /**
     * Only the component name is kept as the target.
     */
    constructor(service: b.d_2?, componentName: ComponentName?) {
        kind = 26
        target = componentName
    }

    constructor(text: EditText) {
        kind = 7
        target = t_2(text)
    }

    /**
     * The helper class is picked by SDK level, and the same window and view helper are passed in
     * every case. For example, SDK 33 falls in the 30–34 band and gets s0.w1_2, while SDK 29 gets
     * s0.v1_2.
     */
    constructor(window: Window, view: View) {
        kind = 24
        val viewHelper = w8.d_2(view)
        val sdk = Build.VERSION.SDK_INT
        target = if (sdk >= 35) {
            s0.y1_2(window, viewHelper)
        } else if (sdk >= 30) {
            s0.w1_2(window, viewHelper)
        } else {
            s0.v1_2(window, viewHelper)
        }
    }

    constructor(layout: Layout) {
        kind = 2
        target = layout
    }

    companion object {
        /**
         * Returns the first package that provides a Custom Tabs service, checking the
         * default browser first unless [ignoreDefault] is set.
         */
        @JvmStatic
        fun findCustomTabsPackage(context: Context, packages: ArrayList<String>?, ignoreDefault: Boolean): String? {
            val packageManager: PackageManager = context.packageManager
            var candidates: List<String> = packages ?: ArrayList()
            // This intent only serves to find the activity that handles a bare web link by
            // default.
            val intent = Intent("android.intent.action.VIEW", Uri.parse("http://"))
            if (!ignoreDefault) {
                val info: ResolveInfo? = packageManager.resolveActivity(intent, 0)
                if (info != null) {
                    val packageName = info.activityInfo.packageName
                    // One extra slot is reserved so the default package fits in front of the
                    // caller's list, which may be absent.
                    val withDefault = ArrayList<String>(candidates.size + 1)
                    withDefault.add(packageName)
                    if (packages != null) {
                        withDefault.addAll(packages)
                    }
                    candidates = withDefault
                }
            }
            val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
            for (candidate in candidates) {
                serviceIntent.setPackage(candidate)
                if (packageManager.resolveService(serviceIntent, 0) != null) {
                    return candidate
                }
            }
            // From API 30 on, package resolution can miss apps that the manifest does not declare,
            // so a hint is logged only there.
            if (Build.VERSION.SDK_INT >= 30) {
                Log.w(
                    "CustomTabsClient",
                    "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.",
                )
            }
            return null
        }

        /**
         * The package prefix is stripped from the class name, and the package becomes the module.
         * For example, java.lang.IllegalStateException yields the type IllegalStateException and
         * the module java.lang. A class with no package keeps its full name and gets a null
         * module. A stack trace is attached only when frames is non-empty.
         */
        @JvmStatic
        fun createSentryException(
            throwable: Throwable,
            mechanism: io.sentry.protocol.k?,
            threadId: Long?,
            frames: List<*>?,
            snapshot: Boolean,
        ): io.sentry.protocol.s_2 {
            val exceptionPackage = throwable.javaClass.getPackage()
            var typeName = throwable.javaClass.name
            val sentryException = io.sentry.protocol.s_2()
            val message = throwable.message
            if (exceptionPackage != null) {
                typeName = typeName.replace(exceptionPackage.name + ".", "")
            }
            val module = exceptionPackage?.name
            if (frames != null && !frames.isEmpty()) {
                val stackTrace = io.sentry.protocol.y_2(frames)
                if (snapshot) {
                    stackTrace.k = true
                }
                sentryException.m = stackTrace
            }
            sentryException.l = threadId
            sentryException.c = typeName
            sentryException.n = mechanism
            sentryException.k = module
            sentryException.j = message
            return sentryException
        }
    }

    /**
     * Walks the cause chain of [throwable], including suppressed exceptions, and adds
     * one entry per throwable to the front of [exceptions].
     */
    open fun collectExceptions(
        throwable: Throwable?,
        counter: AtomicInteger,
        seen: HashSet<Throwable>,
        exceptions: ArrayDeque<io.sentry.protocol.s_2>,
        relation: String?,
    ) {
        var current = throwable
        var source = relation
        var parentId = counter.get()
        // The loop stops at a null cause or at a throwable already present in seen, because add
        // returns false for duplicates. This ends cyclic cause chains and skips suppressed
        // exceptions that were already reached.
        while (current != null && seen.add(current)) {
            // Only the first throwable uses the relation passed in. Each later cause is labelled
            // "chained" because source is reset to null at the end of every pass.
            if (source == null) {
                source = "chained"
            }
            val mechanism: io.sentry.protocol.k
            val error: Throwable
            val thread: Thread
            val snapshot: Boolean
            // A wrapper of type a_2 supplies its own mechanism, inner throwable, thread and
            // snapshot flag. Any other throwable gets a fresh mechanism, the calling thread and no
            // snapshot.
            if (current is io.sentry.exception.a_2) {
                mechanism = current.c
                error = current.j
                thread = current.k
                snapshot = current.l
            } else {
                mechanism = io.sentry.protocol.k()
                error = current
                thread = Thread.currentThread()
                snapshot = false
            }
            // This is true only when mechanism.l equals false.
            val flaggedFalse = false == mechanism.l
            val frames = (target as d2_2).a(error.stackTrace, flaggedFalse)
            // Adding at the front puts causes ahead of the exceptions they caused. Tracing A, with
            // suppressed S and cause B, gives [A], then [S, A], then [B, S, A].
            exceptions.addFirst(createSentryException(error, mechanism, thread.id, frames, snapshot))
            // The relation is filled in only when the mechanism has none yet, so a value already
            // set on a wrapper is kept.
            if (mechanism.c == null) {
                mechanism.c = source
            }
            // With the counter starting at 0, A gets q=0 and p=1. Its suppressed S then gets q=1
            // and p=2, and its cause B gets q=1 and p=3, because parentId still holds A's id. When
            // the counter is negative, q is left unset.
            if (counter.get() >= 0) {
                mechanism.q = parentId
            }
            parentId = counter.incrementAndGet()
            mechanism.p = parentId
            val suppressed = error.suppressed
            if (suppressed != null && suppressed.size > 0) {
                // Each recursive call shares counter, seen and exceptions, so ids stay unique
                // across the whole tree and duplicates are skipped everywhere.
                for (suppressedError in suppressed) {
                    collectExceptions(suppressedError, counter, seen, exceptions, "suppressed")
                }
            }
            current = error.cause
            source = null
        }
    }

    open fun flush() {
        (target as m1.s_2).l.O()
    }

    open fun getTransport(
        id: Int,
    ): t0.d_2? = null

    open fun getTransportOrNull(
        id: Int,
    ): t0.d_2? = null

    open fun performAction(viewId: Int, action: Int, arguments: Bundle?): Boolean = false

    /**
     * The old callback is removed before a new one is built from the current insets, and it is
     * added only if absent. This keeps at most one of these callbacks registered on the bottom
     * sheet behaviour. The insets are returned unchanged.
     */
    override fun e(view: View, insets: s0.u1_2): s0.u1_2 {
        val t = target as n7.f_2
        t.u?.let {
            t.n.Y.remove(it)
        }
        val insetsCallback = n7.e_2(t.q, insets)
        t.u = insetsCallback
        insetsCallback.e(t.window)
        val bottomSheetBehavior: BottomSheetBehavior<*> = t.n
        val callback = t.u
        val callbacks = bottomSheetBehavior.Y
        if (callbacks.contains(callback).not()) {
            callbacks.add(callback)
        }
        return insets
    }

    override fun b(
        view: View,
    ): Boolean {
        val t = target as SwipeDismissBehavior<*>
        val canSwipeDismissView = t.v(view)
        if (!canSwipeDismissView) {
            return false
        } else {
            val isLayoutRtl = view.layoutDirection == 1
            val swipeDirection = t.e
            // The view is moved a full width sideways. It goes left when direction is 0 in RTL or
            // 1 in LTR, and right otherwise. For example, a width of 300 with direction 0 in LTR
            // gives +300.
            val dismissOffset: Int = if (swipeDirection == 0 && isLayoutRtl || swipeDirection == 1 && !isLayoutRtl) -view.width else view.width
            s0.n0.a
            view.offsetLeftAndRight(dismissOffset)
            view.alpha = 0.0f
            val listener = t.b
            if (listener != null) {
                listener.p(view)
            }
            return true
        }
    }

    /**
     * Only messages tokened with this menu are removed, which cancels the delayed task that r
     * posts with the same token.
     */
    override fun c(
        menu: o.l,
        item: MenuItem,
    ) {
        val t = target as o.f_2
        val handler: Handler = t.n
        handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Any pending reset is cancelled first and reposted 2000 ms later, even when there is no image
     * view.
     */
    override fun z(
        value: Any?,
    ) {
        val t = target as s.d0_2
        val handler: Handler = t.s0
        val resetRunnable: m1.c0_2 = t.t0
        handler.removeCallbacks(resetRunnable)
        val newState = value as Int
        val imageView = t.x0
        if (imageView != null) {
            val previousState = t.u0.w
            var drawable: Drawable? = null
            val context: Context? = t.m()
            if (context == null) {
                Log.w(
                    "FingerprintFragment",
                    "Unable to get asset. Context is null.",
                )
            } else {
                var iconRes = R.drawable.fingerprint_dialog_fp_icon
                // Transitions 0→1, 2→1 and 1→3 load the default icon, 1→2 loads another resource,
                // and any other pair loads nothing. When nothing loads, neither the image nor the
                // stored state changes.
                if (previousState != 0 || newState != 1) {
                    if (previousState == 1 && newState == 2) {
                        iconRes = 2131230880
                        drawable = context.getDrawable(iconRes)
                    } else if (previousState == 2 && newState == 1 || previousState == 1 && newState == 3) {
                        drawable = context.getDrawable(iconRes)
                    }
                } else {
                    drawable = context.getDrawable(iconRes)
                }
            }
            if (drawable != null) {
                imageView.setImageDrawable(drawable)
                // s.b0_2.a is applied to the drawable only for the 1→2 and 2→1 transitions.
                if ((previousState != 0 || newState != 1) && (previousState == 1 && newState == 2 || previousState == 2 && newState == 1)) {
                    s.b0_2.a(drawable)
                }
                t.u0.w = newState
            }
        }
        val textView: TextView? = t.y0
        if (textView != null) {
            // State 2 selects colour v0, and every other state selects w0.
            textView.setTextColor(if (newState == 2) t.v0 else t.w0)
        }
        handler.postDelayed(resetRunnable, 2000L)
    }

    /**
     * Each pass advances every loader that is at the earliest pending position or already at or
     * before position, and passes repeat while any of them reports progress. For example, with
     * loaders at 100 and 300 and a position of 200, only the first loader is asked.
     */
    override fun n(
        position: Long,
    ): Boolean {
        var madeProgress = false
        var progressThisPass: Boolean
        do {
            val nextLoad = d()
            // Long.MIN_VALUE from d means that no loader has anything pending.
            if (nextLoad == Long.MIN_VALUE) {
                return madeProgress
            }
            val loaders = target as Array<q2.s0_2>
            progressThisPass = false
            for (loader in loaders) {
                val loaderNext = loader.d()
                if (loaderNext == nextLoad || (loaderNext != Long.MIN_VALUE && loaderNext <= position)) {
                    progressThisPass = progressThisPass or loader.n(position)
                }
            }
            madeProgress = madeProgress or progressThisPass
        } while (progressThisPass)
        return madeProgress
    }

    override fun A(
        position: Long,
    ) {
        for (loader in target as Array<q2.s0_2>) {
            loader.A(position)
        }
    }

    /**
     * This is the minimum over all loaders, ignoring MIN_VALUE. For example, [MIN, 500, 200] gives
     * 200, while an empty array or all MIN_VALUE gives MIN_VALUE.
     */
    override fun d(): Long {
        val loaders = target as Array<q2.s0_2>
        var result = Long.MAX_VALUE
        for (loader in loaders) {
            val loaderPosition = loader.d()
            if (loaderPosition != Long.MIN_VALUE) {
                result = Math.min(result, loaderPosition)
            }
        }
        return if (result == Long.MAX_VALUE) Long.MIN_VALUE else result
    }

    /**
     * This combines w in the same way that d combines d.
     */
    override fun w(): Long {
        val loaders = target as Array<q2.s0_2>
        var result = Long.MAX_VALUE
        for (loader in loaders) {
            val loaderPosition = loader.w()
            if (loaderPosition != Long.MIN_VALUE) {
                result = Math.min(result, loaderPosition)
            }
        }
        return if (result == Long.MAX_VALUE) Long.MIN_VALUE else result
    }

    /**
     * These Layout methods pass straight through to target, which must therefore be the Layout
     * stored by the Layout constructor.
     */
    override fun k(
        i: Int,
    ): Int = (target as Layout).getLineBottom(i)

    /**
     * The colour of the ForegroundColorSpan covering the most characters is returned, and ties
     * keep the first span. For example, spans 0–5 and 2–10 with colour 0x80445566 yield
     * 0xFF445566. The result is null when the text is not Spanned or no span has a valid range.
     */
    override fun s(): Int? {
        val layout = target as Layout
        val spaned = layout.text as? Spanned ?: return null
        var reverseLineInfo: Int? = null
        // Starting at Int.MIN_VALUE lets even a zero-length span win the first comparison.
        var maxHeight: Int = Int.MIN_VALUE
        spaned.getSpans(0, layout.text.length, ForegroundColorSpan::class.java).forEach { span ->
            val start = (layout.text as Spanned).getSpanStart(span)
            val end = (layout.text as Spanned).getSpanEnd(span)
            if (start != -1 && end != -1 && end - start > maxHeight) {
                reverseLineInfo = span.foregroundColor
                maxHeight = end - start
            }
        }
        if (reverseLineInfo != null) {
            // Setting the top byte makes the ARGB colour fully opaque.
            reverseLineInfo = reverseLineInfo!! or -0x1000000
        }
        return reverseLineInfo
    }

    override fun D(
        response: h7.o_2<Any?>,
    ) {
        // An exception always resumes with failure. Otherwise, a response whose d is true calls
        // n(null), and any other response resumes with g().
        val exception = response.f()
        if (exception == null) {
            if (response.d) {
                (target as bb.h_2<Any?>)
                    .n(null)
                return
            }

            (target as bb.h_2<Any?>)
                .resumeWith(Result.success(response.g()))
            return
        }

        (target as bb.h_2<Any?>)
            .resumeWith(Result.failure(exception))
    }

    override fun accept(
        client: Any?,
        source: Any?,
    ) {
        val completionSource = source as h7.h_2<Any?>
        val proxy: x6.a_2 = (client as l6.a_2).i() as l6.b_2
        val payload = target as j6.m_2
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.j)
        y6.a_2.a
        parcel.writeInt(1)
        payload.writeToParcel(parcel, 0)
        // The parcel is recycled even if transact throws, but then completionSource.a is never
        // reached.
        try {
            proxy.i.transact(1, parcel, null, 1)
        } finally {
            parcel.recycle()
        }
        completionSource.a(null)
    }

    override fun u(
        i: Int,
    ): Int = (target as Layout).getLineVisibleEnd(i)

    /**
     * The emitter is handed to the target's accept together with t, and t itself is returned
     * unchanged.
     */
    override fun apply(
        t: Any?,
        u: Any?,
    ): Any? {
        val emitter = u as ba.e_2<*>
        (target as fa.b_2<Any?, Any?>)
            .accept(t, emitter)
        return t
    }

    override fun g(
        line: Int,
    ): Int = (target as Layout).getLineTop(line)

    override fun q(): Int = (target as Layout).lineCount

    override fun y(
        menu: o.l,
    ) {
        // For kind 5, the window callback is told the panel closed when actionBar.d.a.o() is true.
        // Otherwise it is told the menu opened, but only if onPreparePanel accepts. Any other kind
        // forwards to the menu view's D callback when it is set.
        when (kind) {
            5 -> {
                val actionBar = target as j.j0_2
                val callback: Window.Callback = actionBar.e
                if (actionBar.d.a.o()) {
                    callback.onPanelClosed(108, menu)
                } else if (callback.onPreparePanel(0, null, menu)) {
                    callback.onMenuOpened(108, menu)
                }
                return
            }

            else -> {
                val actionMenuView = target as ActionMenuView
                val callback = actionMenuView.D
                if (callback != null) {
                    callback.y(menu)
                }
                return
            }
        }
    }

    override fun r(
        menu: o.l,
        menuItem: o.n_2,
    ) {
        val owner = target as o.f_2
        val handler: Handler = owner.n
        // Unlike c, this clears every message on the handler, not only those tagged with this
        // menu.
        handler.removeCallbacksAndMessages(null)
        val menus = owner.p_3
        val size = menus.size
        var index = 0
        // This is a linear identity search for the entry whose b is menu. No match returns early.
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (menus.get(index) as o.e_2).b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val next: o.e_2? = if (index < menus.size) menus.get(index) as o.e_2 else null
        // Using menu as the token lets c cancel this task before its 200 ms delay ends.
        handler.postAtTime(
            androidx.media2.player.g0_2(2, this, next, menuItem, menu),
            menu,
            SystemClock.uptimeMillis() + 200L,
        )
    }

    override fun x(
        i: Int,
    ): Int = (target as Layout).getEllipsisCount(i)

    override fun p(
        line: Int,
    ): Int = (target as Layout).getLineStart(line)

    override fun h(
        line: Int,
        offset: Int,
    ): Float = (target as Layout).getPrimaryHorizontal(offset)

    override fun i(
        menu: o.l,
        item: MenuItem,
    ): Boolean {
        // Kind 5 never handles the click.
        when (kind) {
            5 -> {
                return false
            }

            else -> {
                val listener = (target as ActionMenuView).I
                var handled = false
                if (listener != null) {
                    val toolbar = (listener as TypedDelegate).target as Toolbar
                    val iterator = (toolbar.O.k_2 as CopyOnWriteArrayList<*>).iterator()
                    var consumed = false
                    // The first entry whose a.o() is true consumes the click. If none does, the
                    // toolbar's Q listener decides, and a missing listener counts as not handled.
                    while (true) {
                        if (!iterator.hasNext()) {
                            val itemClickListener = toolbar.Q
                            consumed = itemClickListener?.onMenuItemClick(item) ?: false
                            break
                        }
                        if ((iterator.next() as m1.a0_2).a.o()) {
                            consumed = true
                            break
                        }
                    }
                    if (consumed) {
                        handled = true
                    }
                    return handled
                }
                return handled
            }
        }
    }

    override fun apply(
        value: Any?,
    ): Any? {
        // The value is wrapped in a one-element array for the combiner, and a null result throws
        // NullPointerException with the given message.
        val combined = (target as oa.v_2<*, *>).k.apply(arrayOf<Any?>(value))
        Objects.requireNonNull(combined, "The combiner returned a null value")
        return combined
    }

    override fun accept(
        value: Any?,
    ) {
        // A non-Throwable value fails at this cast before onError is reached.
        val error = value as Throwable
        (target as ba.r_2<*>).onError(error)
    }
}
