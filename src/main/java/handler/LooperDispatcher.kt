package handler

import android.os.Handler
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * A coroutine dispatcher that runs on [handler]'s thread; [immediate] runs at once when already
 * there.
 */
fun LooperDispatcher(handler: Handler, immediate: Boolean): HandlerDispatcher =
    handler.asCoroutineDispatcher().let { if (immediate) it.immediate else it }
