/*
 * BackCallback names lockscreen.BackPressCallback, which swallows back presses while it is
 * enabled.
 */
package lock

typealias BackCallback = lockscreen.BackPressCallback
