/*
 * Converts contact dates between Moshi JSON strings shaped YYYY-MM-DD and ContactDate values,
 * where a zero part stands for an unknown part.
 */
package com.syredor.jmap.models.contacts

import android.util.Log
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ContactDateAdapter {
    @FromJson
    fun fromJson(value: String): ContactDate {
        // Only a ten-character string with dashes at indexes 4 and 7 is parsed; anything else
        // falls through to an empty date.
        if (value.length == 10 && value[4] == '-' && value[7] == '-') {
            return try {
                var year: Int? = Integer.parseInt(value.substring(0..3))
                var month: Int? = Integer.parseInt(value.substring(5..6))
                var day: Int? = Integer.parseInt(value.substring(8..9))
                // A zero part means absent, so "0000-05-17" gives ContactDate(null, 5, 17).
                if (year == 0) year = null
                if (month == 0) month = null
                if (day == 0) day = null
                ContactDate(year, month, day)
            } catch (ex: NumberFormatException) {
                Log.e(TAG, "Invalid date string ($value)", ex)
                ContactDate()
            }
        }
        Log.i(TAG, "Invalid date string ($value)")
        return ContactDate()
    }

    @ToJson
    fun toJson(value: ContactDate): String {
        // Missing or out-of-range parts are written as zeros, so ContactDate(null, 13, 4) becomes
        // "0000-00-04".
        val year = value.year?.takeIf { it in 0..9999 }?.toString()?.padStart(4, '0') ?: "0000"
        val month = value.month?.takeIf { it in 1..12 }?.toString()?.padStart(2, '0') ?: "00"
        val day = value.day?.takeIf { it in 1..31 }?.toString()?.padStart(2, '0') ?: "00"
        return "$year-$month-$day"
    }

    companion object {
        private const val TAG = "ContactDateAdapter"
    }
}
