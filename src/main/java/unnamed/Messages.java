package unnamed;

/**
 * Texts of the user interface, read from the resource file that Resources loads.
 */
public final class Messages {

    /**
     * Returns the text for the key, or "???" when the resource file has none.
     */
    public static String get(String key) {
        String text = Resources.getString(key);
        // This treats an absent key and an empty value the same; a missing key yields an empty
        // string, not null.
        if (text.length() == 0) {
            return "???";
        }
        return text;
    }
}
