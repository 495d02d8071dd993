package migration

/** The set that stands for "every key"; callers compare with it by identity. */
object EmptySetMarker {
    val allKeys: Set<String> = LinkedHashSet()
}
