/*
 * Form item that shows a bold label above a framed, wrapped value, drawn as stars for password
 * fields. show() swaps the display to a reusable TextBox; Save copies its text back through
 * setText, and Save or Cancel then restores the screen that was current on the first show. setText
 * keeps text and maskedText the same length.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputField extends FormItem implements CommandListener {
	public Command saveCommand = new Command(Messages.get("C_SAVE"),
			Command.OK, 0);
	public Command cancelCommand = new Command(
			Messages.get("C_CANCEL"), Command.BACK, 0);
	public String label;
	public String text;
	public int constraints = TextField.ANY;
	/**
	 * Passed to the TextBox, which rejects an initial text longer than this.
	 */
	public int maxSize = 255;
	/**
	 * Minimum value area height set by setLineCount; 0 means one font line.
	 */
	public int contentHeight = 0;
	public String maskedText = null;
	public Display display = null;
	public Displayable previousScreen = null;
	public TextBox textBox = null;

	public TextInputField() {
		this.label = null;
		this.text = null;
		this.constraints = TextField.ANY;
	}


	public TextInputField(String label, String value, int maxSize,
			int constraints) {
		this.label = label;
		setText(value);
		this.constraints = constraints;
		this.maxSize = maxSize;
	}



	/**
	 * Returns the value area height, or -1 with no owner or Graphics. ListScreen adds the returned
	 * height to its layout.
	 */
	public final int paint(Graphics g, int x, int y, int width) {
		int contentHeight = 0;

		if ((this.owner == null) || (g == null)) {
			return (-1);
		}

		g.setColor(Resources.getColor(Resources.COL_MAIN_FONT));
		g.setFont(ListScreen.boldFont);

		if (this.label != null) {
			g.drawString(this.label, x, y, Graphics.LEFT | Graphics.TOP);
		}

		g.setFont(ListScreen.plainFont);

		if (this.text != null) {

			// Password fields show maskedText, which setText fills with one '*' per character.
			if (constraints == TextField.PASSWORD) {
				if (this.maskedText != null) {
					contentHeight += TextPainter.getWrappedHeight(g, this.maskedText, x + 2, y + g.getFont().getHeight()
							+ 4, width - 13);
				}
			} else {
				contentHeight += TextPainter.getWrappedHeight(g, this.text, x + 2, y
						+ g.getFont().getHeight() + 4, width - 13);
			}
		}

		if (this.focused) {
			g.setColor(0xff0000);
		}

		if (contentHeight == 0) {
			contentHeight = g.getFont().getHeight();
		}

		if (contentHeight < this.contentHeight) {
			contentHeight = this.contentHeight;
		}

		// The frame starts one plain-font line below y and is 5 px taller than the content.
		g.drawRect(x, y + g.getFont().getHeight(), width - 11,
				contentHeight + 5);

		return (contentHeight);
	}
	public final String getText() {
		if (this.text == null) {
			return ("");
		} else {
			return (this.text);
		}
	}


	public final void setLineCount(int numberOfLines) {
		// With a 12 px plain font, 3 lines give 42 px; a negative count clamps to 0.
		this.contentHeight = (ListScreen.plainFont.getHeight() + 2)
				* numberOfLines;
		if (this.contentHeight < 0) {
			this.contentHeight = 0;
		}
	}


	public final void setText(String text) {
		if (text == null) {
			// Null becomes an empty string, with no stars left.
			this.text = "";
			this.maskedText = "";
		} else {
			this.maskedText = "";
			for (int i=0;i<text.length();i++){
				this.maskedText += '*';
			}

			this.text = text;
		}
	}



	public final void show() {
		if (this.textBox == null) {
			// The TextBox is built once and later only refreshed with the current text, so changes
			// to label, maxSize or constraints after the first show do not reach it.
			this.textBox = new TextBox(this.label, this.text, maxSize,
					constraints);
			this.textBox.addCommand(this.saveCommand);
			this.textBox.addCommand(this.cancelCommand);
			this.textBox.setCommandListener(this);
		}else
			{
			this.textBox.setString(this.text);
		}

		// The display and return screen are captured once, from the owner's MIDlet; if any link is
		// missing, nothing is shown.
		if ((this.display == null) && (this.owner != null) && (this.owner.canvas != null) && (this.owner.canvas.midlet != null)) {
			this.display = Display.getDisplay(this.owner.canvas.midlet);

			if (this.previousScreen == null) {
				this.previousScreen = this.display.getCurrent();
			}
		}

		if (this.display != null) {
			this.display.setCurrent(this.textBox);
		}
	}


	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.saveCommand) {
			// The saved text is read from the TextBox and masked again before the previous screen
			// returns.
			this.owner.dismiss();
			setText(this.textBox.getString());
		} else if ((command == this.cancelCommand)
				&& (this.display.getCurrent() == this.textBox)) {
			this.owner.dismiss();
		} else {
			return;
		}

		this.display.setCurrent(this.previousScreen);


	}
}
