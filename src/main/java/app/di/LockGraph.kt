package app.di

import android.net.ConnectivityManager
import app.lock.AppUnlocker
import app.lock.BackgroundTimeRecorder
import app.lock.BiometricAuthManager
import app.lock.BiometricController
import app.lock.LockedStateCheck
import app.lock2.LockScreenActivity
import com.syredor.app.application.SyredorApplication
import inject.MoshiProvider
import java.util.WeakHashMap
import javax.inject.Provider

/**
 * The app lock's use cases that the graph does not build yet: one prompt manager shared by the
 * unlock use case (on the graph's lock-state check) and the enrolment use case.
 */
class LockGraph(app: SyredorApplication, component: AppComponent) {
    val biometricPromptUseCase: MoshiProvider<BiometricAuthManager> = MoshiProvider.provider(Provider { BiometricAuthManager() })
    val unlockAppUseCase: MoshiProvider<AppUnlocker> =
        MoshiProvider.provider(Provider { AppUnlocker(app, MoshiProvider.wrap(component.feature2), biometricPromptUseCase) })
    val enrollBiometricUseCase: MoshiProvider<BiometricController> =
        MoshiProvider.provider(Provider { BiometricController(biometricPromptUseCase) })
}

private val lockGraphs = WeakHashMap<AppComponent, LockGraph>()

/** The lock's providers of this graph, built on first use. */
val AppComponent.lockGraph: LockGraph
    get() = synchronized(lockGraphs) {
        lockGraphs.getOrPut(this) { LockGraph(SyredorApplication.instance!!, this) }
    }

/**
 * Fills the injected fields every screen's LockScreenActivity base declares.
 */
@Suppress("UNCHECKED_CAST")
fun AppComponent.inject(activity: LockScreenActivity) {
    activity.preferenceStore = preferenceProvider
    activity.appLockSettings = preferenceProvider
    activity.screenLockSettings = preferenceProvider
    activity.connectivityManager = appService3 as dagger.Lazy<ConnectivityManager>
    activity.lockAppUseCase = appService6 as dagger.Lazy<BackgroundTimeRecorder>
    activity.unlockAppUseCase = lockGraph.unlockAppUseCase
    activity.isAppLockedAppUseCase = feature2 as dagger.Lazy<LockedStateCheck>
}
