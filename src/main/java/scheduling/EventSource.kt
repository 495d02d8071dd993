package scheduling

/** A source of scheduled events. */
interface EventSource
