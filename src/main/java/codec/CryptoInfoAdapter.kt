package codec

import android.media.MediaCodec

/**
 * Sets the encryption pattern of a codec's crypto info (API 24 and above).
 */
class CryptoInfoAdapter(private val cryptoInfo: MediaCodec.CryptoInfo) {
    private val pattern = MediaCodec.CryptoInfo.Pattern(0, 0)

    fun set(encryptedBlocks: Int, clearBlocks: Int) {
        pattern.set(encryptedBlocks, clearBlocks)
        cryptoInfo.setPattern(pattern)
    }
}
