package app.network

/**
 * Google Play services availability, as GoogleApiAvailability reports it in [code].
 */
enum class PlayServicesStatus(val code: Int) {
    SUCCESS(0),
    SERVICE_MISSING(1),
    SERVICE_UPDATING(18),
    SERVICE_VERSION_UPDATE_REQUIRED(2),
    SERVICE_DISABLED(3),
    SERVICE_INVALID(9),
}
