/*
 * A list row that draws an optional bold title with a wrapped description under it, plus a
 * rectangle in the owner's highlight colour when the row is both highlighted and focused. toString
 * falls back from description to title.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListItem extends FormItem {
	public String title = null;
	public String description = null;
	public boolean highlighted = false;
	public Font font = null;

	public ListItem() {
		this.font = Font.getDefaultFont();
		this.title = null;
		this.description = null;
	}

	public ListItem(String title, String description) {
		this();
		this.title = title;
		this.description = description;
	}

	public final void init() {
	}

	/**
	 * Returns -1 without drawing when no owner is attached. Otherwise the returned height covers
	 * only the description, not the title line above it.
	 */
	public final int paint(Graphics gfx, int x, int y, int w) {
		int height = 0;
		int ypos = y;
		int fh = 0;
		if (owner == null)
			return -1;
		gfx.setColor(Resources.getColor(Resources.COL_MAIN_FONT));
		gfx.setFont(ListScreen.boldFont);
		if (title != null) {
			gfx.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
			fh = gfx.getFont().getHeight();
		}
		gfx.setFont(font);
		ypos += fh;
		if (description != null)
			height += TextPainter.getWrappedHeight(gfx, description, x + 2, ypos + 4, w - 12);
		if (highlighted && focused) {
			gfx.setColor(owner.highlightColor);
			gfx.drawRect(x, ypos + 2, w - 11, height + 5);
		}
		return height;
	}

	public final String toString() {
		if (description != null) {
			return description;
		} else if (title != null) {
			return title;
		} else
			return null;
	}

}
