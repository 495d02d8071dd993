package app.di

import android.net.ConnectivityManager
import app.lock.AppUnlocker
import app.lock.BackgroundTimeRecorder
import app.lock.BiometricAuthManager
import app.lock.BiometricController
import app.lock.LockedStateCheck
import app.lock2.LockScreenActivity
import app.settings.AppSettings
import com.syredor.app.application.SyredorApplication
import inject.MoshiProvider
import java.util.WeakHashMap
import javax.inject.Provider

/**
 * The app lock's part of the graph: one prompt manager shared by the unlock and the enrolment
 * use cases, and the lock-state use cases.
 */
class LockGraph(app: SyredorApplication, preferenceProvider: MoshiProvider<AppSettings>) {
    private val module = ApplicationHolder(app)
    val connectivityManager: MoshiProvider<ConnectivityManager> =
        MoshiProvider.provider(Provider { app.getSystemService(ConnectivityManager::class.java) })
    val lockAppUseCase: MoshiProvider<BackgroundTimeRecorder> = MoshiProvider.provider(Provider { BackgroundTimeRecorder(app) })
    val isAppLockedUseCase: MoshiProvider<LockedStateCheck> = MoshiProvider.provider(FeatureProvider(module, preferenceProvider, 2))
    val biometricPromptUseCase: MoshiProvider<BiometricAuthManager> = MoshiProvider.provider(Provider { BiometricAuthManager() })
    val unlockAppUseCase: MoshiProvider<AppUnlocker> =
        MoshiProvider.provider(Provider { AppUnlocker(app, isAppLockedUseCase, biometricPromptUseCase) })
    val enrollBiometricUseCase: MoshiProvider<BiometricController> =
        MoshiProvider.provider(Provider { BiometricController(biometricPromptUseCase) })
}

private val lockGraphs = WeakHashMap<AppComponent, LockGraph>()

/** The lock's providers of this graph, built on first use. */
val AppComponent.lockGraph: LockGraph
    get() = synchronized(lockGraphs) {
        lockGraphs.getOrPut(this) { LockGraph(SyredorApplication.instance!!, preferenceProvider) }
    }

/**
 * Fills the injected fields every screen's LockScreenActivity base declares.
 */
fun AppComponent.inject(activity: LockScreenActivity) {
    val lock = lockGraph
    activity.preferenceStore = preferenceProvider
    activity.appLockSettings = preferenceProvider
    activity.screenLockSettings = preferenceProvider
    activity.connectivityManager = lock.connectivityManager
    activity.lockAppUseCase = lock.lockAppUseCase
    activity.unlockAppUseCase = lock.unlockAppUseCase
    activity.isAppLockedAppUseCase = lock.isAppLockedUseCase
}
