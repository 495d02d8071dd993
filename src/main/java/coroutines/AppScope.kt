/*
 * AppScope is kotlinx.coroutines.CoroutineScope itself, named differently in this package.
 */
package coroutines

typealias AppScope = kotlinx.coroutines.CoroutineScope
