package app.network

import com.syredor.app.R

/**
 * Google Play services availability, as GoogleApiAvailability reports it in [code], with
 * [messageRes] the text the push debug dialog shows for it.
 */
enum class PlayServicesStatus(val code: Int, val messageRes: Int) {
    SUCCESS(0, R.string.play_services_status_success),
    SERVICE_MISSING(1, R.string.play_services_status_missing),
    SERVICE_UPDATING(18, R.string.play_services_status_updating),
    SERVICE_VERSION_UPDATE_REQUIRED(2, R.string.play_services_status_update_required),
    SERVICE_DISABLED(3, R.string.play_services_status_disabled),
    SERVICE_INVALID(9, R.string.play_services_status_invalid),
}
