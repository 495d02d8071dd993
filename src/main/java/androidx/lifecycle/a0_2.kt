package androidx.lifecycle

/** The app's name for MutableLiveData; g posts a value, so it may be called from any thread. */
typealias a0_2<T> = MutableLiveData<T>

fun <T> MutableLiveData<T>.g(value: T) = postValue(value)
