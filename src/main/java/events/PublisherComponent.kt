package events

/** Publishes a component's events. */
interface PublisherComponent
