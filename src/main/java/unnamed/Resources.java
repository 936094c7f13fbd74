/*
 * Holds the UI strings and colours read from /ui.properties. The first getString call, or an
 * explicit load, parses the file into a shared Hashtable and then overrides the built-in colour
 * table with any hex values found. Lookups of missing keys return an empty string. Missing or
 * malformed colour entries keep their defaults.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/* This class serves as simple resource bundle. It loads key-values from the "/ui.properties" resource file.
 * The UI widgets access values using key based approach.
 */

public final class Resources {

    /**
     * Indices into the colours table. They are not in declaration order: COL_BORDER is 7 and
     * COL_PHOTO_BG is 6.
     */
    public static final int
                    COL_MAIN_BG = 0,
                    COL_MAIN_FONT = 1,
                    COL_TITLE_BG = 2,
                    COL_TITLE_FONT = 3,
                    COL_LOGO_FONT = 4,
                    COL_HIGHLIGHT = 5,
                    COL_PHOTO_BG = 6,
                    COL_VIDEO_BG = 8,
                    COL_VIDEO_FONT = 9,
                    COL_BORDER =7;

    /**
     * Built-in defaults, replaced in place by loadColors.
     */
    private static int[] colors = {
                                0x99ccff,
                                0x000000,
                                0x1144dd,
                                0xeeeeee,
                                0x000044,
                                0x000044,
                                0xdddddd,
                                0xffffff,
                                0x00001d,
                                0xff7070
    };

    /* Provides access to loaded colors
     */
    public static int getColor( int index )
    {
        // Takes one of the COL_ indices; any value outside 0 to 9 throws.
        return colors[index];
    }

    /* This method initializes access to resources by loading the whole property file
     * into memory.
     */
    public static boolean load()
    {
        try
        {
            // The leading slash makes the path absolute from the root of the application's
            // resources.
            Class rt = Runtime.getRuntime().getClass();

            //Load the global resource property file
            InputStream is = rt.getResourceAsStream("/ui.properties");

            if ( is == null )
            {
                return false;
            }

            // A new table is created for each successful load, so keys from an earlier load do not
            // carry over. Colours are parsed only after all properties are in.
            properties = new Hashtable();
            loadProperties( is );
            is.close();
            loadColors();
            return true;
        }
        catch( Exception e){
            new StringBuffer().append("Error when initializing resources, reason: " ).append( e.getMessage()).toString();
        }
        return false;
    }

    private static void loadColors() {

        parseColor( "COL_MAIN_BG", COL_MAIN_BG, colors );
        parseColor( "COL_MAIN_FONT", COL_MAIN_FONT, colors );
        parseColor( "COL_TITLE_BG", COL_TITLE_BG, colors );
        parseColor( "COL_TITLE_FONT", COL_TITLE_FONT, colors );
        parseColor( "COL_LOGO_FONT", COL_LOGO_FONT, colors );
        parseColor( "COL_HIGHLIGHT", COL_HIGHLIGHT, colors );
        parseColor( "COL_BORDER", COL_BORDER, colors );
        parseColor( "COL_PHOTO_BG", COL_PHOTO_BG, colors );
        parseColor( "COL_VIDEO_BG", COL_VIDEO_BG, colors );
        parseColor( "COL_VIDEO_FONT", COL_VIDEO_FONT, colors );
    }

    /**
     * A missing key yields "", which parseInt rejects, so the default stays. For example,
     * "COL_BORDER=ff7070" stores 0xff7070 at index 7.
     */
    private static boolean parseColor( String propertyId, int index, int[] colors ) {
        String string = Resources.getString( propertyId );
        try
        {
            int intNum = Integer.parseInt(string, 16);
            if ( index >= 0 && index < colors.length )
            {
                colors[index] = intNum;
            }

            return true;
        } catch ( Exception ex ) {
        }
        return false;
    }

    private static Hashtable properties;
    /**
     * Parses a subset of the Java properties format. Comments start with # or !, and odd trailing
     * backslashes join lines. A key ends at the first unescaped =, :, or whitespace. Escapes are
     * kept as written in both key and value, and a duplicate key keeps its last value.
     */
    private static synchronized void loadProperties( InputStream propertiesStream )
            throws IOException
    {
        final String WHITESPACE = " \t\r\n\f";
        final String SEPARATORS = "=: \t\r\n\f";

        InputStreamReader reader = new InputStreamReader( propertiesStream );
        String line = null;

        while ( (line = readLine( reader )) != null ) {
            if ( line.length() > 0 ) {
                int len = line.length(),
                   keyStart = 0,
                   seperatorIndex;
                for ( ; keyStart < len; keyStart++ ) {
                    if ( WHITESPACE.indexOf( line.charAt( keyStart )) == -1 ) {
                        break;
                    }
                }
                if ( keyStart == len ) {
                    continue;
                }
                char firstChar = line.charAt( keyStart );
                // The comment test runs before continuation handling, so a comment line ending in
                // a backslash does not absorb the next line.
                if ( firstChar == '#' || firstChar == '!' ) {
                    continue;
                }
                // Drops one trailing backslash and appends the next line without its leading
                // whitespace. At end of stream an empty line is used, which removes the backslash
                // and stops the loop.
                while ( hasContinuation( line ) ) {
                    String nextLine = readLine( reader );
                    if ( nextLine == null ) {
                        nextLine = "";
                    }
                    String loppedLine = line.substring( 0, len - 1 );
                    int startIndex = 0;

                    for ( ; startIndex < nextLine.length(); startIndex++ ) {
                        if ( WHITESPACE.indexOf( nextLine.charAt( startIndex ) ) == -1 ) {
                            break;
                        }
                    }
                    nextLine = nextLine.substring( startIndex, nextLine.length() );
                    line = new String( loppedLine + nextLine );
                    len = line.length();
                }
                for ( seperatorIndex = keyStart; seperatorIndex < len; seperatorIndex++ ) {
                    char currentChar = line.charAt( seperatorIndex );
                    // A backslash also skips the character after it, so "a\=b=c" gives key "a\=b".
                    if ( currentChar == '\\' )
                        seperatorIndex++;
                    else if ( SEPARATORS.indexOf( currentChar ) != -1 )
                        break;
                }
                int valueIndex = seperatorIndex;
                for ( ; valueIndex < len; valueIndex++ ) {
                    if ( WHITESPACE.indexOf( line.charAt( valueIndex ) ) == -1 ) {
                        break;
                    }
                }
                // Only one = or : is taken as the separator, with whitespace allowed on both
                // sides. For example, "  title : Photos" gives key "title" and value "Photos".
                if ( valueIndex < len ) {
                    if ( SEPARATORS.indexOf( line.charAt( valueIndex ) ) != -1 ) {
                        valueIndex++;
                    }
                }
                for ( ; valueIndex < len; valueIndex++ ) {
                    if ( WHITESPACE.indexOf( line.charAt( valueIndex ) ) == -1 ) {
                        break;
                    }
                }
                String key = line.substring( keyStart, seperatorIndex );
                // A line holding only a key gets an empty value.
                String value = ( seperatorIndex < len ) ? line.substring( valueIndex, len ) : "";
                    properties.put( key, value );
            }
        }
    }

    public static final String getString(final String id) {
        String message;
        // If the load fails, every later call tries the load again and returns "".
        if ( ( properties == null ) && ( !load() ) ) {
            return "";
        }
        message = (String) properties.get(id);
        if (message == null) {
            message = "";
        }
        return message;
    }

    // Whether the last line read ended with CR, so that an LF right after it ends no line.
    private static boolean afterCR = false;

    /**
     * Stops at CR or LF, and CRLF ends one line; returns null only at end of stream with nothing
     * read.
     */
    private static String readLine(InputStreamReader isr) throws IOException {
        // Empty lines come back as "", which the caller skips; null means the stream has ended.
        StringBuffer line = new StringBuffer("");
        int value;

        while ((value = isr.read()) != -1) {
            // The LF of a CRLF pair is dropped so that the pair ends only one line.
            if (afterCR && (char) value == '\n' && line.length() == 0) {
                afterCR = false;
                continue;
            }
            afterCR = (char) value == '\r';
            if (((char) value == '\r') || ((char) value == '\n')) {
                return line.toString();
            }
            line.append((char)value);
        }
        if (line.length() > 0) {
            return line.toString();
        }
        return null;
    }
    
    /**
     * Counts trailing backslashes, and an odd count means continuation. For example, a line ending
     * in two backslashes ends in an escaped backslash and does not continue.
     */
    private static boolean hasContinuation( String line ) {
        boolean odd = false;
        int i = line.length() - 1;
        while ( ( i >= 0 ) && ( line.charAt(i--) == '\\' ) ) {
            odd = !odd;
        }
        return odd;
    }
}
