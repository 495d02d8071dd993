/*
 * Bundles many unrelated background jobs into one Runnable: field c picks the job in run(), and j
 * and k carry the two operands, which each job casts to its own types. Jobs include completing
 * futures and tasks from a callable or a continuation, sending player, video, stream and font
 * callbacks, setting up and timing out messenger connections, activity recreation steps, handling
 * API connection and sign-in results, and resolving a failed connection. Two jobs are worker loops
 * over a shared task source: c 11 drains a bounded dispatcher, and c 24 drains a SerialExecutor
 * queue, coordinating with other workers through the executor's state field under the queue lock.
 * toString gives its own text only for c 24.
 */
package androidx.media2.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import android.widget.ProgressBar;

import androidx.media2.exoplayer.external.Format;

import com.google.android.gms.common.api.GoogleApiActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

import kotlin.coroutines.EmptyCoroutineContext;

import observable.BufferedEmitter;
import observable.QueuedSignal;
import observable.SourceOperator;
import observable.UpstreamObserver;

public final class n_2 implements Runnable {
    /**
     * Fixed at construction and read by both run() and toString(); any value other than 0 to 28
     * falls through to the font-callback default branch.
     */
    public final int c;
    /**
     * The only mutable field: the c 24 loop stores the task it is running here and clears it
     * afterwards, and the c 11 loop replaces it with each next task; every other job only reads
     * it.
     */
    public Object j;
    public final Object k;

    /**
     * The flag argument is not stored, and this constructor takes k before j, which is the reverse
     * of the three-argument constructor below.
     */
    public n_2(Object k, Object j, int c, boolean flag) {
        this.c = c;
        this.k = k;
        this.j = j;
    }

    /**
     * j stays null until the worker polls a task, so toString reports the executor state before
     * the first task runs.
     */
    public n_2(sequential.SerialExecutor executor) {
        this.c = 24;
        this.k = executor;
    }

    public n_2(int c, Object j, Object k) {
        this.c = c;
        this.j = j;
        this.k = k;
    }

    /**
     * Runs only while the helper is started and tries three outcomes in order: start a resolution
     * activity, show the checker's error dialog, or report the failure to the manager. Error code
     * 18 is the exception to the last step and instead shows the progress dialog set up below.
     */
    private final void c() {
        apiinternal.LifecycleHelper helper = (apiinternal.LifecycleHelper) this.k;
        if (helper.started) {
            apiinternal.FailedConnection failedConnection = (apiinternal.FailedConnection) this.j;
            availability.ConnectResult result = failedConnection.result;
            // A resolution is used only with a nonzero error code; a result with code 0 falls
            // through to the checker even if it carries a resolution.
            if (result.errorCode != 0 && result.resolution != null) {
                Object host = helper.host;
                Activity activity = helper.getActivity();
                PendingIntent resolution = result.resolution;
                clientinternal.Checks.checkNotNull(resolution);
                int clientId = failedConnection.clientId;
                int apiActivityFlag = GoogleApiActivity.j;
                Intent intent = new Intent(activity, GoogleApiActivity.class);
                intent.putExtra("pending_intent", resolution);
                intent.putExtra("failing_client_id", clientId);
                intent.putExtra("notify_manager", false);
                ((apiinternal.HostFragment) host).startActivityForResult(intent, 1);
                return;
            }
            Activity currentActivity = helper.getActivity();
            int errorCode = result.errorCode;
            availability.AvailabilityChecker checker = helper.availability;
            // A non-null resolution intent from the checker means a dialog can offer a fix, so
            // that dialog is shown and nothing is reported to the manager yet.
            if (checker.getErrorResolutionIntent(errorCode, currentActivity, null) != null) {
                checker.showErrorDialog(helper.getActivity(), (apiinternal.HostFragment) helper.host, result.errorCode, helper);
                return;
            }
            if (result.errorCode != 18) {
                int failedClientId = failedConnection.clientId;
                // The pending result is cleared before the manager is given the failure together
                // with the id of the client that failed.
                helper.pendingResult.set(null);
                helper.manager.reportFailure(result, failedClientId);
                return;
            }
            // Error 18: show a progress dialog and wait for a package to be added again.
            Activity dialogActivity = helper.getActivity();
            ProgressBar bar = new ProgressBar(dialogActivity, null, android.R.attr.progressBarStyleLarge);
            bar.setIndeterminate(true);
            bar.setVisibility(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
            builder.setView(bar);
            builder.setMessage(clientinternal.ErrorMessages.getMessage(dialogActivity, 18));
            builder.setPositiveButton("", null);
            AlertDialog dialog = builder.create();
            availability.AvailabilityChecker.showDialogFragment(dialogActivity, dialog, "GooglePlayServicesUpdatingDialog", helper);
            Context applicationContext = helper.getActivity().getApplicationContext();
            io.sentry.internal.debugmeta.c_2 packageCallback = new io.sentry.internal.debugmeta.c_2(28, this, dialog);
            IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
            filter.addDataScheme("package");
            receivers.PackageAddedReceiver packageReceiver = new receivers.PackageAddedReceiver(packageCallback);
            if (Build.VERSION.SDK_INT >= 33) {
                applicationContext.registerReceiver(packageReceiver, filter, null, null, 2);
            } else {
                applicationContext.registerReceiver(packageReceiver, filter, null, null, 0);
            }
            // The receiver keeps the context it was registered on, so the unregister block below
            // and any later unregister use that same context.
            packageReceiver.context = applicationContext;
            // If no update is in progress, nothing will be waited for: the pending result is
            // cleared, message 3 goes to the manager's handler, the dialog is dismissed and the
            // receiver unregistered. Otherwise the dialog and receiver are left in place.
            if (!availability.PackageChecker.isUpdating(applicationContext)) {
                apiinternal.LifecycleHelper currentHelper = (apiinternal.LifecycleHelper) this.k;
                currentHelper.pendingResult.set(null);
                Handler handler = currentHelper.manager.handler;
                handler.sendMessage(handler.obtainMessage(3));
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The context is read and set to null under the receiver's lock, so a repeat of
                // this block finds null and does not unregister twice.
                synchronized (packageReceiver) {
                    Context registeredContext = packageReceiver.context;
                    if (registeredContext != null) {
                        registeredContext.unregisterReceiver(packageReceiver);
                    }
                    packageReceiver.context = null;
                }
                return;
            }
        }
    }

    /**
     * e() logs RuntimeExceptions itself, so only an Error reaches here. The state is reset to 1
     * before the Error is rethrown, because a state left at 4 would make every later worker's e()
     * return at once without running anything.
     */
    private final void d() {
        try {
            e();
        } catch (Error error) {
            synchronized (((sequential.SerialExecutor) this.k).queue) {
                ((sequential.SerialExecutor) this.k).state = 1;
            }
            throw error;
        }
    }

    // Runs queued tasks on this thread; state 4 marks the worker as running, 1 as idle.
    public void e() {
        // started ensures the executor is claimed only once per call, and interrupted collects
        // interrupt flags seen between tasks so they can be restored at the end.
        boolean started = false;
        boolean interrupted = false;
        try {
            while (true) {
                ArrayDeque queue = ((sequential.SerialExecutor) this.k).queue;
                synchronized (queue) {
                    if (!started) {
                        sequential.SerialExecutor executor = (sequential.SerialExecutor) this.k;
                        // State 4 means another worker already owns the queue, so this one leaves
                        // without polling it.
                        if (executor.state == 4) {
                            return;
                        }
                        // runCount goes up once for each worker that claims the executor, not once
                        // per task.
                        executor.runCount += 1L;
                        executor.state = 4;
                        started = true;
                    }
                    // The poll and the switch to idle happen in one locked block, so code that
                    // enqueues under the same lock sees either a running worker or state 1, with
                    // no gap between them.
                    this.j = (Runnable) ((sequential.SerialExecutor) this.k).queue.poll();
                    if (this.j == null) {
                        ((sequential.SerialExecutor) this.k).state = 1;
                        return;
                    }
                }
                // Thread.interrupted() clears the flag before each task, so an interrupt raised by
                // one task does not affect the next; the finally block sets the flag again if any
                // was seen.
                interrupted |= Thread.interrupted();
                try {
                    ((Runnable) this.j).run();
                } catch (RuntimeException e) {
                    // A failing task is logged and the loop moves on to the next task; only Errors
                    // leave the loop.
                    sequential.SerialExecutor.logger.log(Level.SEVERE, "Exception while executing runnable " + (Runnable) this.j, e);
                } finally {
                    // Clearing j means toString shows the executor state instead of a task that
                    // has already finished.
                    this.j = null;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        switch (this.c) {
            case 0:
                ((t_2) this.j).c((z0_2) this.k);
                return;
            case 1:
                // c 1: the future is completed with null whether or not there was anything to tear
                // down, and any throwable from the teardown becomes the future's exception.
                futures.BaseFuture releaseFuture = (futures.SettableResult) this.j;
                try {
                    c0_2 player = (c0_2) ((v_2) this.k).a;
                    if (player.g != null) {
                        player.d.removeCallbacks(player.f);
                        player.g.h();
                        player.g = null;
                        player.k.a();
                        player.l = false;
                    }
                    releaseFuture.set(null);
                    return;
                } catch (Throwable t) {
                    releaseFuture.setException(t);
                    return;
                }
            case 2:
                futures.BaseFuture callFuture = (futures.SettableResult) this.j;
                try {
                    // c 2: the callable runs on this thread; its value or any throwable it raises
                    // completes the future.
                    callFuture.set(((Callable) this.k).call());
                    return;
                } catch (Throwable t) {
                    callFuture.setException(t);
                    return;
                }
            case 3:
                ((c1) this.j).d((playercallback.CallbackRecord) this.k);
                return;
            case 4:
                ((video.VideoEventDispatcher) this.j).listener.onInputFormatChanged((Format) this.k);
                return;
            case 5:
                ((video.VideoEventDispatcher) this.j).listener.onRenderedFirstFrame((Surface) this.k);
                return;
            case 6:
                // c 6: runs under the connection's lock. A null binder fails the connection at
                // once; otherwise the binder is wrapped, the state becomes 2 and a ConnectionTask
                // with argument 0 is queued on the client's executor. A RemoteException from the
                // wrapping fails the connection with its message.
                messaging.MessengerConnection connection = (messaging.MessengerConnection) this.j;
                IBinder binder = (IBinder) this.k;
                synchronized (connection) {
                    if (binder == null) {
                        connection.fail("Null service connection");
                        return;
                    }
                    try {
                        connection.messenger = new io.sentry.internal.debugmeta.c_2(binder);
                        connection.state = 2;
                        ((ScheduledExecutorService) connection.client.executor).execute(new messaging.ConnectionTask(connection, 0));
                        return;
                    } catch (RemoteException e) {
                        connection.fail(e.getMessage());
                        return;
                    }
                }
            case 7:
                messaging.MessengerConnection timedOutConnection = (messaging.MessengerConnection) this.j;
                // c 7: the timeout acts only if a request with this id is still pending, so a
                // request that was already answered and removed is left alone.
                int requestId = ((messaging.PendingRequest) this.k).id;
                synchronized (timedOutConnection) {
                    messaging.PendingRequest request = (messaging.PendingRequest) timedOutConnection.pendingRequests.get(requestId);
                    if (request != null) {
                        Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                        timedOutConnection.pendingRequests.remove(requestId);
                        request.fail(new ipc.RequestException("Timed out waiting for response", null));
                        // Called after the removal so the connection can react to its reduced set
                        // of pending requests.
                        timedOutConnection.checkIdle();
                    }
                }
                return;
            case 8:
                ((recreate.RecreationCallbacks) this.j).currentActivity = this.k;
                return;
            case 9:
                ((Application) this.j).unregisterActivityLifecycleCallbacks((recreate.RecreationCallbacks) this.k);
                return;
            case 10:
                // c 10: performStopWithReason is used when available, with a fixed reason string;
                // otherwise performStop. Both get receiver, activity and false.
                Object activity = this.k;
                Object receiver = this.j;
                try {
                    if (recreate.RecreatorMethods.performStopWithReason != null) {
                        recreate.RecreatorMethods.performStopWithReason.invoke(receiver, activity, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        recreate.RecreatorMethods.performStop.invoke(receiver, activity, Boolean.FALSE);
                    }
                    return;
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown; subclasses and other messages are dropped, and other throwables
                    // are logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                    return;
                } catch (Throwable t) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                    return;
                }
            case 11:
                // c 11: runs j, then pulls tasks from the dispatcher until none are left. A task's
                // own throwable goes to the coroutine exception handler and does not end the loop.
                int count = 0;
                try {
                    while (true) {
                        try {
                            ((Runnable) this.j).run();
                        } catch (Throwable t) {
                            handlers.ExceptionHandling.handleException(t, EmptyCoroutineContext.INSTANCE);
                        }
                        Runnable next = ((limited.BoundedDispatcher) this.k).nextTask();
                        if (next == null) {
                            return;
                        }
                        this.j = next;
                        // After 16 tasks, hand this worker back to the dispatcher when it asks for dispatching.
                        if (++count >= 16) {
                            limited.BoundedDispatcher dispatcher = (limited.BoundedDispatcher) this.k;
                            if (limited.DispatchHelper.needsDispatch(dispatcher.dispatcher, dispatcher)) {
                                limited.DispatchHelper.dispatch(dispatcher.dispatcher, dispatcher, this);
                                return;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Only a throwable raised outside a task, such as from nextTask or dispatch,
                    // gets here. The running-worker count is lowered under the dispatcher's lock
                    // before the throwable is rethrown.
                    limited.BoundedDispatcher failedDispatcher = (limited.BoundedDispatcher) this.k;
                    synchronized (failedDispatcher.lock) {
                        limited.BoundedDispatcher.runningWorkers.decrementAndGet(failedDispatcher);
                    }
                    throw t;
                }
            case 12:
                // c 12: a canceled source task cancels the continuation's task without calling the
                // continuation. Otherwise the continuation's value becomes the result, or its
                // exception the failure.
                tasks.TaskImpl sourceTask = (tasks.TaskImpl) this.j;
                if (sourceTask.canceled) {
                    ((tasks.ContinuationRecord) this.k).task.setCanceled();
                    return;
                }
                Object continuationResult;
                try {
                    continuationResult = ((tasks.ContinuationRecord) this.k).continuation.then(sourceTask);
                } catch (tasks.ExecutionWrapperException e) {
                    // An ExecutionWrapperException is unwrapped when its cause is an Exception;
                    // otherwise the wrapper itself is stored as the failure.
                    if (e.getCause() instanceof Exception) {
                        tasks.ContinuationRecord failedRecord = (tasks.ContinuationRecord) this.k;
                        Exception cause = (Exception) e.getCause();
                        failedRecord.task.setException(cause);
                        return;
                    }
                    ((tasks.ContinuationRecord) this.k).task.setException(e);
                    return;
                } catch (Exception e) {
                    ((tasks.ContinuationRecord) this.k).task.setException(e);
                    return;
                }
                ((tasks.ContinuationRecord) this.k).task.setResult(continuationResult);
                return;
            case 13:
                // c 13: the continuation returns a task, and the record waits for it by being
                // registered as its success, failure and queued listener; a null task fails the
                // chain with a NullPointerException.
                tasks.ContinuationRecord chainRecord = (tasks.ContinuationRecord) this.k;
                tasks.TaskImpl continuationTask;
                try {
                    continuationTask = (tasks.TaskImpl) chainRecord.continuation.then((tasks.TaskImpl) this.j);
                } catch (tasks.ExecutionWrapperException e) {
                    if (e.getCause() instanceof Exception) {
                        Exception chainCause = (Exception) e.getCause();
                        chainRecord.task.setException(chainCause);
                        return;
                    }
                    chainRecord.task.setException(e);
                    return;
                } catch (Exception e) {
                    chainRecord.task.setException(e);
                    return;
                }
                if (continuationTask == null) {
                    chainRecord.onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                tasks.ImmediateExecutor chainExecutor = tasks.TaskExecutors.immediate;
                continuationTask.addOnSuccessListener(chainExecutor, chainRecord);
                continuationTask.addOnFailureListener(chainExecutor, chainRecord);
                tasks.ListenerRecord listenerRecord = new tasks.ListenerRecord((Executor) chainExecutor, (tasks.TaskCallbacks) chainRecord);
                continuationTask.listenerQueue.add(listenerRecord);
                // Called after all three registrations so that flushListeners on the returned task
                // sees the new listener record.
                continuationTask.flushListeners();
                return;
            case 14:
                tasks.ListenerRecord completeRecord = (tasks.ListenerRecord) this.k;
                // c 14 to 16 call the listener while holding the record's delegate lock; c 15 and
                // 16 skip a null listener, but c 14 does not check for one.
                synchronized (completeRecord.delegate) {
                    ((tasks.CompleteListener) completeRecord.listener).onComplete((tasks.TaskImpl) this.j);
                }
                return;
            case 15:
                tasks.ListenerRecord failureRecord = (tasks.ListenerRecord) this.k;
                synchronized (failureRecord.delegate) {
                    tasks.FailureListener failureListener = (tasks.FailureListener) failureRecord.listener;
                    if (failureListener != null) {
                        Object finishedTask = this.j;
                        Exception exception = ((tasks.TaskImpl) finishedTask).getException();
                        // The failure path requires the finished task to hold an exception; a null
                        // exception fails the check before onFailure is called.
                        clientinternal.Checks.checkNotNull(exception);
                        failureListener.onFailure(exception);
                    }
                }
                return;
            case 16:
                tasks.ListenerRecord successRecord = (tasks.ListenerRecord) this.k;
                synchronized (successRecord.delegate) {
                    tasks.SuccessListener successListener = (tasks.SuccessListener) successRecord.listener;
                    if (successListener != null) {
                        successListener.onSuccess(((tasks.TaskImpl) this.j).getResult());
                    }
                }
                return;
            case 17:
                // c 17: like c 13, but the continuation gets the source task's result instead of
                // the task. A CancellationException cancels the record instead of failing it.
                tasks.ListenerRecord continuationRecord = (tasks.ListenerRecord) this.k;
                tasks.TaskImpl continued;
                try {
                    continued = ((tasks.ResultContinuation) continuationRecord.delegate).then(((tasks.TaskImpl) this.j).getResult());
                } catch (tasks.ExecutionWrapperException e) {
                    if (e.getCause() instanceof Exception) {
                        continuationRecord.onFailure((Exception) e.getCause());
                        return;
                    } else {
                        continuationRecord.onFailure(e);
                        return;
                    }
                } catch (CancellationException e) {
                    continuationRecord.onCanceled();
                    return;
                } catch (Exception e) {
                    continuationRecord.onFailure(e);
                    return;
                }
                if (continued == null) {
                    continuationRecord.onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                tasks.ImmediateExecutor successExecutor = tasks.TaskExecutors.immediate;
                continued.addOnSuccessListener(successExecutor, continuationRecord);
                continued.addOnFailureListener(successExecutor, continuationRecord);
                tasks.ListenerRecord chainedRecord = new tasks.ListenerRecord((Executor) successExecutor, (tasks.TaskCallbacks) continuationRecord);
                continued.listenerQueue.add(chainedRecord);
                continued.flushListeners();
                return;
            case 18:
                // c 18: an Exception is stored as it is; any other throwable is wrapped in a
                // RuntimeException so it can be stored as the task's exception.
                tasks.TaskImpl callableTask = (tasks.TaskImpl) this.j;
                try {
                    callableTask.setResult(((Callable) this.k).call());
                    return;
                } catch (Exception e) {
                    callableTask.setException(e);
                    return;
                } catch (Throwable t) {
                    callableTask.setException(new RuntimeException(t));
                    return;
                }
            case 19:
                // c 19: nothing happens if the manager has no connection under this key. A nonzero
                // code fails the connection with the given result.
                availability.ConnectResult connectResult = (availability.ConnectResult) this.j;
                apiinternal.ClientCallbacks clientCallbacks = (apiinternal.ClientCallbacks) this.k;
                apiinternal.ApiManager apiManager = clientCallbacks.manager;
                api.ApiClient apiClient = clientCallbacks.client;
                apiinternal.ApiConnection apiConnection = (apiinternal.ApiConnection) apiManager.connections.get(clientCallbacks.apiKey);
                if (apiConnection != null) {
                    if (connectResult.errorCode == 0) {
                        // Setting resolved here lets a later sign-in result in c 20 call
                        // getRemoteService directly once it has stored the accessor and scopes.
                        clientCallbacks.resolved = true;
                        if (apiClient.isConnected()) {
                            // resolved was set just above, so a connected client uses whatever
                            // accessor an earlier sign-in stored, and does nothing if none was
                            // stored.
                            if (clientCallbacks.resolved) {
                                clientinternal.AccountAccessor savedAccessor = clientCallbacks.accountAccessor;
                                if (savedAccessor != null) {
                                    ((clientinternal.BaseClient) apiClient).getRemoteService(savedAccessor, clientCallbacks.scopes);
                                }
                            }
                            return;
                        }
                        try {
                            clientinternal.ScopedClient scopedClient = (clientinternal.ScopedClient) apiClient;
                            Set scopeSet;
                            // A client that does not use scopes asks for the remote service with
                            // the empty set.
                            if (scopedClient.usesScopes()) {
                                scopeSet = scopedClient.scopes;
                            } else {
                                scopeSet = Collections.EMPTY_SET;
                            }
                            ((clientinternal.BaseClient) apiClient).getRemoteService(null, scopeSet);
                            return;
                        } catch (SecurityException se) {
                            Log.e("GoogleApiManager", "Failed to get service from broker. ", se);
                            ((clientinternal.BaseClient) apiClient).disconnectWithReason("Failed to get service from broker.");
                            // A SecurityException disconnects the client and fails the connection
                            // with a new result of code 10.
                            apiConnection.fail(new availability.ConnectResult(10, null, null), null);
                            return;
                        }
                    }
                    apiConnection.fail(connectResult, null);
                    return;
                }
                return;
            case 20:
                // c 20: any nonzero sign-in code is passed straight to the callbacks; otherwise
                // the resolve-account result must also have code 0.
                apiinternal.SignInHandler signInHandler = (apiinternal.SignInHandler) this.k;
                signin.SignInResponse response = (signin.SignInResponse) this.j;
                Objects.requireNonNull(signInHandler);
                availability.ConnectResult signInResult = response.connectionResult;
                if (signInResult.errorCode == 0) {
                    clientinternal.ResolveAccountResult resolveResult = response.resolveResult;
                    clientinternal.Checks.checkNotNull(resolveResult);
                    availability.ConnectResult accountResult = resolveResult.connectionResult;
                    if (accountResult.errorCode != 0) {
                        String failureText = String.valueOf(accountResult);
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(failureText), new Exception());
                        signInHandler.callbacks.onConnectionFailed(accountResult);
                        ((clientinternal.BaseClient) signInHandler.signInClient).disconnect();
                        return;
                    }
                    apiinternal.ClientCallbacks callbacks = signInHandler.callbacks;
                    IBinder accountBinder = resolveResult.accountBinder;
                    clientinternal.AccountAccessor accessor;
                    if (accountBinder == null) {
                        accessor = null;
                    } else {
                        int interfaceVersion = clientinternal.AccountAccessorStub.interfaceVersion;
                        // A binder from the same process returns its local interface, which is
                        // used directly; otherwise a proxy wraps the binder.
                        IInterface localInterface = accountBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        if (localInterface instanceof clientinternal.AccountAccessor) {
                            accessor = (clientinternal.AccountAccessor) localInterface;
                        } else {
                            accessor = new clientinternal.AccountAccessorProxy(accountBinder);
                        }
                    }
                    Set requestedScopes = signInHandler.scopes;
                    // Both the accessor and the requested scopes must be present. They are stored
                    // on the callbacks even if not yet resolved, so c 19 can use them later.
                    if (accessor != null && requestedScopes != null) {
                        callbacks.accountAccessor = accessor;
                        callbacks.scopes = requestedScopes;
                        if (callbacks.resolved) {
                            ((clientinternal.BaseClient) callbacks.client).getRemoteService(accessor, requestedScopes);
                        }
                    } else {
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        // A missing accessor or missing scopes fails the connection with a new
                        // result of code 4.
                        callbacks.onConnectionFailed(new availability.ConnectResult(4, null, null));
                    }
                } else {
                    signInHandler.callbacks.onConnectionFailed(signInResult);
                }
                ((clientinternal.BaseClient) signInHandler.signInClient).disconnect();
                return;
            case 21:
                c();
                return;
            case 22:
                // c 22: replays lifecycle callbacks up to the recorded stage. For example, stage 3
                // calls onCreate, sets started, then calls onStart and onResume but not onStop.
                // Stage 0 calls nothing.
                apiinternal.LifecycleHelper lifecycleHelper = (apiinternal.LifecycleHelper) this.j;
                lifecycle.LifecycleState lifecycleState = (lifecycle.LifecycleState) this.k;
                if (lifecycleState.stage > 0) {
                    Bundle savedState = (Bundle) lifecycleState.savedState;
                    // onCreate gets the nested bundle stored under the helper's key, or null when
                    // no saved state exists.
                    lifecycleHelper.onCreate(savedState != null ? savedState.getBundle("ConnectionlessLifecycleHelper") : null);
                }
                if (lifecycleState.stage >= 2) {
                    lifecycleHelper.started = true;
                    lifecycleHelper.onStart();
                }
                if (lifecycleState.stage >= 3) {
                    lifecycleHelper.onResume();
                }
                if (lifecycleState.stage >= 4) {
                    lifecycleHelper.onStop();
                    return;
                }
                return;
            case 23:
                ArrayList operations = (ArrayList) this.j;
                fragment.PendingOperation operation = (fragment.PendingOperation) this.k;
                // c 23: acts only while the operation is still in the list, so running this twice
                // has no further effect.
                if (operations.contains(operation)) {
                    operations.remove(operation);
                    kotlin.collections.c_2.a(operation.owner.activeItems, operation.item);
                    return;
                }
                return;
            case 24:
                d();
                return;
            case 25:
                // c 25: the worker is disposed in finally, so it is released even if onError
                // throws.
                observable.SafeEmitter safeEmitter = (observable.SafeEmitter) this.k;
                try {
                    safeEmitter.downstream.onError((Throwable) this.j);
                    return;
                } finally {
                    safeEmitter.worker.dispose();
                }
            case 26:
                ((observable.SafeEmitter) this.k).downstream.onNext(this.j);
                return;
            case 27:
                ((SourceOperator) this.k).source.subscribe((UpstreamObserver) this.j);
                return;
            case 28:
                BufferedEmitter emitter = (BufferedEmitter) this.k;
                subjects.StreamSubject subject = (subjects.StreamSubject) this.j;
                // c 28: the subject is queued with flag false, and drainLoop runs only when
                // enterDrain returns true; otherwise the signal is left in the queue.
                emitter.queue.offer(new QueuedSignal(subject, false));
                if (emitter.enterDrain()) {
                    emitter.drainLoop();
                    return;
                }
                return;
            default:
                // Covers every c not listed above. The font is delivered only when the holder
                // still has a callback.
                fontloading.FontCallbackHolder holder = (fontloading.FontCallbackHolder) this.j;
                fonts.FontCallback fontCallback = (fonts.FontCallback) holder.callback;
                if (fontCallback != null) {
                    fontCallback.onFontRetrieved((Typeface) this.k);
                    return;
                }
                return;
        }
    }

    @Override
    public String toString() {
        // Only c 24 has its own description; every other job uses Object's default.
        switch (this.c) {
            case 24:
                StringBuilder sb = new StringBuilder("SequentialExecutorWorker");
                Runnable runnable = (Runnable) this.j;
                String description;
                // A running task is shown if there is one; otherwise the state name is shown. For
                // example, state 2 gives SequentialExecutorWorker{state=QUEUING}, and a state
                // outside 1 to 4 prints null.
                if (runnable != null) {
                    description = sb.append("{running=").append(runnable).append("}").toString();
                } else {
                    String stateName = "null";
                    switch (((sequential.SerialExecutor) this.k).state) {
                        case 1:
                            stateName = "IDLE";
                            break;
                        case 2:
                            stateName = "QUEUING";
                            break;
                        case 3:
                            stateName = "QUEUED";
                            break;
                        case 4:
                            stateName = "RUNNING";
                            break;
                    }
                    description = sb.append("{state=").append(stateName).append("}").toString();
                }
                return description;
            default:
                return super.toString();
        }
    }

    /**
     * Fixed to c 21; a null helper fails requireNonNull before any field is set.
     */
    public n_2(apiinternal.LifecycleHelper helper, apiinternal.FailedConnection failedConnection) {
        this.c = 21;
        Objects.requireNonNull(helper);
        this.k = helper;
        this.j = failedConnection;
    }

    /**
     * Fixed to c 23; the controller is not kept, and only the list and the operation are stored.
     */
    public n_2(fragment.OperationController controller, ArrayList operations, fragment.PendingOperation operation) {
        this.c = 23;
        this.j = operations;
        this.k = operation;
    }
}
