package preconditions

/**
 * Fails when a provider would hand out null.
 */
fun <T : Any> T?.checkNotNullValue(): T = checkNotNull(this) { "Cannot return null from a non-@Nullable @Provides method" }
