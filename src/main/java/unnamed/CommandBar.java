package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the command bar at the bottom of the screen.
 */

public final class CommandBar
 extends BaseScreen {
	
	public Font plainFont;
	public Font boldFont;
	
	public int barColor;
	public int textColor;
	public int lineColor;

	private int lineY;
	private int textY;
	
	public CommandBar() {
		super();
		// The bold font is used for the centre label.
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		barColor = 0xDDDDDD;
		textColor = 0x22EE22;
		lineColor = 0x333333;
		lineY = -1;
		textY = -1;
	}

	public final void setPosition( int position ) {
		// not supported
	}

	/** volatile change of Color-scheme */
	public final void setColors( int bar, int text, int line) {
		barColor = bar;
		textColor = text;
		lineColor = line;
	}

	/**
	 * attach sets width from the canvas before calling this, and this sets it again the same way.
	 */
	public final void sizeChanged( NavigationCanvas host ) {
		// The bar is one bold line high plus 2 pixels, set even when no canvas is given.
		height = boldFont.getHeight() + 2;
		
		if( host != null ) {
			width = host.getWidth();
			// Both positions stay -1 until a non-null canvas is attached, and paint uses them
			// as they are.
			lineY = host.getBaseHeight() - getHeight();
			// Labels are anchored at their bottom edge, 2 pixels above the base height.
			textY = host.getBaseHeight() - 2;
		}
	}
	
	/** draw the bar onto the current interface, depending on the current Menu.
	 * if no Menu is active, only the empty bar is drawn.
	 */

	public final void paint( Graphics graph, int x, int y, int w, int h) {
		
		if( canvas == null || graph == null ) {
			return;
		}
		
		graph.setColor( barColor );
		// The bar is filled across the full width regardless of the x, y, w, h arguments.
		graph.fillRect( 0, lineY, getWidth(), getHeight() );
		graph.setColor( textColor );
		graph.setFont( plainFont );
		graph.setColor( lineColor );
		// The line is drawn after the fill so that it shows along the top edge of the bar.
		graph.drawLine( 0, lineY, getWidth(), lineY );
		graph.setColor( textColor );
		graph.setFont( boldFont );
		
		// Labels come from the canvas's active menu, not from this widget's own menu field.
		final Menu menu = canvas.getActiveMenu();
		
		if( menu == null ) {
			return;	
		}
		
		// draw labels of the existing commands:
		if( menu.getOkCommand() != null ) {
			// Drawn before the font switch below, so only this label is bold.
			graph.drawString( menu.getOkCommand().getLabel(),//
								   getWidth() / 2, textY,// 
								   Graphics.BOTTOM | Graphics.HCENTER );
		}
		
		// Only the centre label is bold; side labels use the plain font, inset 2 pixels from each
		// edge.
		graph.setFont( plainFont );
		
		if( menu.getCurrentCommand() != null ) {
			graph.drawString( menu.getCurrentCommand().getLabel(),//
						   2, textY,// 
					   	 Graphics.BOTTOM | Graphics.LEFT );
		}
		
		if( menu.getCancelCommand() != null ) {
			graph.drawString( menu.getCancelCommand().getLabel(),//
						   getWidth() - 2, textY,// 
						   Graphics.BOTTOM | Graphics.RIGHT );
		}
		
	}
	
}
