/*
 * Implements the XTEA block cipher, 32 cycles over a 128-bit key, with a length-prefixed framing,
 * and adds two text helpers for MIDP screens. encrypt packs data big-endian into 32-bit words
 * after a leading length word, enciphers each following pair of words, and unpacks every word to
 * bytes. decrypt reverses the pairs and uses the leading word to trim the padding. truncateToWidth
 * fits a string to a pixel width using a Font, and formatDuration turns a "minutes,seconds" string
 * into display text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Xtea{
  /**
   * The key as four words, fixed at construction.
   */
  private int[] key;

  public Xtea(byte[] key){
    this.key  = new int[4];
    if (key == null){
      throw new RuntimeException("Invalid key: Key was null");
    } else if (key.length < 16){
      throw new RuntimeException("Invalid key: Length was less than 16 bytes");
    }

    // Only the first 16 bytes are used, read little-endian, whereas data words are packed
    // big-endian.
    int off  = 0;
    for(int i = 0; i < 4; i++){
          this.key[i] = ((key[off++]&0xff)) | 
                               ((key[off++]&0xff) << 8) | 
                               ((key[off++]&0xff) << 16) | 
                               ((key[off++]&0xff) << 24);
    }
   }

   // the first word holds the plain length, followed by the padded data words
   public final byte[] encrypt(byte[] data){

   		// Rounds the length up to whole 8-byte blocks, two words each, plus one length word. For
   		// example, 5 bytes give 3 words and 12 output bytes, and 0 bytes give 1 word.
   		int[] dataInt = new int[(((data.length / 8) + (data.length % 8 == 0 ? 0 : 1)) << 1) + 1];
   		dataInt[0] = data.length;
   		packBytesIntoWords(data, dataInt, 1);

	    // Pairs start at index 1, so word 0 is carried through untouched for decrypt to read.
	    for (int count = 1; count < dataInt.length; count+=2) {
	    	int n = 32, sum = 0, y = dataInt[count], z = dataInt[count+1];
	        int delta = 0x9e3779b9;
	        // One XTEA cycle per pass: sum grows by delta, then y and z are each mixed using the
	        // other and two key words.
	        while (n-- > 0) {
	            sum += delta;
	            y += ((z << 4) + key[0] ^ z) + (sum ^ z >>> 5) + key[1];
	            z += ((y << 4) + key[2] ^ y) + (sum ^ y >>> 5) + key[3];
	        }
	        dataInt[count] = y;
	        dataInt[count+1] = z;
	    }
	    return unpackWordsToBytes(dataInt, 0, dataInt.length<<2);
	}

	public final byte[] decrypt(byte[] data){

		// Input is expected to be output of encrypt: a multiple of four bytes, with an odd word
		// count.
		int[] dataInt = new int[data.length/4];
		packBytesIntoWords(data, dataInt, 0);

	    for (int count = 1; count < dataInt.length; count+=2) {
	    	// The starting sum is delta times 32 modulo 2^32, so the loop undoes encrypt's cycles
	    	// in reverse order.
	    	int n = 32, sum = 0xc6ef3720, y = dataInt[count], z = dataInt[count+1];
	        int delta = 0x9e3779b9;
	        while (n-- > 0) {
	            z -= ((y << 4) + key[2] ^ y) + (sum ^ y >>> 5) + key[3];
	            y -= ((z << 4) + key[0] ^ z) + (sum ^ z >>> 5) + key[1];
	            sum -= delta;
	        }
	        dataInt[count] = y;
	        dataInt[count+1] = z;
	    }
	    // Word 0 is the original length, so only that many bytes are taken from word 1 onward,
	    // dropping the padding.
	    return unpackWordsToBytes(dataInt, 1, dataInt[0]);

	}

  /**
   * Fills each word from the top byte down: bytes 01 02 03 04 05 give 0x01020304, then 0x05000000.
   */
  private static void packBytesIntoWords(byte[] data, int[] out, int outOff) {
    int currShift = 24;
    out[outOff] = 0;
    for (int i = 0; i < data.length; i++) {
      out[outOff] |= (data[i] & 0xff) << currShift;
      if (currShift == 0) {
        currShift = 24;
        outOff++;
        // Guards the slot after the last byte when data exactly fills the array.
        if (outOff<out.length) 
          out[outOff] = 0;
      } else currShift -= 8;
    }
  }
  private static byte[] unpackWordsToBytes(int[] data, int off, int length) {
    byte[] out = new byte[length];
    int shift = 0;
    for (int i = 0, inOff = off; i < out.length; i++) {      
      // Takes bytes most significant first. The cast keeps only the low 8 bits, so the
      // sign-extending shift does no harm.
      out[i] = (byte) ( data[inOff] >> (24 - shift*8) );      
      shift++;
      if(shift == 4){
        inOff++;
        shift = 0;
      }
    }
    return out;
  }   

  public Xtea() {}
  
  public static String truncateToWidth(String input, Font theFont, int width) {
    // Null or empty input gives ".." rather than null.
    if (input == null || input.length() == 0) return ("..");
    int strLen = input.length();
    int dotWidth = theFont.charWidth('.');
    char[] stringArr = input.toCharArray();
    int stringWidth = theFont.charsWidth(stringArr, 0, strLen);
    if(stringWidth < width) {
      return (input);
    }
    for (int i = 0; i < strLen; i++) {
      // Finds the shortest prefix whose width plus room for four dots exceeds the width, and
      // returns it with "..". If that happens at i = 0, the result is just "..".
      if (((theFont.charsWidth(stringArr, 0, i) + (dotWidth << 2))) > width) {
        return (new StringBuffer().append(new String(stringArr, 0, i)).append("..").toString());
      }
    }
    return (input);
  }
  public static String formatDuration(String time, boolean withHrs) {

    if (time == null || time.length() == 0)
      return null;
    try {

      // Text before the last comma is minutes. With no comma, minutes are 0 and the whole string
      // is read as seconds.
      int comma = time.lastIndexOf(',');

      int min = comma < 0 ? 0 : Integer.parseInt(time.substring(0, comma));
      int sec;

      String secString = time.substring(comma + 1);
      // -1 marks unparsable seconds, which keeps secString as the raw text.
      sec = -1;
      try {
        sec = Integer.parseInt(secString);
      } catch (Exception ex) {
      }
      // Overflowing seconds carry into minutes: "1,75" becomes 2 minutes 15 seconds, shown as
      // "2:15".
      if (sec >= 60) {
        min += sec / 60;
        sec = sec % 60;
      }
      if (sec != -1) {
        if (sec < 10) {
          secString = new StringBuffer().append("0").append(sec).toString();
        } else {
          secString = new StringBuffer().append("").append(sec).toString();
        }
      }
      if (withHrs) {
        // Hours come out of the minutes: "130,5" gives "2hr 10min". With no full hour, "5,7" gives
        // "5min 07sec".
        int hour = min / 60;
        min = min % 60;
        return hour > 0 ? new StringBuffer().append(hour).append("hr ")
            .append(min).append("min").toString() : new StringBuffer()
            .append(min).append("min ").append(secString).append("sec")
            .toString();

      } else {
        return new StringBuffer().append(min).append(":")
            .append(secString).toString();

      }

    } catch (Exception ex) {
      // A non-numeric minutes part or any other exception yields null.
      return null;
    }
  }
}
