package androidx.lifecycle

/** The view-model base class under its shrunk name. */
open class t0_2 : ViewModel()
