package observable

/** Listens to one value of an observable state. */
interface ValueListener
