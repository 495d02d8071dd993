package core

/** Google Play services availability. */
typealias ServiceStatus = app.network.PlayServicesStatus
