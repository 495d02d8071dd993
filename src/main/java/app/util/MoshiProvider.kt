package app.util

typealias MoshiProvider = inject.MoshiProvider<com.squareup.moshi.Moshi>
