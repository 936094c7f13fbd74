package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the link elements of an introspection document. The parser of a document holds one
 * LinkParser for each link element, in document order, with that element's attributes.
 */
public final class LinkParser {
    public Vector links = null;
    private final Hashtable attributes = new Hashtable();

    public final String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * Collects the link elements of the document; markup that does not close throws
     * XmlParseException.
     */
    public final void parse(String document) {
        // Every call replaces the list. The attributes of this parser itself are never filled by
        // parse.
        links = new Vector();
        int pos = document.indexOf('<');
        while (pos >= 0) {
            int end = tagEnd(document, pos);
            // The tag text excludes both angle brackets. For <link href="a"/> it is: link
            // href="a"/
            String tag = document.substring(pos + 1, end);
            // The character after "link" must be a space or a slash, so a tag such as "linkage" is
            // skipped.
            if (tag.startsWith("link") && (tag.length() == 4 || " \t\r\n/".indexOf(tag.charAt(4)) >= 0)) {
                LinkParser link = new LinkParser();
                link.readAttributes(tag.substring(4), lineOf(document, pos));
                links.addElement(link);
            }
            // The search resumes after the closing '>', so a '<' inside a quoted value is never
            // taken for a new tag.
            pos = document.indexOf('<', end);
        }
    }

    /** Index of the '>' that closes the tag opened at start, skipping quoted values. */
    private static int tagEnd(String document, int start) {
        char quote = 0;
        for (int i = start + 1; i < document.length(); i++) {
            char c = document.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            } else if (c == '<') {
                // A '<' outside quotes before any '>' ends the search, and this throws just as
                // when the document runs out.
                break;
            }
        }
        throw new XmlParseException(null, lineOf(document, start), "tag is not closed");
    }

    private static int lineOf(String document, int pos) {
        // Lines are counted from 1 by scanning from the start of the document.
        int line = 1;
        for (int i = 0; i < pos; i++) {
            if (document.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /** Reads name="value" pairs; a name without a quoted value throws XmlParseException. */
    private void readAttributes(String text, int line) {
        int i = 0;
        int len = text.length();
        while (true) {
            // The slash is skipped like whitespace, so a self-closing "/" at the end reads as no
            // further attributes.
            while (i < len && " \t\r\n/".indexOf(text.charAt(i)) >= 0) {
                i++;
            }
            if (i >= len) {
                return;
            }
            int eq = text.indexOf('=', i);
            if (eq < 0 || eq + 1 >= len || (text.charAt(eq + 1) != '"' && text.charAt(eq + 1) != '\'')) {
                throw new XmlParseException("link", line, "attribute without a quoted value");
            }
            int close = text.indexOf(text.charAt(eq + 1), eq + 2);
            // Names are trimmed, and a repeated name keeps its last value.
            attributes.put(text.substring(i, eq).trim(), text.substring(eq + 2, close));
            i = close + 1;
        }
    }
}
