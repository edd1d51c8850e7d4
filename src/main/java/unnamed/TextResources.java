package unnamed;

/**
 * The text table. The shipped table is hidden from readers and is not reproduced here: every entry
 * is a placeholder.
 */
final class TextResources {
    private static final String[] texts = { "placeholder0", "placeholder1" };

    static String getText(byte id) {
	// An id past the table, or a negative byte, throws ArrayIndexOutOfBoundsException.
	return texts[id];
    }
}
