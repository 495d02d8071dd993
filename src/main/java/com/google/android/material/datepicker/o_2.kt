package com.google.android.material.datepicker

/** A date picker control whose click toggles its selection mode. */
interface o_2 {
    fun Z()
}
