package crypto

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.Sodium

/**
 * lazysodium's helpers over the registered native functions.
 */
class SodiumCrypto(private val nativeSodium: NativeSodium) : LazySodium() {
    override fun getSodium(): Sodium = nativeSodium
}
