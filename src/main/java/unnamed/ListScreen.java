/*
 * Shows a vertical list of FormItems with one selected item, scrolled by up and down keys. paint
 * lays items out from a scroll offset and records where the selected item and the content end lie.
 * handleAction then uses those recorded positions, so key handling depends on a prior paint and on
 * sizeChanged having set the item step. FIRE and the Edit command both open the selected item with
 * show(); other commands go to an outside listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListScreen extends BaseScreen implements CommandListener {
	public static int DEFAULT_MODE = 1;
	public Vector items = new Vector(2);
	/**
	 * Vertical scroll in pixels; contentY is screen-relative during paint, and
	 * selectedTop/selectedBottom hold the selected item's screen rows from the last paint.
	 */
	private int scrollY = 0;
	private int itemHeight = 0;
	private int indent = 0;
	private int contentY = 0;
	private int selectedTop = 0;
	private int selectedBottom = 0;
	/**
	 * Total content height in unscrolled pixels, as measured by the last paint.
	 */
	private int contentEnd = 0;
	private int selectedIndex = 0;
	/**
	 * The scroll bar is drawn only when this equals DEFAULT_MODE (1), and it starts at 0.
	 */
	public int scrollMode = 0;
	public int scrollbarColor = 0;
	public int highlightColor = 0xff0000;
	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Command editCommand = new Command("Edit", Command.OK, 0);
	public CommandListener listener = null;


	public ListScreen(String title) {

		this.setTitle(title);
		this.addCommand(editCommand);
		// The screen registers itself with the superclass so it can catch Edit; setCommandListener
		// below only stores listeners for forwarding.
		super.setCommandListener(this);
	}


	public final void setCommandListener(CommandListener listener) {
		// Passing this screen is ignored, which keeps commandAction from forwarding to itself.
		if (listener != this) {
			this.listener = listener;
		}
	}




	/**
	 * True offers the Edit command and false removes it.
	 */
	public final void setEditable(boolean isEditable) {
		if (!isEditable) {
			this.removeCommand(editCommand);
		} else {
			this.addCommand(editCommand);
		}
	}



	public final void paint(Graphics g, int x, int y, int width, int height) {
		int pos = 0;
		FormItem item = null;

		// Layout starts 4 px below the top, shifted up by the scroll.
		this.contentY = 4 - this.scrollY;
		g.setColor(Resources.getColor(Resources.COL_MAIN_BG));
		g.fillRect(0, 0, width, height);
		boolean hasFocus = false;

		for (pos = 0; pos < this.items.size(); ++pos) {
			if ((item = (FormItem) this.items.elementAt(pos)) == null) {
				continue;
			}

			hasFocus = false;

			if (pos == this.selectedIndex) {
				hasFocus = true;
				this.selectedTop = this.contentY;
			}

			item.focused = hasFocus;
			// Items draw at x = indent, which sizeChanged sets to 5 px.
			contentY += item.paint(g, this.indent, this.contentY, width - 2);

			if (pos == this.selectedIndex) {
				this.selectedBottom = this.contentY;
			}

			// The gap of itemHeight + 4 goes only between items, not after the last one.
			if (pos + 1 < this.items.size()) {
				this.contentY += this.itemHeight + 4;
			}
		}

		// Adding scrollY back turns the screen row into content height: with scrollY 30 and a
		// final contentY of 100, contentEnd is 132.
		this.contentEnd = this.contentY + this.scrollY + 2;

		if (((this.contentEnd + 6) > this.getViewHeight()) &&
				(this.scrollMode == ListScreen.DEFAULT_MODE)) {
			ImageUtils.drawScrollBar(g, this.scrollbarColor, this.scrollY,
					this.contentEnd - this.getViewHeight(), this
							.getViewWidth() - 4, 1, this.getViewHeight() - 2);
		}
	}


	public final void addItem(String text) {
		this.addTextItem(null, text);
	}


	public final void addTextItem(String title, String text) {
		if (text != null) {
			this.appendItem(new ListItem(title, text));
		}
	}


	public final void addItem(FormItem item) {
		this.appendItem(item);
	}


	private void appendItem(FormItem item) {
		// Null items are dropped; accepted items get this screen as owner so they can reach its
		// canvas.
		if (item == null) {
			return;
		}

		item.owner = this;
		items.addElement(item);
	}


	private FormItem getItem(int pos) {
		return ((FormItem) this.items.elementAt(pos));
	}


	public final void sizeChanged(NavigationCanvas canvas) {
		
		// With a null canvas nothing changes, so indent and itemHeight stay 0.
		if (canvas != null) {
			super.width = (canvas.getWidth());
			super.height = (canvas.getContentHeight());
			this.indent = 5;
			// Scrolling steps are derived from the bold font height, so sizeChanged must run before
			// keys are handled.
			this.itemHeight = boldFont.getHeight();
		}
	}


	public final void handleAction(int keyCode) {
		FormItem item = null;

		switch (super.canvas.getGameAction(keyCode)) {
			case Canvas.FIRE:

				if ((this.selectedIndex >= 0) &&
						(this.selectedIndex < this.items.size())) {
					item = (FormItem) this.items.elementAt(this.selectedIndex);

					if (item != null) {
						item.show();
					}
				}

				return;

			case Canvas.UP:

				// Each step up scrolls by itemHeight - 2 and moves the selection back once the
				// view top passes above the selected item's top; both values are clamped at 0.
				if (this.contentEnd > this.scrollY) {
					this.scrollY -= this.itemHeight - 2;
				}

				if (this.scrollY < this.selectedTop) {
					--this.selectedIndex;
				}

				if (this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}

				if (this.scrollY <= 0) {
					this.scrollY = 0;
				}

				this.repaint();

				break;

			case Canvas.DOWN:

				if (this.contentEnd > this.getViewHeight()) {
					boolean increaseIndex = false;

					// This simplifies to scrollY > selectedBottom.
					if ((this.scrollY + this.getViewHeight()) > (this.selectedBottom + this.getViewHeight())) {
						increaseIndex = true;
					}

					// When the view already reaches past the content end and the selected item is
					// visible, the selection advances; otherwise the view scrolls by itemHeight +
					// 2.
					if (((this.scrollY + this.getViewHeight() - this.itemHeight) >= (this.contentEnd +
							4)) &&
							(this.selectedBottom <=
							(this.scrollY + this.getViewHeight()))) {
						increaseIndex = true;
					} else {
						this.scrollY += this.itemHeight + 2;
					}

					if (increaseIndex) {
						++this.selectedIndex;
					}
				} else {
					// Content that fits on screen never scrolls, so only the selection moves.
					++this.selectedIndex;
				}

				// The index is clamped to the last item.
				if (this.selectedIndex >= this.items.size()) {
					// An empty list leaves the index at -1 here.
					this.selectedIndex = (this.items.size() - 1);
				}

				this.repaint();

				break;

			default:
				return;
		}
	}


	public final String toString() {
		ListItem item = null;

		// This cast assumes every item is a ListItem; any other FormItem throws
		// ClassCastException. A list without items has no text.
		if (this.items.isEmpty()) {
			return ("");
		}
		item = (ListItem) this.getItem(this.selectedIndex);

		if (item == null) {
			return ("");
		} else if (item.description != null) {
			return (item.description);
		}

		return ("");
	}


	public final void commandAction(Command command, Displayable target) {
		FormItem item = null;

		// Edit opens the selected item the same way FIRE does; every other command is forwarded.
		if (command == this.editCommand) {
			if ((this.selectedIndex >= 0) &&
					(this.selectedIndex < this.items.size())) {
				item = (FormItem) this.items.elementAt(this.selectedIndex);

				if (item != null) {
					item.show();
				}
			}
		} else if (this.listener != null) {
			this.listener.commandAction(command, target);
		}
	}
}
