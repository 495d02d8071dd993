package state

/** Observes an owner's state; kind says which. */
class StateObserver(val owner: Any?, val kind: Int)
