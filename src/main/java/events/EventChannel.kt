/*
 * Creates a rendezvous channel: each send suspends until a receiver takes the value.
 */
package events

import kotlinx.coroutines.channels.Channel

fun EventChannel(): Channel<Any?> = Channel()
