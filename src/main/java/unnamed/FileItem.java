/*
 * Holds one file entry's flags, label, size and timestamp, and provides date text, time ordering
 * and a framed icon paint. Both date methods pass the timestamp to AppSettings, and getDateText
 * uses a localized pattern when one is available.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileItem {
	public boolean selected = false;
	public boolean queued = false;
	public boolean uploaded = false;
	public boolean expanded = false;
	public Image icon;
	public String label;
	/**
	 * -1 marks an unset time; it still formats as a date just before the epoch.
	 */
	public long timestamp = -1;
	public long fileSize = 0;


	public FileItem(String label) {
		this.label = label;
	}


	public final String getFormattedDate() {
		return (AppSettings.formatDate(this.timestamp));
	}


	public final String getDateText() {
		String format = Messages.get("DATE_FORMAT");
		// A null result or the literal "???" falls back to a year-month-day hour:minute pattern.
		if ((format == null) || format.equals("???")) {
			format = "%Y-%m-%d %H:%i";
		}

		return (AppSettings.formatDateWithPattern(this.timestamp, format));
	}



	/**
	 * Returns -1, 0 or 1, and descending flips the sign: for timestamps 5 and 9 the result is -1
	 * ascending and 1 descending; equal times give 0.
	 */
	public final int compareByTime(FileItem secondFile, boolean descending) {
		int result = 0;

		if (!descending) {
			if (this.timestamp < secondFile.timestamp) {
				result = -1;
			} else if (this.timestamp > secondFile.timestamp) {
				result = 1;
			}
		} else {
			if (this.timestamp < secondFile.timestamp) {
				result = 1;
			} else if (this.timestamp > secondFile.timestamp) {
				result = -1;
			}
		}

		return (result);
	}



	public final synchronized void paint(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x555555);

		// The grey frame sits one pixel outside the area on every side, and the white fill and
		// icon go inside it.
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);

		if (icon != null) {
			g.drawImage(this.icon, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
