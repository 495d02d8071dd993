/*
 * Runs one of many small deferred actions against a single stored target, with an integer code
 * fixed at construction choosing the action when run is called. Each branch casts the target to
 * the type it expects, so a code paired with a target of another type throws ClassCastException
 * only when run executes, not when the object is built. Most branches forward to one method on the
 * target, but some do more: rebuilding a menu, timing out a wake lock or RPC wait, reversing an
 * animation, or flushing a log queue. The object keeps no state beyond its two final fields.
 */
package app.runner;

import app.util.CommonUtils;
import app.coroutine.StringSetStore;
import app.state.NotificationRepository;
import app.anim.SlideAnimator;
import app.connection.ClientHost;
import app.connection.ConnectionTask;
import app.fragment.DialogHost;
import app.fragment.UpdateAppShortcutsUseCase;
import app.fragment.ViewTransition;
import app.futures.Sentinels;
import app.menu.OptionsMenu;
import app.message.Message;
import app.rpc.ResponseWaiter;
import app.rpc.RpcCall;
import app.rpc.RpcClient;
import app.service.ServiceClient;
import app.source.Source;
import app.taskgroup.TaskGroup;
import app.tasks.Task;
import app.tasks.TaskHost;
import app.view.LayoutOwner;
import app.view.Refresher;
import app.view.Tracker;
import app.wakelock.TimedWakeLock;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ui.ChangeEvent;
import ui.ChangeListener;
import ui.ValueEvent;

import com.google.android.material.textfield.TextInputLayout;

import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.cache.EnvelopeCache;
import io.sentry.cache.IEnvelopeCache;
import io.sentry.r_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class ActionRunnable implements Runnable {
    // selects which action run() performs on the target
    public final int taskId;
    /**
     * Object the chosen action works on; its expected type depends on taskId and is checked only
     * by the casts inside run.
     */
    public final Object target;

    /**
     * Selects action 1, so the target is treated as a TaskGroup; the source argument is not
     * stored.
     */
    public ActionRunnable(TaskGroup target, Source source) {
        this.taskId = 1;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                ((Dispatcher) target).setMode(0);
                break;
            case 1:
                TaskGroup group = (TaskGroup) target;
                // A cancelled group does nothing, so the host's current task and pending entries
                // stay untouched.
                if (group.cancelled) break;
                TaskHost host = (TaskHost) group.host;
                ArrayList<Task> tasks = (ArrayList<Task>) host.queue.items;
                // The last queued task becomes current, and an empty queue sets it to null.
                Task nextActive = (!tasks.isEmpty())
                        ? tasks.get(tasks.size() - 1)
                        : null;
                host.setCurrent(nextActive);
                Iterator it = host.pending.iterator();
                // any pending entry fails here
                if (it.hasNext()) throw CommonUtils.newClassCastException(it);
                break;
            case 2:
                LiveData liveData = (LiveData) target;
                Object object;
                // The stored value is read and replaced with LiveData.k under the lock on a, then
                // passed to i after the lock is released, so i does not run while the lock is
                // held.
                synchronized (liveData.a) {
                    object = liveData.f;
                    liveData.f = LiveData.k;
                }
                liveData.i(object);
                break;
            case 3:
                ChangeEvent changeEvent = (ChangeEvent) target;
                ChangeListener listener = changeEvent.listener;
                if (listener != null) {
                    listener.onChanged(changeEvent);
                }
                break;
            case 4:
                ValueEvent valueEvent = (ValueEvent) target;
                ChangeListener valAnim = valueEvent.listener;
                if (valAnim != null) {
                    valAnim.onChanged(valueEvent);
                }
                break;
            case 5:
                try {
                    int resultCode = ((androidx.media2.common.a_2) ((Sentinels) target).get()).e();
                    // Only a nonzero result code is logged, and zero passes silently; a failed or
                    // interrupted get is logged with its exception instead.
                    if (resultCode != 0) {
                        Log.e("VideoView",
                                "calling setSurface(null) was not successful. ResultCode: "
                                        + resultCode);
                    }
                } catch (ExecutionException | InterruptedException e) {
                    Log.e("VideoView", "calling setSurface(null) was not successful.", e);
                }
                break;
            case 6:
                ((Tracker) target).flush();
                break;
            case 7:
                ViewGroup root = ((LayoutOwner) target).root;
                root.focusableViewAvailable(root);
                break;
            case 8:
                ((Refresher) target).refresh();
                break;
            case 9:
                IOException err = new IOException("TIMEOUT");
                // The warning is logged only when tryFail returns true, so a waiter for which
                // tryFail returns false is left without a log line.
                if (((ResponseWaiter) target).tryFail(err)) {
                    Log.w("Rpc", "No response");
                }
                break;
            case 10:
                TextInputLayout inputLayout = (TextInputLayout) target;
                View iconView = inputLayout.k_2.o;
                iconView.performClick();
                iconView.jumpDrawablesToCurrentState();
                break;
            case 11:
                TimedWakeLock wakeLock = (TimedWakeLock) target;
                // The held check and both release steps run under the lock object, so the timeout
                // and other code that synchronizes on the same lock cannot interleave here.
                synchronized (wakeLock.lock) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", wakeLock.tag + " ** IS FORCE-RELEASED ON TIMEOUT **");
                        wakeLock.release();
                        // If release leaves the lock still held, state is set to 1 and
                        // finishRelease is called as a second attempt.
                        if (wakeLock.isHeld()) {
                            wakeLock.state = 1;
                            wakeLock.finishRelease();
                        }
                    }
                }
                break;
            case 12:
                SlideAnimator slideAnimator = (SlideAnimator) target;
                ValueAnimator animator = slideAnimator.animator;
                // State 1 cancels the running animator and then falls through to state 2; any
                // other state leaves the animator alone. For example, from state 2 with an
                // animated value of 0.6, it sets state 3 and animates from 0.6 down to 0.0 over
                // 500 milliseconds.
                switch(slideAnimator.state) {
                    case 1:
                        animator.cancel(); /* fall through */
                    case 2:
                        slideAnimator.state = 3;
                        animator.setFloatValues((Float) animator.getAnimatedValue(),
                                0.0f);
                        animator.setDuration(500);
                        animator.start();
                        break;
                }
                break;
            case 13:
                ((StaggeredGridLayoutManager) target).D0();
                break;
            case 14:
                RpcClient client = (RpcClient) target;
                // Cancelling under client.lock means activeCall is read and cancelled while other
                // code synchronizing on that lock is blocked; a null call does nothing.
                synchronized (client.lock) {
                    RpcCall c = (RpcCall) client.activeCall;
                    if (c != null) c.cancel();
                }
                break;
            case 15:
                ((ConnectionTask) target).start();
                break;
            case 16:
                ConnectionTask task = (ConnectionTask) (((StringSetStore) target).connection);
                ((ServiceClient) task.client).log(task.client.getClass().getName()
                        + " disconnecting because it was signed out.");
                break;
            case 17:
                ClientHost host1 = (ClientHost) target;
                // Delivers a message with code 4 and no further arguments to the host's listener.
                Message message = new Message(4, null, null);
                host1.listener.deliver(message);
                break;
            case 18:
                SentryOptions options = (SentryOptions) target;
                String cacheDirPath = options.getCacheDirPath();
                // The session files are handled only when a cache directory is set and auto
                // session tracking is enabled; each other case logs why it stops.
                if (cacheDirPath == null) {
                    options.getLogger().l(SentryLevel.INFO,
                            "Cache dir is not set, not moving the previous session.");
                } else if (!options.isEnableAutoSessionTracking()) {
                    options.getLogger().l(SentryLevel.DEBUG,
                            "Session tracking is disabled, bailing from previous session mover.");
                } else {
                    IEnvelopeCache cache = options.getEnvelopeDiskCache();
                    // Only an EnvelopeCache gets the two files and the countdown on m; any other
                    // cache type does nothing here.
                    if (cache instanceof EnvelopeCache) {
                        ((EnvelopeCache) cache).c(new File(cacheDirPath, "session.json"),
                                new File(cacheDirPath, "previous_session.json"));
                        ((EnvelopeCache) cache).m.countDown();
                    }
                }
                break;
            case 19:
            // Codes 19 through 24 all perform the same invoke on the target.
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                ((io.sentry.android.replay.capture.a_2) target).invoke();
                break;
            case 25:
                io.sentry.logger.b_2 logger = (io.sentry.logger.b_2) target;
                // c runs at least once and repeats while 100 or more entries remain, so a queue of
                // 250 runs c until fewer than 100 are left.
                do {
                    logger.c();
                } while (logger.c.size()>=100);
                // The leftovers are checked and passed to d(false) while the resource from f.a()
                // is held; the try block closes it even if d throws.
                try (r_2 ignored = io.sentry.logger.b_2.f.a()) {
                    if (!logger.c.isEmpty()) {
                        logger.d(false);
                    }
                }
                break;
            case 26:
                NotificationRepository repository = (NotificationRepository) target;
                Window.Callback cb = repository.callback;
                Menu menu = repository.createMenu();
                OptionsMenu optionsMenu = menu instanceof OptionsMenu ? (OptionsMenu) menu : null;
                // Updates are suspended while the menu is cleared and rebuilt, and the finally
                // block resumes them even when a callback throws.
                if (optionsMenu != null) optionsMenu.suspendUpdates();
                try {
                    menu.clear();
                    // If the callback declines to create or prepare panel 0, the menu is cleared
                    // again so no half-built entries stay.
                    if (!cb.onCreatePanelMenu(0, menu) ||
                            !cb.onPreparePanel(0, null, menu))
                        menu.clear();
                } finally {
                    if (optionsMenu != null) optionsMenu.resumeUpdates();
                }
                break;
            case 27:
                ViewTransition transition = (ViewTransition) target;
                transition.container.endViewTransition(transition.view);
                // The view transition ends before the helper cleans up.
                transition.helper.cleanup();
                break;
            case 28:
                DialogHost dialogHost = (DialogHost) target;
                dialogHost.dismissListener.onDismiss(dialogHost.dialog);
                break;
            default:
                // Any code outside 0 to 28 lands here; when pending is set, calling getClass on
                // the current value throws NullPointerException if getCurrent returns null.
                UpdateAppShortcutsUseCase useCase = (UpdateAppShortcutsUseCase) target;
                if (useCase.pending != null) {
                    useCase.getCurrent().getClass();
                }
                break;
        }
    }

    /**
     * Pairs any target with any code; the pairing is checked only by the casts when run executes.
     */
    public ActionRunnable(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    public ActionRunnable(ClientHost target) {
        this.taskId = 17;
        // A null host fails here with NullPointerException instead of later, when action 17
        // dereferences its listener.
        Objects.requireNonNull(target);
        this.target = target;
    }
}
