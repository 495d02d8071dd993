package jsonutil

/** The errors Moshi's generated adapters throw (Moshi's internal Util). */
typealias JsonErrors = com.squareup.moshi.internal.Util
