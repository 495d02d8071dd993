/*
 * Reads EBML-style variable-length integers, where the highest set bit of the first byte gives a
 * length of one to eight bytes. readVarint fills the buffer, and decodeVarint folds it into a
 * long, optionally clearing that marker bit.
 */
package ebml;

import androidx.media2.exoplayer.external.extractor.ExtractorInput;

public final class VarintReader {

  /**
   * Index k holds the bit that marks a length of k + 1 bytes.
   */
  public static final long[] LENGTH_MASKS = new long[]{128, 64, 32, 16, 8, 4, 2, 1};
  public final byte[] buffer;
  public int state;
  public int length;

  public VarintReader() {
    byte[] buffer = new byte[8];
    this.buffer = buffer;
  }

  public static long decodeVarint(int length, boolean removeMask, byte[] buffer) {
    long value = buffer[0] & 255;
    if (removeMask) {
      // For length 2 the mask is 64, so a first byte of 0x41 becomes 0x01, and with a second byte
      // of 0x02 the value is 258.
      value &= ~LENGTH_MASKS[length - 1];
    }
    for (int i = 1; i < length; i++) {
      value = (value << 8) | (buffer[i] & 255);
    }
    return value;
  }

  public final long readVarint(ExtractorInput extractorInput, boolean allowEnd, boolean removeMask, int maxLength) throws java.io.IOException, InterruptedException {
    if (this.state == 0) {
      // Returns -1 only when allowEnd lets the input end before the first byte.
      if (!extractorInput.readFully(this.buffer, 0, 1, allowEnd)) {
        return -1;
      }
      int b = this.buffer[0] & 255;
      // The position of the highest set bit in the first byte gives the length.
      int i = -1;
      for (int maskIndex = 0; maskIndex < LENGTH_MASKS.length; maskIndex++) {
        if ((LENGTH_MASKS[maskIndex] & b) != 0) {
          i = maskIndex + 1;
          break;
        }
      }
      this.length = i;
      // A first byte of 0 has no marker bit and is rejected here.
      if (i == -1) {
        throw new IllegalStateException("No valid varint length mask found");
      }
      // State 1 records that the first byte is already buffered, so a call that throws during the
      // later read resumes without reading that byte again.
      this.state = 1;
    }
    int targetLength = this.length;
    // An over-long value returns -2 and leaves its remaining bytes unread.
    if (targetLength > maxLength) {
      this.state = 0;
      return -2;
    }
    if (targetLength != 1) {
      extractorInput.readFully(this.buffer, 1, targetLength - 1, false);
    }
    this.state = 0;
    return decodeVarint(this.length, removeMask, this.buffer);
  }
}
