/*
 * Plain mutable holder for parser fields, with a ten-byte header buffer allocated once.
 */
package ebml;

public final class ParserState {

  public int dataSize;
  public final byte[] header;
  public int index;
  public int lengthBytes;
  public boolean hasFlag;
  public long value;

  public ParserState() {
    byte[] header = new byte[10];
    this.header = header;
  }
}
