/*
 * Runs nine different coroutine bodies from one SuspendLambda subclass: kind values 0 to 7 each
 * pick their own body, and any other kind runs the last one. Calling invoke goes through create,
 * which builds a fresh SuspendTask with the same kind and captured values, puts the receiver value
 * in captured3, and starts that copy at label 0. Each body writes the next label, and any values
 * it needs later, into the fields before it suspends. The resumed result then lands on the
 * matching branch of invokeSuspend. The suppressions allow the unchecked casts and the use of
 * internal coroutine members such as probeCoroutineSuspended.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import actions.AttachmentAction
import app.background.SquishStageLambda
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.preference.SwitchPreferenceCompat
import com.syredor.app.R
import com.syredor.app.domain.mailto.model.JsonAttachment
import com.syredor.app.ui.webview.WebViewActivity
import app.attachments.FileInfo as ContentFileInfo
import app.attachments.SharedAttachment as ImageRequest
import app.imagecache.ImageSourceProvider
import app.imagecache.ImageVariantGenerator
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import jobs.JobHandle
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.jvm.internal.probeCoroutineSuspended
import app.lock2.LockScreenActivity
import app.network.AppLogger
import app.network.ErrorImportingCalendarFile
import app.devicesettings.DeviceSettingsFragment
import util.Extensions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel

// Several coroutine bodies share this class: [kind] selects the body, [label] the resume point.
class SuspendTask private constructor(
    @JvmField val kind: Int,
    @JvmField val captured1: Any?,
    @JvmField var captured2: Any?,
    @JvmField var captured3: Any?,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * Resume point of the current body: 0 before the first step, and each suspension stores the
     * next value first. A label that a body does not expect makes it throw IllegalStateException.
     */
    @JvmField
    var label = 0

    /**
     * Kind 1 keeps the store in captured1 and the transform block in captured2; captured3 later
     * receives the CoroutineScope in create.
     */
    constructor(store: j0_2, block: Function2<*, *, *>, continuation: Continuation<Any?>?) :
        this(1, store, block, null, continuation)

    /**
     * Kind 6 swaps the order: the block goes to captured1 and the deferred to captured2, which is
     * the layout that invokeSuspend kind 6 reads.
     */
    constructor(deferred: bb.n_2, block: Function2<*, *, *>, continuation: Continuation<Any?>?) :
        this(6, block, deferred, null, continuation)

    /**
     * Arguments are rotated: first goes to captured2, second to captured3 and third to captured1.
     * So create passing (captured2, captured3, captured1) rebuilds the same layout unchanged.
     */
    constructor(first: Any?, second: Any?, third: Any?, continuation: Continuation<Any?>?, kind: Int) :
        this(kind, third, first, second, continuation)

    /**
     * first goes to captured2 and second to captured1, leaving captured3 free for the receiver
     * that create assigns afterwards.
     */
    constructor(first: Any?, second: Any?, continuation: Continuation<Any?>?, kind: Int) :
        this(kind, second, first, null, continuation)

    constructor(first: Any?, continuation: Continuation<Any?>?, kind: Int) :
        this(kind, first, null, null, continuation)

    /**
     * Kinds 2, 7 and 8 copy all three captured values and ignore value. The other kinds copy
     * captured1 and captured2 and place value, usually a CoroutineScope or collector, in
     * captured3.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        when (kind) {
            0 -> {
                val task = SuspendTask(captured1, continuation, 0)
                task.captured3 = value
                return task
            }
            1 -> {
                val task = SuspendTask(captured1 as j0_2, captured2 as Function2<*, *, *>, continuation)
                task.captured3 = value
                return task
            }
            2 -> return SuspendTask(captured2, captured3, captured1, continuation, 2)
            3 -> {
                val task = SuspendTask(captured2, captured1, continuation, 3)
                task.captured3 = value
                return task
            }
            4 -> {
                val task = SuspendTask(captured2, captured1, continuation, 4)
                task.captured3 = value
                return task
            }
            5 -> {
                val task = SuspendTask(captured1, continuation, 5)
                task.captured3 = value
                return task
            }
            6 -> {
                val task = SuspendTask(captured2 as bb.n_2, captured1 as Function2<*, *, *>, continuation)
                task.captured3 = value
                return task
            }
            7 -> return SuspendTask(captured2, captured3, captured1, continuation, 7)
            else -> return SuspendTask(captured2, captured3, captured1, continuation, 8)
        }
    }

    /**
     * Each call works on a new instance, so two invocations never share labels or fields; Unit is
     * only the start signal for label 0.
     */
    override operator fun invoke(a: Any?, b: Any?) =
        (create(a, b as Continuation<*>) as SuspendTask).invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.kind) {
            0 -> {
                val store = this.captured1 as j0_2
                val coroutineSuspended = COROUTINE_SUSPENDED
                val state: g1_2
                val collector: eb.c_2
                when (label) {
                    0, 1 -> {
                        val current: Any?
                        if (label == 0) {
                            result.getOrThrow()
                            collector = this.captured3 as eb.c_2
                            this.captured3 = collector
                            label = 1
                            current = bb.f0_2.m(store.k.c, o_2(store, null, 2), this)
                            if (current === coroutineSuspended) return coroutineSuspended
                        } else {
                            collector = this.captured3 as eb.c_2
                            current = result.getOrThrow()
                        }
                        state = current as g1_2
                        // Only a c_2 state reaches collector.c. h1_2 and y0_2 throw, v0_2 ends the
                        // body, and any other state type goes straight on to the chained flow
                        // below.
                        if (state is c_2) {
                            this.captured3 = collector
                            this.captured2 = state
                            label = 2
                            if (collector.c(state.b, this) === coroutineSuspended) return coroutineSuspended
                        } else {
                            if (state is h1_2) {
                                throw IllegalStateException(
                                    "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            }
                            if (state is y0_2) {
                                throw state.b
                            }
                            if (state is v0_2) {
                                return Unit
                            }
                        }
                    }
                    // Resuming after collector.c restores the state and collector saved at label 2
                    // and then continues into the chained flow.
                    2 -> {
                        state = this.captured2 as c_2
                        collector = this.captured3 as eb.c_2
                        result.getOrThrow()
                    }
                    3 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine")
                }

                // Wraps o_2(store, null, 0) three times in c_2 with the store updates, an a5.j_2
                // and the current state, then combines the mapped result with q_2(store, null).
                val updates = store.p.a
                val readLatest = o_2(store, null, 0)
                val first = io.sentry.internal.debugmeta.c_2(readLatest, updates, 7, false)
                val second = io.sentry.internal.debugmeta.c_2(first, a5.j_2(2, null), 9, false)
                val third = io.sentry.internal.debugmeta.c_2(second, p_2(state, null, 0), 8, false)
                val mapped = t_2(third, 0)
                val combined = eb.g_2(mapped, q_2(store, null))
                // Both fields are cleared before the final suspension, so the frame no longer
                // holds the state or collector while the combined flow runs.
                this.captured3 = null
                this.captured2 = null
                label = 3
                // A collector of type eb.u_2 carries its own throwable in c, which is thrown here
                // instead of starting collection.
                if (collector is eb.u_2) {
                    throw collector.c
                }
                if (combined.g(collector, this) === coroutineSuspended) {
                    return coroutineSuspended
                }
                return Unit
            }

            // Wraps the transform, a new deferred, the store state and the caller's coroutine
            // context into an x0_2 message, queues it, and waits on the deferred for the reply.
            1 -> {
                val store = this.captured1 as j0_2
                val coroutineSuspended = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = this.captured3 as CoroutineScope
                        val deferred = bb.f0_2.a()
                        val state = store.p.a()
                        val transform = this.captured2 as Function2<*, *, *>
                        val context: CoroutineContext = scope.coroutineContext
                        val task = x0_2(transform, deferred, state, context)
                        val queue = store.t

                        // The result of the send decides what happens next. An h_2 result rethrows
                        // its cause, or if the cause is null throws db.m_2 with a closed-channel
                        // message. An i_2 result fails the check.
                        val sendResult = queue.c.c(task)
                        if (sendResult is db.h_2) {
                            val cause = sendResult.a
                            throw cause ?: db.m_2("Channel was closed normally")
                        }
                        if (sendResult is db.i_2) {
                            throw IllegalStateException("Check failed.")
                        }
                        // Only the first pending message starts the consumer.
                        if ((queue.d.j as AtomicInteger).getAndIncrement() == 0) {
                            bb.f0_2.h(queue.a, null, d_2(queue, null, 3), 3)
                        }

                        label = 1
                        // The awaited value of the deferred is this body's result; if it suspends,
                        // label 1 returns it unchanged on resume.
                        return deferred.C(this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Two suspensions in a row: enrollBiometrics yields a bb.i0_2, whose C is then awaited
            // for a Boolean. captured1 holds the switch preference and captured3 the
            // LockScreenActivity.
            2 -> {
                val fragment = this.captured2 as DeviceSettingsFragment
                val coroutineSuspended = COROUTINE_SUSPENDED
                val enabledResult: Any?
                if (label == 2) {
                    enabledResult = result.getOrThrow()
                } else {
                    val pending: Any?
                    when (label) {
                        0 -> {
                            result.getOrThrow()
                            val viewModel = fragment.viewModel
                            label = 1
                            pending = viewModel.enrollBiometrics(this.captured3 as LockScreenActivity, this)
                            if (pending === coroutineSuspended) return coroutineSuspended
                        }
                        1 -> pending = result.getOrThrow()
                        else -> throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine")
                    }
                    // Label 2 is set before awaiting, so a suspended C resumes at the top branch
                    // with the Boolean already in result.
                    label = 2
                    enabledResult = (pending as bb.i0_2).C(this)
                    if (enabledResult === coroutineSuspended) return coroutineSuspended
                }
                val enabled = enabledResult as Boolean
                (this.captured1 as SwitchPreferenceCompat).z(enabled)
                // When the result is false, the outcome is also shown in a dialog with a single OK
                // button, in addition to updating the switch.
                if (!enabled) {
                    val context: Context = fragment.m()
                    AlertDialog.Builder(context)
                        .setTitle(R.string.device_settings_biometrics_failed)
                        .setMessage(R.string.device_settings_auth_failed)
                        .setPositiveButton(fragment.q(R.string.ok), a5.e_2(0))
                        .create()
                        .show()
                }
                return Unit
            }

            // captured1 holds the Uri, captured2 the WebViewActivity and captured3 the scope; the
            // scope is also the tag source for logging.
            3 -> {
                val uri = this.captured1 as Uri
                val activity = this.captured2 as WebViewActivity
                val scope = this.captured3 as CoroutineScope
                val coroutineSuspended = COROUTINE_SUSPENDED
                val info: ContentFileInfo
                // The try also covers label 1, where result.getOrThrow rethrows a failure from the
                // fetch, so a FileNotFoundException raised while suspended is handled the same way
                // as one thrown directly.
                try {
                    val fetched: Any?
                    if (label == 0) {
                        result.getOrThrow()
                        val helper = activity.contentFileHelper
                        // The scope is written back to captured3 so it is still available after
                        // resuming.
                        this.captured3 = scope
                        label = 1
                        fetched = bb.f0_2.m(ib.d_2.j, p_2(helper, uri, null), this)
                        if (fetched === coroutineSuspended) return coroutineSuspended
                    } else if (label == 1) {
                        fetched = result.getOrThrow()
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    info = fetched as ContentFileInfo
                    val s = Extensions.logTag(scope)
                    AppLogger.logInfo(s, "Viewing calendar file(\n\turl:" + info.url +
                            ",\n\tfilename:" + info.name + "\n\tmime-type:" + info.type + "\n)")
                } catch (e: FileNotFoundException) {
                    val s = uri.toString()
                    AppLogger.logException(ErrorImportingCalendarFile(s), Extensions.logTag(scope), e)
                    // A SecurityException as the cause selects the cannot-access message; any
                    // other FileNotFoundException selects the invalid-file message.
                    val toast_message = if (e.cause is SecurityException) R.string.toast_cant_access_shared_file
                    else R.string.toast_invalid_calendar_file

                    Toast.makeText(activity, activity.getString(toast_message), Toast.LENGTH_LONG).show()

                    // After the toast the activity closes through finishSkippingLock, and no
                    // attachment is built.
                    activity.finishSkippingLock()
                    return Unit
                }

                // On success the fetched size, url, name and type become a JsonAttachment, which
                // is passed to copyToClipboard wrapped in AttachmentAction 0.
                val attachment = JsonAttachment(info.size(), info.url, info.name, info.type)
                WebViewActivity.copyToClipboard(activity, AttachmentAction(0, activity, attachment))
                return Unit
            }

            // Builds a producer coroutine for the fb.f_2 channel flow and lets eb.s_2.a drain it
            // into the collector; label 1 only confirms completion.
            4 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED

                if (this.label != 0) {
                    if (this.label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val scope = this.captured3 as CoroutineScope
                    val collector = this.captured2 as eb.c_2
                    val channelFlow = this.captured1 as fb.f_2

                    val flowContext = channelFlow.c
                    val capacity = channelFlow.j
                    // A capacity of -3 is replaced by -2, the value of Channel.BUFFERED, because
                    // -3 is not a capacity the Channel factory accepts; every other value is
                    // passed through unchanged.
                    val produceCapacity = if (capacity == -3) -2 else capacity
                    val overflow = channelFlow.k
                    // With ATOMIC start, the producer body begins running even if the scope is
                    // cancelled before it is dispatched.
                    val start = CoroutineStart.ATOMIC
                    val block = fb.d_2(channelFlow, null, 0)
                    val channel = Channel(produceCapacity, overflow)
                    val context = bb.s_2.b(scope, flowContext)
                    val producer = db.o_2(context, channel)
                    producer.V(start, producer, block)
                    this.label = 1
                    // The true argument and the producer go to eb.s_2.a together with the
                    // collector; when that call does not suspend, the body ends at once.
                    val done = eb.s_2.a(collector, producer, true, this)
                    if (done === coroutineSuspended) {
                        return coroutineSuspended
                    }
                }
                return Unit
            }

            // Asks the transactor whether it is already active, and if not recomputes per-slot
            // change states under tracker.e. It then runs an IMMEDIATE transaction with the
            // changes while still holding that lock.
            5 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                val lock: ReentrantLock
                // Label 2 is the resume point after the transaction. The lock saved in captured2
                // is released here on failure, or at the end of the body on success.
                if (this.label == 2) {
                    lock = this.captured2 as ReentrantLock
                    try {
                        result.getOrThrow()
                    } catch (e: Throwable) {
                        lock.unlock()
                        throw e
                    }
                } else {
                    val transactor: i3.e0_2
                    val active: Any?
                    when (this.label) {
                        0 -> {
                            result.getOrThrow()
                            transactor = this.captured3 as i3.e0_2
                            this.captured3 = transactor
                            this.label = 1
                            active = transactor.c(this)
                            if (active === coroutineSuspended) {
                                return coroutineSuspended
                            }
                        }
                        1 -> {
                            transactor = this.captured3 as i3.e0_2
                            active = result.getOrThrow()
                        }
                        else -> throw IllegalStateException(
                            "call to 'resume' before 'invoke' with coroutine")
                    }
                    // An active transactor ends the body without locking or touching the tracker.
                    if (active as Boolean) {
                        return Unit
                    }

                    val database = this.captured1 as i3.m0_2
                    val tracker = database.g
                    lock = tracker.e
                    lock.lock()
                    try {
                        val stateLock = tracker.a
                        stateLock.lock()
                        val changes: Array<i3.m_2?>? = try {
                            // The d flag is cleared on each pass, so a second pass without a new
                            // request computes nothing.
                            if (tracker.d) {
                                tracker.d = false
                                val length = tracker.b.size
                                val states = arrayOfNulls<i3.m_2>(length)
                                var changed = false
                                // Worked example: b = [2, 0, 0] and c = [false, false, true] give
                                // [ADD, NO_OP, REMOVE], and c becomes [true, false, false].
                                for (i in 0 until length) {
                                    val observed = tracker.b[i] > 0L
                                    val flags = tracker.c
                                    val change: i3.m_2
                                    if (observed != flags[i]) {
                                        flags[i] = observed
                                        change = if (observed) i3.m_2.ADD else i3.m_2.REMOVE
                                        changed = true
                                    } else {
                                        change = i3.m_2.NO_OP
                                    }
                                    states[i] = change
                                }
                                // The array is returned only if at least one slot changed; an
                                // all-NO_OP pass yields null and no transaction runs.
                                if (changed) states else null
                            } else {
                                null
                            }
                        } finally {
                            stateLock.unlock()
                        }

                        // The inner state lock has already been released at this point, so only
                        // tracker.e is held while the transaction runs.
                        if (changes != null && changes.isNotEmpty()) {
                            this.captured3 = tracker
                            this.captured2 = lock
                            this.label = 2
                            val done = transactor.a(i3.d0_2.IMMEDIATE,
                                i3.l0_2(changes, database, transactor, null), this)
                            if (done === coroutineSuspended) {
                                // The lock stays held until the coroutine resumes at label 2.
                                return coroutineSuspended
                            }
                        }
                    } catch (e: Throwable) {
                        // Any failure before or during the transaction call releases the outer
                        // lock before the error propagates.
                        lock.unlock()
                        throw e
                    }
                }
                // Reached when there were no changes, when the transaction finished without
                // suspending, or after resuming at label 2.
                lock.unlock()
                return Unit
            }

            // Runs the provider with the scope and completes the deferred with what it returns, or
            // with what it throws. Exceptions are turned into a Result instead of escaping this
            // body.
            6 -> {
                val coroutineSuspended = COROUTINE_SUSPENDED
                val deferred: bb.m_2
                val outcome: Result<Any?>
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = this.captured3 as CoroutineScope
                        deferred = this.captured2 as bb.n_2
                        val provider = this.captured1 as Function2<Any?, Any?, Any?>
                        // captured3 is overwritten with the deferred before the call, because
                        // label 1 reads the deferred back from there on resume.
                        outcome = try {
                            this.captured3 = deferred
                            this.label = 1
                            val value: Any? = provider.invoke(scope, this)
                            if (value === coroutineSuspended) {
                                return coroutineSuspended
                            }
                            Result.success(value)
                        } catch (e: Throwable) {
                            Result.failure(e)
                        }
                    }
                    // On resume, getOrThrow rethrows the provider's failure, and that failure is
                    // caught into the Result in the same way as at label 0.
                    1 -> {
                        deferred = this.captured3 as bb.m_2
                        outcome = try {
                            Result.success(result.getOrThrow())
                        } catch (e: Throwable) {
                            Result.failure(e)
                        }
                    }
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine")
                }

                // A success passes the plain value to F; a failure passes a bb.p_2 wrapping the
                // error, with false as its second argument.
                val error = outcome.exceptionOrNull()
                val job: bb.r1_2 = deferred as bb.n_2
                if (error == null) {
                    job.F(outcome.getOrNull())
                } else {
                    job.F(bb.p_2(error, false))
                }
                return Unit
            }

            // Builds an ImageVariantGenerator from the source, the request and the list, and runs
            // it through rb.a_2.A on a bb.y1_2 that wraps this continuation and its context.
            7 -> {
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val source = this.captured2 as ImageSourceProvider
                        val request = this.captured3 as ImageRequest
                        val list = this.captured1 as List<*>
                        val generator = ImageVariantGenerator(source, request, list, null)
                        this.label = 1
                        val scopeCoroutine = bb.y1_2(this, context)
                        val value = rb.a_2.A(scopeCoroutine, true, scopeCoroutine, generator)
                        // probeCoroutineSuspended reports the suspension to any installed
                        // coroutine debug probes; the marker itself is still returned to the
                        // caller.
                        if (value === COROUTINE_SUSPENDED) {
                            probeCoroutineSuspended(this)
                        }
                        return value
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine")
                }
            }

            else -> {
                // Handles every kind not matched above: it reads the store from the JobHandle and
                // submits a SquishStageLambda for the stage and the optional Long value.
                when (this.label) {
                    0 -> {
                        result.getOrThrow()
                        val store = (this.captured2 as JobHandle).store
                        val stage = this.captured3 as f1.d_2
                        val value = this.captured1 as Long?

                        val edit = SquishStageLambda(stage, value, null, 3)
                        this.label = 1
                        // Label 1 is set before the call, so a suspended store.f resumes at label
                        // 1 and returns its result unchanged.
                        return store.f(f1.c_2(edit, null, 1), this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException(
                        "call to 'resume' before 'invoke' with coroutine")
                }
            }
        }
    }
}
