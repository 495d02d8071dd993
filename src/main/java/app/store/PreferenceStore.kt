package app.store

/** The provider of the device settings (AppSettings). */
typealias PreferenceStore = inject.MoshiProvider<Any>
