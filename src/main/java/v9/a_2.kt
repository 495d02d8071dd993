package v9

/** A dependency handed out on demand (Dagger's Lazy). */
typealias a_2<T> = dagger.Lazy<T>
