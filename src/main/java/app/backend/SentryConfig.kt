/*
 * Configures Sentry for Android and also implements two other callback interfaces, with kind and
 * environment fixed at construction. configure sets the DSN and turns on lifecycle, component and
 * system-event breadcrumbs and automatic activity tracing. It disables ANR reports in debug
 * builds, applies environment when it is non-null, and registers network, TLS and
 * DeadSystemException types as ignored. c returns environment unchanged for kind 1 and with dashes
 * removed for every other kind, and j passes environment to target.x.
 */
package app.backend

import android.os.DeadSystemException

import io.sentry.Sentry
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.SentryId
import io.sentry.q3_2
import io.sentry.util.c_2
import io.sentry.x0_2

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

class SentryConfig : Sentry.OptionsConfiguration<SentryAndroidOptions>, c_2, q3_2 {
    val kind: Int
    val environment: String?

    // The all-zero short form stands for the empty UUID; dashes are stripped either way.
    override fun c(): Any? = when (kind) {
        1 -> environment

        else -> (if (environment == "0000-0000") "00000000-0000-0000-0000-000000000000" else environment!!)
            .replace("-", "")
    }

    /**
     * source is not stored, and kind 3 makes c take its dash-stripping branch.
     */
    constructor(source: SentryId, environment: String?) {
        kind = 3
        this.environment = environment
    }

    override fun configure(options: SentryAndroidOptions) {
        val sentryOptions = options as SentryAndroidOptions
        with(sentryOptions) {
            dsn =
                "https://SENTRY_PUBLIC_KEY@o0.ingest.sentry.io/0"
            isAnrReportInDebug = false
            isEnableActivityLifecycleBreadcrumbs = true
            isEnableActivityLifecycleTracingAutoFinish = true
            isEnableAppLifecycleBreadcrumbs = true
            isEnableAppComponentBreadcrumbs = true
            isEnableAutoActivityLifecycleTracing = true
            isEnableSystemEventBreadcrumbs = true
            val configuredEnvironment = this@SentryConfig.environment
            // A null environment leaves the environment already set on the options untouched.
            if (configuredEnvironment != null) {
                environment = configuredEnvironment
            }
            // Each of these eight exception classes is registered one at a time as an ignored type
            // before configure returns.
            val iterator = listOf<Class<out Throwable>>(
                SocketTimeoutException::class.java,
                ConnectException::class.java,
                SSLException::class.java,
                SSLHandshakeException::class.java,
                UnknownHostException::class.java,
                SSLPeerUnverifiedException::class.java,
                SocketException::class.java,
                DeadSystemException::class.java,
            ).iterator() as Iterator<*>
            while (iterator.hasNext()) {
                addIgnoredExceptionForType(iterator.next() as Class<out Throwable>)
            }
        }
    }

    override fun j(target: x0_2) {
        target.x(environment)
    }

    constructor(environment: String?, kind: Int) {
        this.kind = kind
        this.environment = environment
    }
}
