/*
 * Checks the shared helpers against fixed expectations: md5Hex against the JDK's MD5, encryption
 * round trips under one key, text fitting and duration formatting, record store naming, and the
 * thumbnail and CDN urls of the client from Started.client().
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpersTest {
    @Test
    public void md5HexIsMd5() throws Exception {
	// The empty string, a non-ASCII character and text over 64 bytes cover empty input, a
	// character outside ASCII and more than one digest block.
	String[] texts = { "", "na\u00efve", "a text longer than one block of sixty-four bytes, so that the digest runs twice or more" };
	for(String text : texts) {
	    byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes());
	    // %032x pads the unsigned BigInteger to 32 lowercase hex digits, so a digest that starts
	    // with a zero byte still compares equal.
	    assertEquals(String.format("%032x", new BigInteger(1, md5)), Base64Encoder.md5Hex(text));
	}
    }

    @Test
    public void encryptHexDecryptsWithTheSameKey() {
	String key = "0123456789abcdef";
	assertEquals("host.example:80", Base64Encoder.decryptWithKey(Base64Encoder.encryptHex("host.example:80", key), key));
    }

    @Test
    public void xteaDecryptsWhatItEncrypts() {
	Xtea xtea = new Xtea("0123456789abcdef".getBytes());
	// Lengths 8 and 13 check that the round trip gives back exactly the bytes that went in, with
	// their length unchanged.
	byte[][] data = { "8 bytes!".getBytes(), "thirteen byte".getBytes() };
	for(byte[] bytes : data) {
	    assertArrayEquals(bytes, xtea.decrypt(xtea.encrypt(bytes)));
	}
    }

    @Test
    public void truncateToWidthCutsLongTextWithDots() throws Exception {
	Started.client();
	Font font = Font.getDefaultFont();
	assertEquals("short", Xtea.truncateToWidth("short", font, 1000));
	String cut = Xtea.truncateToWidth("a rather long title for a small screen", font, 60);
	// Long text must end in two dots and still fit in 60 pixels, dots included, as the same font
	// measures it.
	assertTrue(cut.endsWith("..") && font.stringWidth(cut) <= 60);
    }

    @Test
    public void formatDurationReadsMinutesAndSeconds() {
	// 125 reads as 2:05 with the seconds padded to two digits; with true, the pair 3,25 reads as
	// 3min 25sec.
	assertEquals("2:05", Xtea.formatDuration("125", false));
	assertEquals("3min 25sec", Xtea.formatDuration("3,25", true));
	// Empty input gives null, not a formatted zero.
	assertNull(Xtea.formatDuration("", false));
    }

    @Test
    public void resolveNameGivesStableRecordStoreNames() {
	String channel = Base64Encoder.resolveName("rms://chan-c1", false, null);
	// 32 characters, the length of an MD5 in hex.
	assertEquals(32, channel.length());
	assertEquals(channel, Base64Encoder.resolveName("rms://chan-c1", false, null));
	assertNotEquals(channel, Base64Encoder.resolveName("rms://chan-c2", false, null));
	assertNotEquals(Base64Encoder.resolveName("rms://x_ads1", false, null), Base64Encoder.resolveName("rms://x_apppr1", false, null));
	assertEquals(Base64Encoder.md5Hex("rms://other"), Base64Encoder.resolveName("rms://other", false, null));
	assertEquals(Base64Encoder.md5Hex("mem://x_ads"), Base64Encoder.resolveName("mem://x_ads", false, null));
    }

    @Test
    public void thumbAndCdnUrlsComeFromTheSettings() throws Exception {
	ServiceClient client = Started.client();
	Vector sizes = ServiceClient.getThumbSizes();
	assertEquals("[small, medium, large]", sizes.toString());
	Hashtable params = new Hashtable();
	params.put("id", "c1/page1.xml");
	// With no thumb, the url is built from the id's first path segment, c1, and the size name.
	assertEquals("http://localhost:8642/cdn/thumbs/c1/small.jpg", client.buildThumbUrl(params, "small"));
	params.put("thumb", "http://localhost:8642/t/clip1.png");
	// With an http thumb, the file name is replaced by the size plus .jpg, and the folder is kept.
	assertEquals("http://localhost:8642/t/medium.jpg", client.buildThumbUrl(params, "medium"));
	params.put("thumb", "res://thumb.png");
	assertEquals("res://thumb.png", client.buildThumbUrl(params, "large"));
	assertEquals("http://localhost:8642/wap/Video_App.1.std", ServiceClient.buildBaseUrl());
	assertEquals("http://localhost:8642/cdn/channels/", client.getCdnUrl(0, null));
	assertEquals("http://localhost:8642/cdn/clips/", client.getCdnUrl(1, "cdn1"));
	// Index 3 has no CDN url, so the result is null.
	assertNull(client.getCdnUrl(3, null));
	RequestMap cookie = new RequestMap();
	ServiceClient.setOpaque(cookie, "state");
	// getOpaque must return the value that setOpaque put on the same cookie.
	assertEquals("state", ServiceClient.getOpaque(cookie));
    }
}
