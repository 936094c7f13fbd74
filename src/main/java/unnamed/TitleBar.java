/*
 * Draws the title bar: a filled background, a logo and text image (or the app name when there is
 * no logo), an underline, and the canvas's current title along the bottom edge. The title is read
 * from the canvas at paint time.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar extends BaseScreen {

    public Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public Image logoImage = null;
    public Image textImage = null;
    public int padding = 0;

    public TitleBar( String title ) {
        super();

        // Two text rows with 2 pixels of margin each; a 16-pixel font gives a 36-pixel bar.
        height = (titleFont.getHeight() + 2) * 2;

        logoImage = ImageUtils.iconForSize( getBarHeight() );

        try {
            // The image path is read from the IMG_TEXT property. If that image fails to load, it
            // stays null and is not drawn.
            textImage = Image.createImage( Resources.getString("IMG_TEXT") );
        } catch (Exception ex) {
        }
        padding = 5;
    }

    public void handleAction( int keyCode ) {
    }

    public void paint( Graphics g, int x, int y, int w, int h ) {
        g.setColor( Resources.getColor( Resources.COL_TITLE_BG ) );
        g.fillRect(0, 0, getWidth(), getBarHeight() );

        g.setFont(bodyFont);
        if ( logoImage != null ) {
            g.drawImage( logoImage, padding, 1, Graphics.TOP | Graphics.LEFT );
        }
        g.setColor( Resources.getColor( Resources.COL_LOGO_FONT ) );
        if ( logoImage != null ) {
            if ( textImage != null ) {
                int xPos = logoImage.getWidth() + 2 * padding;
                g.drawImage( textImage, xPos, 2, Graphics.TOP | Graphics.LEFT );
            }
        } else {
            // Without a logo, the app name is centred on the top row instead of the text image.
            g.drawString(Resources.getString("S_APP_NAME"), getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor( Resources.getColor( Resources.COL_HIGHLIGHT ) );
        // Only w is used from the given bounds, to set the length of the underline.
        g.drawLine(0, getBarHeight(), w, getBarHeight());

        g.setColor( Resources.getColor( Resources.COL_TITLE_FONT ) );
        g.setFont(bodyFont);
        String title = null;
         if ( canvas != null )
        {
            title = canvas.getTitle();
            if ( title != null )
            {
                // The title is centred when there is no logo, and otherwise starts right of the
                // logo with the same gap as the text image.
                if ( logoImage == null ) {
                    g.drawString( canvas.getTitle(), getWidth() / 2, getBarHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER );
                } else {
                    g.drawString( canvas.getTitle(), logoImage.getWidth() + 2 * padding, getBarHeight() - 2, Graphics.BOTTOM | Graphics.LEFT );
                }
            }
        }

    }

    /**
     * Empty because paint pulls the title from the canvas every time.
     */
    public void setTitleText(String title) {
    }

    public void sizeChanged( NavigationCanvas host) {
    }

}
