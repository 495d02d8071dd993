package app.network

import app.coroutine.CoroutineTasks
import app.push.PushSettings
import app.settings.SettingsStore
import bb.c0_2
import bb.n_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

// Blocks of PushTaskLambda.kt that nothing in the app starts; they name types that exist nowhere
// (PushSettings, SettingsStore, c0_2, n_2), so they are kept here, out of the build.

/**
 * Launches a refresh of the push settings and waits for it to finish.
 */
fun awaitPushSettingsRefreshBlock(settings: PushSettings): suspend CoroutineScope.() -> Unit = {
    CoroutineTasks.launch(c0_2.b()) { settings.refresh() }.join()
}

/**
 * Suspends until the given deferred result is available and returns it.
 */
fun awaitResultBlock(deferred: n_2): suspend CoroutineScope.() -> Any? = {
    deferred.C()
}

/**
 * Reads the first stored settings snapshot, or an empty map when nothing is stored.
 */
fun readSettingsBlock(store: SettingsStore): suspend CoroutineScope.() -> Map<*, *> = {
    store.dataStore.data.firstOrNull()?.settings ?: emptyMap()
}
