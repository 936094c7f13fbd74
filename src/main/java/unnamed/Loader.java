/*
 * Full-screen canvas that start makes current on the MIDlet's display; finish only hands control
 * to the MIDlet's login and leaves the display alone. Paint fills the background and writes two
 * lines around the vertical midpoint.
 */
package unnamed;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen shown while the phone's storage is scanned; finish hands over to the MIDlet.
 */
public final class Loader extends Canvas {
    private final UploaderMIDlet midlet;

    public Loader(UploaderMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public final void start() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void finish() {
        midlet.login();
    }

    protected final void paint(Graphics g) {
        g.setColor(Resources.getColor(Resources.COL_MAIN_BG));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Resources.getColor(Resources.COL_MAIN_FONT));
        // BOTTOM anchors the name above the midpoint and TOP anchors the loading text 2 pixels
        // below it.
        g.drawString(Resources.getString("S_APP_NAME"), getWidth() / 2, getHeight() / 2,
                Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(Messages.get("S_LOADING"), getWidth() / 2, getHeight() / 2 + 2,
                Graphics.TOP | Graphics.HCENTER);
    }
}
