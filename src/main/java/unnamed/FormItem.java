package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Object which can be drawn on a ListScreen.
 */
public abstract class FormItem {
    public boolean selected = false;
    public boolean focused = false;
    public ListScreen owner;

    public FormItem() {
        this(null);
    }

    /**
     * The owner may be null, as the no-argument constructor leaves it; update then skips the
     * repaint.
     */
    public FormItem(final ListScreen owner) {
        this.owner = owner;
    }

    public abstract int paint(Graphics g, int x, int y, int width);

    public void update() {
        if (owner != null) {
            owner.repaint();
        }
    }

    /** Opens the item for editing; items that cannot be edited do nothing. */
    public void show() {
    }
}
