/*
 * Decrypts base64 libsodium secretbox messages with a key kept in session preferences. decrypt
 * decodes nonce and cipher text, runs the cipher bytes through a hex string and back, fetches the
 * key from getOrCreateKey and opens the box with crypto_secretbox_open_easy. getOrCreateKey
 * returns the stored key, or on first use generates, stores and returns a new one. The preferences
 * and sodium objects are created lazily.
 */
package app.network

import android.content.Context
import android.util.Base64
import androidx.lifecycle.n0
import app.background.ServiceFactory
import app.common.DecoderException
import app.keys.KeyBytes
import app.sodium.SodiumHolder
import app.storage.SessionPreferences
import util.Extensions

class SecretBoxCipher(context: Context) {

    private val preferences = lazy(ContextFactory(context, 3))

    private val sodium = lazy(ServiceFactory(6))

    private val cryptoBox = lazy(n0(this, 2))

    fun decrypt(cipher: String, nonce: String): String {
        val decodedNonce = Base64.decode(nonce, Base64.DEFAULT)
        val decodedCipher = Base64.decode(cipher, Base64.NO_PADDING or Base64.NO_WRAP)
        // makes sure the sodium instance is created
        sodium.value as SodiumHolder
        val bytes = SodiumHolder.sodiumBin2Hex(decodedCipher)
        val key = getOrCreateKey()
        val decodedKey = Base64.decode(key, Base64.NO_PADDING or Base64.NO_WRAP)

        val keyWrapper = KeyBytes()
        keyWrapper.bytes = decodedKey

        val sodium = cryptoBox.value as SodiumHolder
        // Two hex characters per byte, so a 96-character string gives 48 bytes.
        val messageLength = bytes.length / 2
        val messageBuffer = ByteArray(messageLength)
        // hex string back to raw bytes
        for (i in 0 until bytes.length step 2) {
            messageBuffer[i / 2] = ((Character.digit(bytes[i], 16) shl 4) + Character.digit(
                    bytes[i + 1],
                    16
                )).toByte()
        }
        // the plain text is the cipher text without its 16 byte MAC
        val dataLength = messageLength - 16
        // Example: 48 bytes of cipher text leave 32 bytes of plain text; fewer than 16 bytes make
        // the size negative and this line throws.
        val data = ByteArray(dataLength)

        val cipherTextLength = messageLength.toLong()
        if (cipherTextLength < 0L || cipherTextLength > messageBuffer.size) {
            throw IllegalArgumentException("cipherTextLen out of bounds: $cipherTextLength")
        }

        // A nonzero result, as from a wrong key or nonce or altered data, becomes a
        // DecoderException.
        if (sodium.nativeSodium.crypto_secretbox_open_easy(
                data,
                messageBuffer,
                cipherTextLength,
                decodedNonce,
                decodedKey
            ) != 0
        ) {
            throw DecoderException(
                "Could not decrypt message."
            )
        }

        val decryptedString = String(data, sodium.charset)

        return decryptedString
    }

    fun getOrCreateKey(): String {
        var key = (preferences.value as SessionPreferences).getString(PREF_KEY_CIPHER_KEY, null)

        // Only when no key is stored yet: a new 32-byte secretbox key is generated, base64
        // encoded, saved and returned.
        if (key == null) {
            AppLogger.logEvent(
                LogCategory.CIPHER, LogLevel.INFO, Extensions.logTag(this), null
            )

            val sodium = cryptoBox.value as SodiumHolder
            val keyBytes = ByteArray(32)
            sodium.nativeSodium.crypto_secretbox_keygen(keyBytes)
            key = Base64.encodeToString(keyBytes, Base64.DEFAULT)

            val sessionPreferences = preferences.value as SessionPreferences

            // Key and value are encoded through SessionPreferences before writing; apply updates
            // memory at once and the disk later.
            with(sessionPreferences.sharedPreferences.edit()) {
                putString(
                    SessionPreferences.encodeKey(PREF_KEY_CIPHER_KEY),
                    SessionPreferences.encodeValue(sessionPreferences, key)
                )
                apply()
            }
        }

        return key
    }

    companion object {
        private const val PREF_KEY_CIPHER_KEY = "cipherkey"
    }
}
