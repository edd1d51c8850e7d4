package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64Encoder extends DigestBase {
  /**
   * The four MD5 chaining words A to D. transform adds each block's result into them, and
   * digestBytes reads them out as the 16-byte digest.
   */
  private int stateA;
  private int stateB;
  private int stateC;
  private int stateD;
  /**
   * Holds the current 64-byte block as 16 little-endian words. wordIndex is the next free slot and
   * runs from 0 to 16 before transform resets it.
   */
  private int[] words;
  private int wordIndex;
  /**
   * Lowercase only, so every hex string produced here is lowercase, which is the form hexToBytes
   * expects back.
   */
  private static final char[] HEX_DIGITS = new char[] {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };
  /**
   * Prefixes loaded from TextResources ids 1 and 0 on the first resolveName call; initialized
   * makes that load happen once.
   */
  private static String prefixA;
  private static String prefixB;
  private static boolean initialized = false;
  // placeholder key bytes
  private static byte[] defaultKey = { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
  		(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };

  public Base64Encoder() {
    // The buffer must exist before reset runs, because reset walks words.length to clear it.
    this.words = new int[16];
    this.reset();
  }

  protected final void processWord(byte[] arr, int off) {
    // Assembles four bytes little-endian, so bytes 01 02 03 04 become the word 0x04030201.
    this.words[this.wordIndex++] = (arr[off] & 0xff) | ((arr[off + 1] & 0xff) << 8) | ((arr[off + 2] & 0xff) << 16)
        | ((arr[off + 3] & 0xff) << 24);
    // A full block is compressed at once; transform also sets wordIndex back to 0.
    if (this.wordIndex == 16) {
      this.transform();
    }
  }

  protected final void processLength(long val) {
    // The 64-bit length needs slots 14 and 15. If more than 14 words are already used, the current
    // block is compressed first, which leaves a zeroed buffer for the length. The block holding
    // the length is not transformed here.
    if (this.wordIndex > 14) {
      this.transform();
    }
    // Low 32 bits go to word 14 and high bits to word 15, so a value of 2^32 + 8 stores 8 then 1.
    this.words[14] = (int) val;
    this.words[15] = (int) (val >>> 32);
  }

  private static void unpackWord(int val, byte[] arr, int off) {
    // Writes the word least significant byte first, reversing processWord's packing.
    arr[off] = (byte) val;
    arr[off + 1] = (byte) (val >>> 8);
    arr[off + 2] = (byte) (val >>> 16);
    arr[off + 3] = (byte) (val >> 24);
  }

  public final void reset() {
    super.reset();
    // Standard MD5 starting values for A, B, C and D; the buffer is cleared too, so an instance
    // can be reused for a new digest.
    this.stateA = 0x67452301;
    this.stateB = 0xefcdab89;
    this.stateC = 0x98badcfe;
    this.stateD = 0x10325476;
    this.wordIndex = 0;
    for (int i = 0; i != this.words.length; i++) {
      this.words[i] = 0;
    }
  }

  private static int rotateLeft(int val, int amount) {
    // Meant for amounts 1 to 31, which is all transform passes.
    return val << amount | val >>> 32 - amount;
  }

  /**
   * MD5 round functions F, G and I; the third round's function is written inline below as a
   * three-way XOR.
   */
  private static int roundF(int a, int b, int c) {
    return a & b | ~a & c;
  }

  private static int roundG(int a, int b, int c) {
    return a & c | b & ~c;
  }

  private static int roundI(int a, int b, int c) {
    return b ^ (a | ~c);
  }

  protected final void transform() {
    int t = this.stateA;
    int u = this.stateB;
    int v = this.stateC;
    int w = this.stateD;

    // Each step adds the round function, one message word and a per-step constant written as a
    // signed decimal int, rotates, then adds the preceding register. Registers rotate roles t, w,
    // v, u in turn.
    t = rotateLeft(t + roundF(u, v, w) + this.words[0] - 680876936, 7) + u;
    w = rotateLeft(w + roundF(t, u, v) + this.words[1] - 389564586, 12) + t;
    v = rotateLeft(v + roundF(w, t, u) + this.words[2] + 606105819, 17) + w;
    u = rotateLeft(u + roundF(v, w, t) + this.words[3] - 1044525330, 22) + v;

    t = rotateLeft(t + roundF(u, v, w) + this.words[4] - 176418897, 7) + u;
    w = rotateLeft(w + roundF(t, u, v) + this.words[5] + 1200080426, 12) + t;
    v = rotateLeft(v + roundF(w, t, u) + this.words[6] - 1473231341, 17) + w;
    u = rotateLeft(u + roundF(v, w, t) + this.words[7] - 45705983, 22) + v;

    t = rotateLeft(t + roundF(u, v, w) + this.words[8] + 1770035416, 7) + u;
    w = rotateLeft(w + roundF(t, u, v) + this.words[9] - 1958414417, 12) + t;
    v = rotateLeft(v + roundF(w, t, u) + this.words[10] - 42063, 17) + w;
    u = rotateLeft(u + roundF(v, w, t) + this.words[11] - 1990404162, 22) + v;

    t = rotateLeft(t + roundF(u, v, w) + this.words[12] + 1804603682, 7) + u;
    w = rotateLeft(w + roundF(t, u, v) + this.words[13] - 40341101, 12) + t;
    v = rotateLeft(v + roundF(w, t, u) + this.words[14] - 1502002290, 17) + w;
    u = rotateLeft(u + roundF(v, w, t) + this.words[15] + 1236535329, 22) + v;

    // Second round: the same step shape with roundG, shift amounts 5, 9, 14 and 20, and word order
    // 1, 6, 11, 0 and so on, stepping by 5 modulo 16.
    t = rotateLeft(t + roundG(u, v, w) + this.words[1] - 165796510, 5) + u;
    w = rotateLeft(w + roundG(t, u, v) + this.words[6] - 1069501632, 9) + t;
    v = rotateLeft(v + roundG(w, t, u) + this.words[11] + 643717713, 14) + w;
    u = rotateLeft(u + roundG(v, w, t) + this.words[0] - 373897302, 20) + v;

    t = rotateLeft(t + roundG(u, v, w) + this.words[5] - 701558691, 5) + u;
    w = rotateLeft(w + roundG(t, u, v) + this.words[10] + 38016083, 9) + t;
    v = rotateLeft(v + roundG(w, t, u) + this.words[15] - 660478335, 14) + w;
    u = rotateLeft(u + roundG(v, w, t) + this.words[4] - 405537848, 20) + v;

    t = rotateLeft(t + roundG(u, v, w) + this.words[9] + 568446438, 5) + u;
    w = rotateLeft(w + roundG(t, u, v) + this.words[14] - 1019803690, 9) + t;
    v = rotateLeft(v + roundG(w, t, u) + this.words[3] - 187363961, 14) + w;
    u = rotateLeft(u + roundG(v, w, t) + this.words[8] + 1163531501, 20) + v;

    t = rotateLeft(t + roundG(u, v, w) + this.words[13] - 1444681467, 5) + u;
    w = rotateLeft(w + roundG(t, u, v) + this.words[2] - 51403784, 9) + t;
    v = rotateLeft(v + roundG(w, t, u) + this.words[7] + 1735328473, 14) + w;
    u = rotateLeft(u + roundG(v, w, t) + this.words[12] - 1926607734, 20) + v;

    // Third round uses XOR of the other three registers, shifts 4, 11, 16 and 23, and word indices
    // stepping by 3.
    t = rotateLeft(t + (u ^ v ^ w) + this.words[5] - 378558, 4) + u;
    w = rotateLeft(w + (t ^ u ^ v) + this.words[8] - 2022574463, 11) + t;
    v = rotateLeft(v + (w ^ t ^ u) + this.words[11] + 1839030562, 16) + w;
    u = rotateLeft(u + (v ^ w ^ t) + this.words[14] - 35309556, 23) + v;

    t = rotateLeft(t + (u ^ v ^ w) + this.words[1] - 1530992060, 4) + u;
    w = rotateLeft(w + (t ^ u ^ v) + this.words[4] + 1272893353, 11) + t;
    v = rotateLeft(v + (w ^ t ^ u) + this.words[7] - 155497632, 16) + w;
    u = rotateLeft(u + (v ^ w ^ t) + this.words[10] - 1094730640, 23) + v;

    t = rotateLeft(t + (u ^ v ^ w) + this.words[13] + 681279174, 4) + u;
    w = rotateLeft(w + (t ^ u ^ v) + this.words[0] - 358537222, 11) + t;
    v = rotateLeft(v + (w ^ t ^ u) + this.words[3] - 722521979, 16) + w;
    u = rotateLeft(u + (v ^ w ^ t) + this.words[6] + 76029189, 23) + v;

    t = rotateLeft(t + (u ^ v ^ w) + this.words[9] - 640364487, 4) + u;
    w = rotateLeft(w + (t ^ u ^ v) + this.words[12] - 421815835, 11) + t;
    v = rotateLeft(v + (w ^ t ^ u) + this.words[15] + 530742520, 16) + w;
    u = rotateLeft(u + (v ^ w ^ t) + this.words[2] - 995338651, 23) + v;

    // Fourth round: the first two steps write roundI out inline, the rest call it, and word
    // indices step by 7.
    t = rotateLeft(t + (v ^ (u | ~w)) + this.words[0] - 198630844, 6) + u;
    w = rotateLeft(w + (u ^ (t | ~v)) + this.words[7] + 1126891415, 10) + t;
    v = rotateLeft(v + roundI(w, t, u) + this.words[14] - 1416354905, 15) + w;
    u = rotateLeft(u + roundI(v, w, t) + this.words[5] - 57434055, 21) + v;

    t = rotateLeft(t + roundI(u, v, w) + this.words[12] + 1700485571, 6) + u;
    w = rotateLeft(w + roundI(t, u, v) + this.words[3] - 1894986606, 10) + t;
    v = rotateLeft(v + roundI(w, t, u) + this.words[10] - 1051523, 15) + w;
    u = rotateLeft(u + roundI(v, w, t) + this.words[1] - 2054922799, 21) + v;

    t = rotateLeft(t + roundI(u, v, w) + this.words[8] + 1873313359, 6) + u;
    w = rotateLeft(w + roundI(t, u, v) + this.words[15] - 30611744, 10) + t;
    v = rotateLeft(v + roundI(w, t, u) + this.words[6] - 1560198380, 15) + w;
    u = rotateLeft(u + roundI(v, w, t) + this.words[13] + 1309151649, 21) + v;

    t = rotateLeft(t + roundI(u, v, w) + this.words[4] - 145523070, 6) + u;
    w = rotateLeft(w + roundI(t, u, v) + this.words[11] - 1120210379, 10) + t;
    v = rotateLeft(v + roundI(w, t, u) + this.words[2] + 718787259, 15) + w;
    u = rotateLeft(u + roundI(v, w, t) + this.words[9] - 343485551, 21) + v;

    // Adding into rather than replacing the state chains each block onto all earlier ones.
    this.stateA += t;
    this.stateB += u;
    this.stateC += v;
    this.stateD += w;
    this.wordIndex = 0;
    // Clearing the buffer means any slot not written for the next block reads as zero, which the
    // length block relies on.
    for (int i = 0; i != this.words.length; i++) {
      this.words[i] = 0;
    }
  }
  /**
   * Encodes with String.getBytes(), so the platform default charset decides the bytes being
   * hashed.
   */
  private static byte[] digestBytes(String data) {
    Base64Encoder md5 = new Base64Encoder();
    byte[] bytes = data.getBytes();
    md5.update(bytes, 0, bytes.length);
    byte[] digest = new byte[16];
    md5.finish();
    // The digest is the four state words written A to D, each little-endian.
    Base64Encoder.unpackWord(md5.stateA, digest, 0);
    Base64Encoder.unpackWord(md5.stateB, digest, 4);
    Base64Encoder.unpackWord(md5.stateC, digest, 8);
    Base64Encoder.unpackWord(md5.stateD, digest, 12);
    // Resets the instance so its state is not left holding the final values.
    md5.reset();
    return digest;
  }
  public static String md5Hex(String data) {
    // Always 16 digest bytes, so the result is 32 lowercase hex characters.
    byte[] digest = digestBytes(data);
    return toHex(digest);
  }

  // rms:// names with a known suffix are encoded with a fixed key, anything else is hashed
  public static final String resolveName(String localUrl, boolean flag, String nameKey) {
    // Loads the two TextResources prefixes only on the first call.
    if (!initialized) {
      prefixA = TextResources.getText((byte) 1);
      prefixB = TextResources.getText((byte) 0);
      initialized = true;
    }
    String key;
    if (localUrl.startsWith("rms://")) {
      // The suffix after the last underscore selects the key. With no underscore, lastIndexOf
      // gives -1 and the whole URL is tested.
      int idx = localUrl.lastIndexOf('_');
      key = localUrl.substring(idx + 1);
      // Checks run in this order, so a suffix matching prefixB wins over prefixA, "apppr" and
      // "ads".
      if (key.startsWith(prefixB)) {
        key = "tcelmipp";
      } else if (key.startsWith(prefixA)) {
        key = "theommpe";
      } else if (key.startsWith("apppr")) {
        key = "taepmppr";
      } else if (key.startsWith("ads")) {
        key = "taedmsp";
      } else {
        String path = localUrl.substring(localUrl.indexOf("rms://") + 6);
        if (path.startsWith("chan-")) {
          key = "tcehmapn";
        } else {
          key = null;
        }
      }
      nameKey = key;
    }
    if (nameKey != null) {
      return NameEncoder.encode(localUrl, nameKey);
    } else {
      byte[] digest = digestBytes(localUrl);
      return toHex(digest);
    }
  }
  private static String toHex(byte[] data) {
    // Two characters per byte, high nibble first, so byte 0xA5 becomes "a5". The & 0xf masks away
    // sign bits from the shift of a negative byte.
    char[] chars = new char[data.length << 1];
    int i = 0;
    for (int j = 0; j < data.length; j++) {
      chars[i++] = HEX_DIGITS[((data[j] >>> 4) & 0xf)];
      chars[i++] = HEX_DIGITS[(data[j] & 0xf)];
    }
    return new String(chars);
  }
/**
 * Expects an even-length string of digits and lowercase a to f. An odd length throws on chars[i +
 * 1]. IOException comes from the OutputStream.write signature.
 */
private static byte[] hexToBytes(String hexStr) throws IOException {
  char[] chars = hexStr.toCharArray();
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  for(int i = 0; i < chars.length; i += 2) {
    // Subtracting 48 maps '0' to '9' onto 0 to 9. A larger result means a letter, rebased so 'a'
    // gives 10.
    int b1 = chars[i] - 48;
    if (b1 > 9) {
      b1 = (char) (chars[i] - 97 + 10);
    }
    int b2 = chars[i + 1] - 48;
    if (b2 > 9) {
      b2 = (char) (chars[i + 1] - 97 + 10);
    }
    bos.write(new byte[] {(byte)((b1 << 4) + b2)});
  }
  return bos.toByteArray();
}
public static String encryptHex(String plainText, String key) {
  // The key string's bytes must number at least 16, or the Xtea constructor throws. Output is hex
  // of 4 + 8k bytes.
  Xtea cipher = new Xtea(key.getBytes());
  byte[] cipherBytes = cipher.encrypt(plainText.getBytes());
  return toHex(cipherBytes);
}
public static String encryptWithDefaultKey(String plainText) {
  // Same as encryptHex but with the built-in defaultKey.
  return toHex(new Xtea(defaultKey).encrypt(plainText.getBytes()));
}
public static String decryptWithKey(String hexData, String key) {
  
  // Built outside the try, so a short or null key still throws to the caller.
  Xtea cipher = new Xtea(key.getBytes());
  String ret = null;
  // Any failure in hex parsing, deciphering or building the string, such as a wrong key yielding a
  // bad length word, is swallowed and null is returned.
  try {
    byte[] cipherBytes = hexToBytes(hexData);
    byte[] plainBytes = cipher.decrypt(cipherBytes);
    ret = new String(plainBytes, "UTF-8");
  } catch (Exception  ex) {}
  return ret;
}
public static String decryptWithDefaultKey(String hexData) {
  
  // Same flow as decryptWithKey with defaultKey; failures return null.
  Xtea cipher = new Xtea(defaultKey);
  String ret = null;
  try {
    byte[] cipherBytes = hexToBytes(hexData);
    byte[] plainBytes = cipher.decrypt(cipherBytes);
    ret = new String(plainBytes, "UTF-8");
  } catch (Exception  ex) {}
  return ret;
}
}
