package threeten

import android.content.Context
import org.threeten.bp.zone.TzdbZoneRulesProvider
import org.threeten.bp.zone.ZoneRulesInitializer
import org.threeten.bp.zone.ZoneRulesProvider

/**
 * Loads the time-zone rules from the TZDB.dat asset that ThreeTenABP ships.
 */
class ZoneRulesLoader(private val context: Context) : ZoneRulesInitializer() {
    override fun initializeProviders() {
        val provider = context.assets.open("org/threeten/bp/TZDB.dat").use { TzdbZoneRulesProvider(it) }
        ZoneRulesProvider.registerProvider(provider)
    }
}
