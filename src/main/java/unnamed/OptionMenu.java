/*
 * Draws a command menu as a box anchored to the bottom of the canvas content area, one row of
 * lineHeight + 2 px per command, and routes keys to it. setMenu (and setFont, which calls it)
 * fixes the row count and height and resets the selection. handleKey wraps the selection and sends
 * the chosen Command to the canvas's current listener, clearing overlayActive on FIRE and on
 * unhandled keys. handleKey needs a menu and canvas set first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionMenu {
	
	public NavigationCanvas canvas;
	public int menuHeight = 0;
	
	private Menu menu = null;
	
	public Font font = Font.getDefaultFont();
	public int lineHeight = font.getHeight();
	public int borderColor = 0;
	public int scrollOffset = 0;
	public int highlightColor = 0xaaaaaa;
	public int backgroundColor = 0xffffff;
	public int textColor = 0;
	public int maxLines = 0;
	public int selectedIndex = 0;
	public int itemCount = 0;
	
	public Menu commands = null;
	
	public OptionMenu() {
		
	}
	
	
	public void setMenu(Menu menu) {
		this.menu = menu;
		if (this.menu == null) { return; }
		this.itemCount = menu.size();
		// With lineHeight 14 and 3 commands this gives 48 px.
		this.menuHeight = (lineHeight + 2) * menu.size();
		this.selectedIndex = 0;
	}
	
	
	public final void setFont(Font font) {
		if (font == null) { return; }
		this.font = font;
		lineHeight = font.getHeight();
		// Reapplying the menu recomputes the height for the new line height; it also resets the
		// selection to the first row.
		setMenu(this.menu);
	}


	public void drawBox(Graphics g, int left, int top, int w, int h) {
		g.setColor(backgroundColor);
		g.fillRect(left, top, w, h);
		g.setColor(borderColor);
		g.drawRect(left, top, w, h);
	}


	public final void setCommands(String selectText, String cancelText) {
		commands = new Menu();
		commands.okCommand = new javax.microedition.lcdui.Command(selectText,
			javax.microedition.lcdui.Command.OK, 0);
		commands.cancelCommand = new javax.microedition.lcdui.Command(cancelText,
			javax.microedition.lcdui.Command.BACK, 0);
	}


	public Menu getCommands(){
		// Builds a default Select/Cancel pair once; setCommands replaces it with custom labels.
		if(commands == null){
			commands = new Menu();
			commands.okCommand = new javax.microedition.lcdui.Command("Select",
				javax.microedition.lcdui.Command.OK, 0);
			commands.cancelCommand = new javax.microedition.lcdui.Command("Cancel",
				javax.microedition.lcdui.Command.BACK, 0);
		}
		return commands;
	}
	
	
	public void paint(Graphics g, int left, int top, int w) {
		if (canvas == null) { return; }
		// The top argument is not used: the box sits menuHeight above the bottom of the content
		// area, so 48 px of menu on 200 px of content starts at row 152.
		int h = canvas.getContentHeight() - this.menuHeight;
		drawBox(g, left, h, w , menuHeight);
		g.setColor(0x111111);
		if (menu == null) { return; }
		Vector items = menu.commands;
		javax.microedition.lcdui.Command command = null;
		for (int i = 0; i < items.size(); i++) {
			if (i == selectedIndex) {
				g.setColor(highlightColor);
				// The highlight starts 2 px above row i's text at h + 4 + (lineHeight + 2) * i and
				// is lineHeight + 3 tall.
				g.fillRect(left + 2, h + 4 + (lineHeight + 2) * i - 2, w - 4, lineHeight + 3);
			}
			g.setColor(0);
			command = (javax.microedition.lcdui.Command)items.elementAt(i);
			g.drawString(command.getLabel(), left + 4, h + 4 + (lineHeight + 2) * i, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	
	public void handleKey(int keyCode, int gameAction) {
		javax.microedition.lcdui.Command command = null;
		// soft key -6 triggers the highlighted command directly
		if (keyCode == -6) {
			// This path leaves overlayActive unchanged, unlike FIRE.
			command = (javax.microedition.lcdui.Command)menu.commands.elementAt(selectedIndex);
			this.canvas.currentListener.commandAction(command, canvas);
			canvas.refresh();
			return;
		}
		
		switch (gameAction) {
		case Canvas.UP:
			selectedIndex = selectedIndex - 1;
			// Up from the first row wraps to the last; down uses modulo, so with 3 items it goes 2
			// to 0, which needs itemCount above 0.
			if (selectedIndex < 0) {
				selectedIndex = itemCount - 1;
			}
			break;
		case Canvas.DOWN:
			selectedIndex = (selectedIndex + 1) % itemCount;
			break;
		case Canvas.LEFT:
			break;
		case Canvas.RIGHT:
			break;
		case Canvas.FIRE:
			this.canvas.overlayActive = false;
			command = (javax.microedition.lcdui.Command)menu.commands.elementAt(selectedIndex);
			this.canvas.currentListener.commandAction(command, canvas);
			break;
		default:
			// Any other action closes the overlay without running a command; LEFT and RIGHT change
			// nothing but still refresh.
			this.canvas.overlayActive = false;
			break;
		}

		
		canvas.refresh();
	}
}
