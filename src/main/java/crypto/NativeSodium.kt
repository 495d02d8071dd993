package crypto

import com.goterl.lazysodium.Sodium

/**
 * libsodium's functions; the caller registers them with JNA (Native.register) before use.
 */
class NativeSodium : Sodium()
