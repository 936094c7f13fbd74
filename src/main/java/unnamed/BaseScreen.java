package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Widget hosted by a NavigationCanvas: a rectangle with its own title, command menu and command
 * listener. A widget starts hidden; the canvas paints inactive widgets only while visible.
 */
public abstract class BaseScreen {
    /**
     * The canvas is set before sizeChanged runs, so an override can read it through this field as
     * well as through its argument.
     */
    public NavigationCanvas canvas = null;
    public String title = null;
    public CommandListener listener = null;
    public Menu menu = new Menu();
    public boolean visible = false;
    public boolean dismissable = true;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    /**
     * Binds the widget to its canvas, makes it as wide as the canvas and lets it lay itself out.
     */
    public final void attach(NavigationCanvas canvas) {
        this.canvas = canvas;
        if (canvas != null) {
            width = canvas.getWidth();
        }
        // This also runs when canvas is null, so every override of sizeChanged must accept a null
        // argument.
        sizeChanged(canvas);
    }

    /**
     * Lays the widget out on its canvas; the base keeps the size that attach gave.
     */
    public void sizeChanged(NavigationCanvas canvas) {
    }

    public final void paint(Graphics g) {
        paint(g, x, y, width, height);
    }

    public abstract void paint(Graphics g, int x, int y, int width, int height);

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * All six size accessors report the widget's own width and height. None of them asks the
     * canvas.
     */
    public final int getBarHeight() {
        return height;
    }

    public final int getBaseWidth() {
        return width;
    }

    public final int getBaseHeight() {
        return height;
    }

    public final int getViewWidth() {
        return width;
    }

    public final int getViewHeight() {
        return height;
    }

    /**
     * Does nothing before attach with a non-null canvas, so changes made earlier show only on a
     * later repaint.
     */
    public final void repaint() {
        if (canvas != null) {
            canvas.refresh();
        }
    }

    public final void addCommand(Command command) {
        menu.addCommand(command);
        repaint();
    }

    public final void removeCommand(Command command) {
        menu.removeCommand(command);
        repaint();
    }

    public final void setCommand(Command command) {
        menu.setCommand(command);
        repaint();
    }

    /**
     * Drops every command; the Menu object stays the same, since the canvas holds it.
     */
    public final void reset() {
        menu.clear();
        repaint();
    }

    public final void setListener(CommandListener listener) {
        // Goes through setCommandListener so that a subclass override of it also applies here.
        setCommandListener(listener);
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public void setTitleText(String title) {
    }

    public final void show() {
        visible = true;
        repaint();
    }

    /**
     * Hides the widget, unless it may not be dismissed.
     */
    public final void dismiss() {
        if (dismissable) {
            visible = false;
            repaint();
        }
    }

    /**
     * Unlike dismiss, this hides the widget even when it is not dismissable, and it does not
     * repaint.
     */
    public void release() {
        visible = false;
    }

    public void handleAction(int keyCode) {
    }

    public void onKeyRepeated(int keyCode) {
    }
}
