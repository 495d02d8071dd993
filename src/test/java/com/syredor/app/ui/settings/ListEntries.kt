package com.syredor.app.ui.settings

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Taps the list entry [list] on this screen and picks [value] in the dialog that it opens. */
fun PreferenceFragmentCompat.choose(list: ListPreference, value: String) {
    list.performClick()
    ShadowLooper.idleMainLooper()
    val dialog = (parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).dialog as AlertDialog
    assertTrue(dialog.isShowing)
    val index = list.findIndexOfValue(value)
    dialog.listView.run { performItemClick(adapter.getView(index, null, this), index, index.toLong()) }
    ShadowLooper.idleMainLooper()
}
