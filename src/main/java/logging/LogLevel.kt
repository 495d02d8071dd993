/*
 * Log severities, each tied to the Sentry level it reports as.
 */
package logging

import io.sentry.SentryLevel

enum class LogLevel(val sentryLevel: SentryLevel) {
    INFO(SentryLevel.INFO),
    ERROR(SentryLevel.ERROR),
}
