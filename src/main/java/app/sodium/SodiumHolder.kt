package app.sodium

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.Sodium
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * lazysodium over the libsodium bindings (registered through JNA), with the charset of the texts
 * they handle.
 */
abstract class SodiumHolder(val nativeSodium: Sodium) : LazySodium() {
    override fun getSodium(): Sodium = nativeSodium

    val charset: Charset
        get() = StandardCharsets.UTF_8

    companion object {
        /** Hex form of the bytes, two digits per byte. */
        fun sodiumBin2Hex(bin: ByteArray): String = LazySodium.toHex(bin)
    }
}
