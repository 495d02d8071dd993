package app.background

import androidx.lifecycle.MutableLiveData

/** Hands out one of the owner's lazily created live data holders. */
class LazyViewModelGetter(
    private val owner: NotificationDependencies,
    private val index: Int
) : () -> Any? {
    /**
     * Indices 0 and 1 pick first and second, and every other index reads third. Reading a slot
     * also creates it.
     */
    override fun invoke(): Any? = when (index) {
        0 -> owner.first.value as MutableLiveData<*>
        1 -> owner.second.value as MutableLiveData<*>
        else -> owner.third.value as MutableLiveData<*>
    }
}
