package unnamed;

/**
 * Record store names for local urls that are stored under a key.
 */
final class NameEncoder {
    /**
     * The MD5 of key and name in hex: 32 characters, the same for the same input.
     */
    static String encode(String name, String key) {
	// The key comes first, then a colon, then the name. Changing this order renames every store.
	return Base64Encoder.md5Hex(key + ":" + name);
    }
}
