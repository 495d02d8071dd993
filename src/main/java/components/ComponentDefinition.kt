package components

/**
 * What a component declares: the dependencies it asks for and the events it publishes.
 */
class ComponentDefinition(val dependencies: Set<Requirement>, val publishedEvents: Set<Class<*>>) {
    /** One declared dependency: type 0 direct, 1 provider, 2 deferred; injection 2 asks for a set. */
    class Requirement(val dependency: Dependency, val type: Int, val injection: Int)
}
