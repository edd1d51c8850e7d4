package unnamed;

/**
 * A digest over 64-byte blocks of little-endian 32-bit words (the MD4 family): it gathers bytes
 * into words and pads the last block with 0x80, zeros and the bit length.
 */
public abstract class DigestBase {
  private byte[] wordBuffer = new byte[4];
  private int wordBufferOffset;
  private long byteCount;

  public void update(byte[] in, int off, int len) {
    for (int i = off; i < off + len; i++) {
      update(in[i]);
    }
  }

  private void update(byte in) {
    wordBuffer[wordBufferOffset++] = in;
    if (wordBufferOffset == wordBuffer.length) {
      processWord(wordBuffer, 0);
      wordBufferOffset = 0;
    }
    byteCount++;
  }

  public void finish() {
    // The length is taken before padding, so the 0x80 and zero bytes are not counted.
    long bitLength = byteCount << 3;
    update((byte) 0x80);
    // Zeros fill only up to a word boundary. The rest of the block is left to processLength and
    // transform.
    while (wordBufferOffset != 0) {
      update((byte) 0);
    }
    processLength(bitLength);
    transform();
  }

  public void reset() {
    byteCount = 0;
    wordBufferOffset = 0;
    for (int i = 0; i < wordBuffer.length; i++) {
      wordBuffer[i] = 0;
    }
  }

  protected abstract void processWord(byte[] in, int off);

  protected abstract void processLength(long bitLength);

  protected abstract void transform();
}
