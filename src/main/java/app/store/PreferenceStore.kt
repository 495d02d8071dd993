package app.store

/** The provider of the device settings (AppSettings). */
typealias PreferenceStore = javax.inject.Provider<*>
