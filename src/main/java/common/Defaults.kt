/*
 * Holds one shared instance; the private constructor blocks any other.
 */
package common

class Defaults private constructor() {
    companion object {
        @JvmStatic
        val instance = Defaults()
    }
}
