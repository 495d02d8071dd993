package crypto

import app.sodium.SodiumHolder

/**
 * lazysodium's helpers over the registered native functions.
 */
class SodiumCrypto(nativeSodium: NativeSodium) : SodiumHolder(nativeSodium)
