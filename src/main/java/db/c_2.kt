package db

/** The app's name for kotlinx.coroutines' Channel. */
typealias c_2<E> = kotlinx.coroutines.channels.Channel<E>
