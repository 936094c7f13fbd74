package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * static routine for basic text flow across multiple lines
 */

public final class TextPainter {
	/** draws the word wrapped text and returns the height in pixels which the text block needs */
	public static int getWrappedHeight( Graphics g,
							     			 String text, 
							     			 int x, 
							     			 int y, 
							    		    int maxWidth) {
		final int lineCount = drawWrappedText( g, text, x, y, maxWidth );
		// Each line advances y by the font height plus a 2 pixel gap, so 3 lines with a 14 pixel
		// font give 3 * 16 = 48. A null text yields -1 lines, so the result is then negative.
		return lineCount * (2 + g.getFont().getHeight() );
		
	} // [public] getWrappedHeight
	
	/** draws the given text into the specified Graphics at specified position,
	* moving y down after each line
	* @returns the line count needed by drawn text, -1 if Graphics or text is null
	*/
	private static int drawWrappedText( Graphics g, 
								     			String text, 
								     			int x, 
								     			int y, 
								    		   int w) {
		if( g == null || text == null ) {
			return -1;
		}
		
		final Font f = g.getFont();
		final int lineHeight = f.getHeight();
		
		int end = 0;
		int start = 0;
		int linesDrawn = 0;
		
		for( int i = 0; i < text.length(); ++i ) {
			final char chr = text.charAt(i);
			
			// enter detected:
			if( " ,.-;:\n".indexOf( chr ) >= 0 ) {
				
				if( chr == '\n' ) {
					// force line-break before proceeding
					g.drawString( text.substring( start, i ).trim(), x, y, Graphics.TOP | Graphics.LEFT );
					// The next line starts at the newline itself; the trim on drawing removes it
					// from the following line.
					start = i;
					end = i;
					y += lineHeight + 2;
					++linesDrawn;	
				} // if: forced break
				
			} // if: enter
			
			// test line-width :
			if(f.substringWidth(text,start, i-start)>=w) {
				
				// failed, check if another opportunity is there:
				if( start == end ) {
					// No break point since the line start, so the word is cut at the current
					// character.
					g.drawString( text.substring( start, i ).trim(), x, y, Graphics.TOP | Graphics.LEFT );
					y += lineHeight + 2;
					start = i;
					end = i;
				} else {
					// Breaks at the last separator seen, which then begins the next line.
					g.drawString( text.substring( start, end ).trim(), x, y, Graphics.TOP | Graphics.LEFT );
					y += lineHeight + 2;
					start = end;
				}
				++linesDrawn;
				
			} // if: linewidth
			
			// is char a token-helper?
			if( " ,.-;:\n".indexOf( chr ) >= 0 ) {
				end = i;
			}
		}
		
		if( start < text.length() ) {
			// A tail too wide for the line breaks at its last separator, or else before its last
			// character, and the rest is wrapped onto the next lines.
			if( f.substringWidth( text, start, text.length() - start ) >= w && text.length() - start > 1 ) {
				final int cut = ( end > start ) ? end : text.length() - 1;
				g.drawString( text.substring( start, cut ).trim(), x, y, Graphics.TOP | Graphics.LEFT );
				return linesDrawn + 1 + drawWrappedText( g, text.substring( cut ), x, y + lineHeight + 2, w );
			}
			g.drawString( text.substring( start, text.length() ).trim(), x, y, Graphics.TOP | Graphics.LEFT );
			return linesDrawn + 1;
		}
		
		return linesDrawn;
		
	} // drawWrappedText
}
