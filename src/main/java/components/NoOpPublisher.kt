package components

import events.PublisherComponent

/**
 * The publisher handed to components that only declare it: it publishes nothing.
 */
class NoOpPublisher : PublisherComponent
