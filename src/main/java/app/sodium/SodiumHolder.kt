package app.sodium

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.Sodium
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * Holds the libsodium bindings (registered through JNA) and the charset of the texts they handle.
 */
open class SodiumHolder(val nativeSodium: Sodium) {
    val charset: Charset = StandardCharsets.UTF_8

    companion object {
        /** Hex form of the bytes, two digits per byte. */
        @JvmStatic
        fun sodiumBin2Hex(bin: ByteArray): String = LazySodium.toHex(bin)
    }
}
