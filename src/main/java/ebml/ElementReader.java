/*
 * Holds the reading state for an element parser: an eight-byte scratch buffer, a deque, counters
 * and a VarintReader. readLong reads a big-endian unsigned integer of up to eight bytes.
 */
package ebml;

import app.coroutine.StringSetStore;

import androidx.media2.exoplayer.external.extractor.ExtractorInput;

import java.util.ArrayDeque;

public final class ElementReader {

  public final byte[] buffer;
  public final ArrayDeque pending;
  public int count;
  public StringSetStore track;
  public int size;
  public long timestamp;
  public final VarintReader varintReader;

  public ElementReader() {
    byte[] buffer = new byte[8];
    this.buffer = buffer;
    ArrayDeque pending = new ArrayDeque();
    this.pending = pending;
    this.varintReader = new VarintReader();
  }

  /**
   * Each byte shifts the total left by eight bits, so bytes 0x01 0x02 give 258. i must be at most
   * 8, the buffer size, and an i of 0 returns 0.
   */
  public final long readLong(ExtractorInput extractorInput, int i) throws java.io.IOException, InterruptedException {
    extractorInput.readFully(this.buffer, 0, i, false);
    long value = 0;
    for (int index = 0; index < i; index++) {
      value = (value << 8) | (this.buffer[index] & 255);
    }
    return value;
  }
}
