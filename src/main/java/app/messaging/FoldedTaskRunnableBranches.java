/*
 * The branches of app.messaging.TaskRunnable other than kind 4 (running a queued script in the main
 * screen's web view): Firebase datatransport scheduling, Sentry's trace file and NDK scope,
 * EmojiCompat's font loader, a Firebase intent sentinel and the other version's media viewer, on
 * renamed library internals (v5, q5, r5, o5, x5, y5, h1, rb, ja, h7, w, io.sentry.*) that exist
 * nowhere. Nothing in the app builds these kinds. Moved here unchanged; this file stays out of the
 * build.
 */
package app.messaging;

import android.content.Intent;

import androidx.media2.player.MediaPlayer;

import app.renvenor.RenveNorViewModel;
import app.network.AppLogger;

import com.syredor.app.ui.renvenor.RenveNorActivity;

import io.sentry.android.core.q0_2;
import io.sentry.i6_2;
import io.sentry.k6_2;
import io.sentry.ndk.NativeScope;
import io.sentry.o3;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import kotlin.jvm.functions.Function1;
import util.Extensions;

/**
 * Runs one task picked by kind from three untyped slots, first, second and third. Each case casts
 * the slots to the types it needs, and any kind without a case (4, or any unlisted value) falls
 * through to the media-result handling after the switch.
 */
public final class FoldedTaskRunnableBranches implements Runnable {
    public final Object first;
    public final Object third;
    public final int kind;
    public final Object second;

    /**
     * Stores the slots as given with no type checks; a mismatch only shows up as a
     * ClassCastException when run() casts them.
     */
    public FoldedTaskRunnableBranches(final Object o, final Object o2, final Object o3, final int kind) {
        this.kind = kind;
        this.first = o;
        this.second = o2;
        this.third = o3;
    }

    /**
     * Builds a kind 5 task. The extra argument is not stored, and the event goes into third, where
     * case 5 reads it.
     */
    public FoldedTaskRunnableBranches(final v5.a_2 scheduler, final q5.i_2 syncItem, final q0_2 extra, final q5.h_2 event) {
        this.kind = 5;
        this.first = scheduler;
        this.second = syncItem;
        this.third = event;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5: {
                final v5.a_2 scheduler = (v5.a_2)this.first;
                final q5.i_2 syncItem = (q5.i_2)this.second;
                // The sync item's a field is the name looked up in the scheduler's backend
                // registry.
                final String backendName = syncItem.a;
                final q5.h_2 event = (q5.h_2)this.third;
                final Logger logger = v5.a_2.f;
                try {
                    final r5.e_2 backend = scheduler.c.a(backendName);
                    // An unregistered backend name is logged as a warning and the event is dropped
                    // without being scheduled.
                    if (backend == null) {
                        final String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                        return;
                    }
                    // The backend decorates the event first. The decorated event, not the
                    // original, is handed to the executor inside a kind 5 DispatchRunnable.
                    final q5.h_2 decorated = ((o5.c_2)backend).a(event);
                    final y5.c_2 executor = scheduler.e;
                    final DispatchRunnable dispatchRunnable = new DispatchRunnable(scheduler, syncItem, decorated, 5);
                    ((x5.h_2)executor).O(dispatchRunnable);
                    return;
                }
                catch (Exception ex) {
                    // Any exception from lookup, decoration or handoff is logged by its message
                    // only, and the event is dropped.
                    logger.warning("Error scheduling event " + ex.getMessage());
                    return;
                }
            }
            case 3: {
                final io.sentry.cache.f_2 cache = (io.sentry.cache.f_2)this.first;
                final i6_2 authority = (i6_2)this.second;
                final o3 scope = (o3)this.third;
                // With no trace context given, one is built from the scope's trace source, named
                // default and marked auto. Either way the result is written to trace.json.
                if (authority == null) {
                    final a0.c_2 traceSource = scope.z;
                    final i6_2 created = new i6_2((io.sentry.protocol.t_2)traceSource.j, (k6_2)traceSource.k_2, "default", null);
                    created.q = "auto";
                    cache.d(created, "trace.json");
                } else {
                    cache.d(authority, "trace.json");
                }
                return;
            }
            case 2: {
                final String str = (String)this.second;
                final String s = (String)this.third;
                // The key comes from second and the value from third; first is not read in this
                // kind.
                NativeScope.nativeSetExtra(str, s);
                return;
            }
            case 1: {
                final h1.n_2 loaderSource = (h1.n_2)this.first;
                final rb.a_2 callback = (rb.a_2)this.second;
                final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor)this.third;
                try {
                    final h1.g_2 config = ja.n_2.j(loaderSource.a);
                    // A null config means the device has no emoji font provider. The exception
                    // thrown here reaches the catch below like any other failure.
                    if (config == null) {
                        throw new RuntimeException(String.valueOf("EmojiCompat font provider not available on this device."));
                    }
                    final h1.r_2 fontLoader = (h1.r_2)config.b;
                    // The executor is assigned while holding the loader's lock object d, so code
                    // that reads f under the same lock sees it.
                    synchronized (fontLoader.d) {
                        fontLoader.f = threadPoolExecutor;
                    }
                    ((h1.j_2)config.b).a(new h1.m_2(callback, threadPoolExecutor));
                }
                catch (final Throwable t) {
                    // On any failure the callback receives the throwable and the executor is shut
                    // down, since no load will run on it.
                    callback.w(t);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
            case 0: {
                final Sentinels sentinels = (Sentinels)this.first;
                final Intent intent = (Intent)this.second;
                final h7.h_2 h = (h7.h_2)this.third;
                try {
                    sentinels.handleIntent(intent);
                    return;
                }
                finally {
                    // The finally signals h with null whether or not handleIntent throws, so
                    // anything waiting on h is released in both cases.
                    h.a(null);
                }
            }
        }
        // Reached only by kinds with no case above. Here first holds a future of the media result,
        // second the player and third the activity.
        final w.h_2 h_3 = (w.h_2)this.first;
        final MediaPlayer mediaPlayer = (MediaPlayer)this.second;
        final RenveNorActivity renveNorActivity = (RenveNorActivity)this.third;
        final int no_FLAGS = RenveNorActivity.NO_FLAGS;
        final int e;
        try {
            e = ((androidx.media2.common.e_2)h_3.get()).e();
        }
        catch (final CancellationException ex2) {
            final AppLogger instance = AppLogger.INSTANCE;
            AppLogger.logError(Extensions.logTag(mediaPlayer), "Media task cancelled", ex2);
            return;
        }
        // A result code of 0 calls x() on the player. Any other code is logged, reported to the
        // view model as an error naming the code, and the shown content is cleared.
        if (e == 0) {
            mediaPlayer.x();
        } else {
            final AppLogger instance = AppLogger.INSTANCE;
            AppLogger.logInfo(Extensions.logTag(mediaPlayer), "Result=" + ((androidx.media2.common.e_2)h_3.get()).e());
            final RenveNorViewModel viewModel = renveNorActivity.getViewModel();
            viewModel.reportError(new Throwable(kotlin.collections.c_2.m(e, "Error loading media: ")));
            viewModel.updateContent(null);
        }
    }
}
