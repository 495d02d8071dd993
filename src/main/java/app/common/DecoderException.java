/*
 * Checked exception for decoder failures. Most constructors pass the message and cause on to
 * Exception, while the codec constructor builds its message from the codec's name and keeps the
 * IllegalStateException as the cause.
 */
package app.common;

import android.media.MediaCodec;

import androidx.media2.exoplayer.external.mediacodec.MediaCodecInfo;

import androidx.media2.exoplayer.external.util.Util;

public class DecoderException extends Exception {

    public DecoderException() {
    }

    public DecoderException(IllegalStateException illegalStateException, MediaCodecInfo codecInfo) {
        super(decoderMessage(codecInfo), illegalStateException);
        if (Util.SDK_INT >= 21 && (illegalStateException instanceof MediaCodec.CodecException)) {
            MediaCodec.CodecException codecException = (MediaCodec.CodecException) illegalStateException;
            codecException.getDiagnosticInfo();
        }
    }

    public DecoderException(String str) {
        super(str);
    }

    public DecoderException(String str, Throwable cause) {
        super(str, cause);
    }

    /**
     * With no codec info, String.valueOf(null) gives "null", so the message reads "Decoder failed:
     * null"; only an empty name yields the bare prefix. A codec named dec gives "Decoder failed:
     * dec".
     */
    private static String decoderMessage(MediaCodecInfo codecInfo) {
        String codecName = String.valueOf(codecInfo == null ? null : codecInfo.name);
        return codecName.length() != 0 ? "Decoder failed: ".concat(codecName) : new String("Decoder failed: ");
    }
}
