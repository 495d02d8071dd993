/*
 * Builds a value on demand from a payload whose type depends on kind. In the pool case it writes
 * the states of both pools into a message and passes that to AppUtils.throwSqliteError. It then
 * handles any SQLException according to the payload's timeoutMode. In the date case it compares
 * the payload's date with its current time and returns the first matching label: now, today,
 * tomorrow, or a fallback from the payload's lazily built texts. isStart chooses between the bare
 * form and the form with a time.
 */
package app.util2

import android.database.SQLException
import androidx.lifecycle.n0
import app.locator.ServiceLocator
import app.messaging.RelativeDate
import app.util3.AppUtils
import com.syredor.app.R
import java.util.Calendar
import java.util.Date

/**
 * Kind 0 reports a connection pool timeout; any other kind builds a relative date label.
 */
class TimeoutOrDateSupplier(
    private val payload: Any,
    private val isStart: Boolean,
    private val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val sentinels = payload as Sentinels
                // In this case isStart only decides which connection kind the message names.
                val s = if (isStart) "reader" else "writer"
                val stringBuilder = StringBuilder()
                stringBuilder.append("Timed out attempting to acquire a " + s + " connection.")
                stringBuilder.append("\n\nWriter pool:\n")
                sentinels.writerPool.dumpState(stringBuilder)
                stringBuilder.append("Reader pool:")
                stringBuilder.append('\n')
                sentinels.readerPool.dumpState(stringBuilder)

                val message = stringBuilder.toString()
                try {
                    AppUtils.throwSqliteError(5, message)
                }
                catch (sqlException: SQLException) {
                    // Mode 1 rethrows the error, mode 2 prints its stack trace, and any other mode
                    // drops it; every path that does not throw returns Unit.
                    val handling = sentinels.timeoutMode
                    if (handling == 1) {
                        throw sqlException
                    }
                    else if (handling == 2) {
                        sqlException.printStackTrace()
                    }
                    return Unit
                }
                return Unit
            }
            else -> {
                val wrapper = payload as RelativeDate
                val timeFmtLazy = wrapper.timeText as Lazy<String>
                // This label is built only when a non-start label falls through to the final
                // fallback.
                val dateTodayAtLazy = lazy(n0(wrapper, 12))

                val date = wrapper.date as Date
                val timeInMillis = date.time
                val cal = Calendar.getInstance()
                cal.timeInMillis = timeInMillis
                cal.add(14, -60000)
                // The +1 excludes the backward-shifted instant itself, so the current time counts
                // as now only when start <= time < end.
                val start = cal.timeInMillis + 1L

                val timeInMillis2 = date.time
                val cal2 = Calendar.getInstance()
                cal2.timeInMillis = timeInMillis2
                cal2.add(14, 60000)
                val end = cal2.timeInMillis

                val time = wrapper.nowMillis()
                if (start <= time && time < end)
                    return ServiceLocator.appContext().getString(R.string.relative_date_formatter_now)

                // This check comes after the now window, so a date that is today but inside that
                // window is still labelled as now.
                if (wrapper.isToday() && isStart)
                    return ServiceLocator.appContext().getString(R.string.relative_date_formatter_today)

                if (wrapper.isToday() && !isStart) {
                    val formatted = String.format(
                        ServiceLocator.appContext().getString(R.string.relative_date_formatter_today_at),
                        timeFmtLazy.value
                    )
                    return formatted
                }

                if (wrapper.isTomorrow() && isStart)
                    return ServiceLocator.appContext()
                        .getString(R.string.relative_date_formatter_tomorrow)

                if (wrapper.isTomorrow() && !isStart) {
                    val formatted = String.format(
                        ServiceLocator.appContext().getString(R.string.relative_date_formatter_tomorrow_at),
                        timeFmtLazy.value
                    )
                    return formatted
                }

                // When the date is neither today nor tomorrow, the start form uses the payload's
                // date text and the other form uses the lazily built label.
                if (isStart)
                    return (wrapper.dateText as Lazy<String>).value

                if (!isStart)
                    return dateTodayAtLazy.value

                return dateTodayAtLazy.value
            }
        }
    }
}
