/*
 * Provides standard Base64 encoding in groups of 3 bytes, and appends text lines to the log
 * screen's form when that form exists. The lookup alphabet is built lazily on the first
 * encodeChunk call and shared by all later calls. encodeString turns a string into bytes and runs
 * them through encodeWithLineBreaks, which calls encodeChunk once per group.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Holds a collection of utility functions.
 */
public final class Logger {
    /**
     * Charset used to build the result String; if it is unsupported, the platform default is used
     * instead.
     */
    private static String encoding = "UTF-8";
    private static byte[] alphabet = null;

    private Logger() {
    }

    /**
     * Initializes the Alphabet/lookup-array.
     */
    private static void initAlphabet() {
        // Index order is A–Z at 0–25, a–z at 26–51, 0–9 at 52–61, '+' at 62 and '/' at 63.
        alphabet = new byte[64];
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[i++] = (byte) c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = (byte) c;
        }
        for (char c = '0'; c <= '9'; c++) {
            alphabet[i++] = (byte) c;
        }
        alphabet[i++] = '+';
        alphabet[i] = '/';
    }

    /**
     * Appends a line to the log screen's form.
     */
    public static void log(final String text) {
        if (LogScreen.getForm() != null) {
            LogScreen.getForm().append(text + "\n");
        }
    }

    /**
     * Packs up to 3 bytes big-endian into a 24-bit number and writes four 6-bit characters into
     * out at outOffset. Missing bytes count as zero, and their output places become '='. For
     * example, the single byte 0x4D gives 0x4D0000, whose top two fields are 19 and 16, and the
     * result is "TQ==".
     */
    static public byte[] encodeChunk(final byte[] chunk, final int offset,
            final int length, final byte[] out, final int outOffset) {
        int number = 0;

        // Initialize the alphabet for lookup
        if (alphabet == null) {
            initAlphabet();
        }

        if (length >= 1) {
            number |= (chunk[offset] & 0xFF) << 16;
        }
        if (length >= 2) {
            number |= (chunk[offset + 1] & 0xFF) << 8;
        }
        if (length == 3) {
            number |= (chunk[offset + 2] & 0xFF);
        }

        // Encode 3 8-bit binary bytes as 4 6-bit characters, including padding
        out[outOffset + 0] = alphabet[(number >>> 18) & 0x3f];
        out[outOffset + 1] = alphabet[(number >>> 12) & 0x3f];
        if (length == 3) {
            out[outOffset + 2] = alphabet[(number >>> 6) & 0x3f];
            out[outOffset + 3] = alphabet[number & 0x3f];
        } else if (length == 2) {
            out[outOffset + 2] = alphabet[(number >>> 6) & 0x3f];
            out[outOffset + 3] = '=';
        } else if (length == 1) {
            out[outOffset + 2] = '=';
            out[outOffset + 3] = '=';
        }
        return out;
    }

    /**
     * Encodes the data, inserting a line break after every 76 characters.
     * 
     * @param data
     *                Array containing binary data to encode.
     * @return Base64-encoded data.
     */

    private static String encodeWithLineBreaks(final byte[] data) {
        if (data == null) {
            return null;
        }

        final int len = data.length;
        // The output size is 4/3 of the input, plus one newline per 76 characters, plus 4 for a
        // final partial group.
        int len43 = (len * 4) / 3;
        final byte[] out = new byte[len43 + (len43 / 76)
                + ((len % 3) > 0 ? 4 : 0)];
        int d = 0;
        int e = 0;
        int len2 = len - 2;
        int lineLength = 0;

        // Bounding d by len - 2 means the loop only takes groups that have all 3 bytes.
        while (d < len2) {
            encodeChunk(data, d, 3, out, e);
            lineLength += 4;
            if (lineLength == 76) {
                // After 19 groups (76 characters) a newline goes right after the group; e++ here
                // together with e += 4 below moves past both.
                out[e + 4] = (byte) '\n';
                e++;
                lineLength = 0;
            }
            d += 3;
            e += 4;
        }

        // 1 or 2 trailing bytes are encoded as one padded group.
        if (d < len) {
            encodeChunk(data, d, (len - d), out, e);
            e += 4;
        }
        try {
            return new String(out, 0, e, encoding);
        } catch (final UnsupportedEncodingException ex) {
        }
        return new String(out, 0, e);

    }

    public static String encodeString(final String string) {
        if (string == null) {
            return null;
        }
        return encodeWithLineBreaks(string.getBytes());
    }
}
