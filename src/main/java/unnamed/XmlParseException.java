package unnamed;

// Thrown when XML input cannot be parsed; the message names the tag, the line
// and what went wrong.
public final class XmlParseException extends RuntimeException {
	/**
	 * A null context reports the whole definition rather than a named tag.
	 */
	public XmlParseException(final String context, final int row, final String message) {
		super("XML Parse Exception during parsing of "
				+ (context == null ? "the XML definition" : "a " + context + "-tag") + " at line " + row + ": " + message);
	}
}
