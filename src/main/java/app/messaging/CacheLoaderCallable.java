/*
 * Builds a TokenCacheHandler each time it is called, first fetching a single TokenCache shared by
 * the whole process. That cache is held only through a weak reference, so once nothing else holds
 * it, the next call builds a new one. The new one reloads its store from the app's
 * SharedPreferences using the captured executor. The other captured objects are passed straight
 * through to the handler.
 */
package app.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class CacheLoaderCallable implements Callable {
    public final Context context;
    public final CallbackHelper callbackHelper;
    public final ScheduledThreadPoolExecutor executor;
    public final SuspendStep listener;
    public final FirebaseMessaging messaging;

    public CacheLoaderCallable(final Context context, final ScheduledThreadPoolExecutor executor, final FirebaseMessaging messaging, final CallbackHelper callbackHelper, final SuspendStep listener) {
        this.context = context;
        this.executor = executor;
        this.messaging = messaging;
        this.callbackHelper = callbackHelper;
        this.listener = listener;
    }

    @Override
    public final Object call() {
        final Context context = this.context;
        final ScheduledThreadPoolExecutor executor = this.executor;
        final FirebaseMessaging messaging = this.messaging;
        final CallbackHelper callbackHelper = this.callbackHelper;
        final SuspendStep listener = this.listener;
        Object tokenCache;
        // The class lock makes the check-then-create atomic, so two concurrent calls cannot each
        // build and publish their own cache.
        synchronized (TokenCache.class) {
            final Reference instanceRef = TokenCache.instanceRef;
            if (instanceRef != null) {
                tokenCache = instanceRef.get();
            } else {
                tokenCache = null;
            }
            // Null covers both first use and a cache already reclaimed by the garbage collector.
            if (tokenCache == null) {
                // Mode 0 is Context.MODE_PRIVATE.
                final SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
                tokenCache = new TokenCache();
                // Filling store under the instance monitor matches getToken, which is synchronized
                // on the same instance and reads store.
                synchronized (tokenCache) {
                    ((TokenCache)tokenCache).store = ComponentFactory.restoreQueue(sharedPreferences, executor);
                }
                // Published only after store is set, so later callers never see a cache whose
                // store is null.
                TokenCache.instanceRef = new WeakReference(tokenCache);
            }
        }
        return new TokenCacheHandler(messaging, callbackHelper, (TokenCache)tokenCache, listener, context, executor);
    }
}
