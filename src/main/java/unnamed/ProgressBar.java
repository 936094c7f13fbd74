package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends BaseScreen implements Runnable {

  public String title = "";

  public String subtitle = "";

  public String status = "";

  /** Value of the progress bar. */
  public int value = 0;

  /** Maximum of the progress bar. */
  public int max = 0;

  public int animationPos = 0;

  public int lineHeight = Font.getDefaultFont().getHeight();

  public boolean running = true;

  public volatile boolean indeterminate = false;

  public Thread thread;

  public Object lock = new Object();

  /**
   * Set the maximum of the progress bar. Will automatically request a repaint of the
   * progressbar.
   * 
   * @param max
   *        maximum value smaller than which the progress bar is filled
   */
  public final void setMax(final int max) {
    this.max = max;
    repaint();
  }

  /**
   * Set the value of the progress bar. If animation is active, won't do anything at all.
   * Will automatically request a repaint of the progressbar.
   * 
   * @param value
   */
  public final void setValue(final int value) {
    // While the animation runs, value belongs to the animation, so external updates are dropped.
    // increment does not make this check.
    if (!indeterminate) {
      this.value = value;
      repaint();
    }
  }

  /**
   * Sets the title. Will automatically request repaint.
   * 
   * @param title
   */
  public final void setTitle(final String title) {
    this.title = title;
    repaint();
  }

  /**
   * Sets the subtitle. Will automatically request repaint.
   * 
   * @param subtitle
   */
  public final void setSubtitle(final String subtitle) {
    this.subtitle = subtitle;
    repaint();
  }

  /**
   * Sets the status. Will automatically request repaint.
   * 
   * @param status
   */
  public final void setStatus(final String status) {
    this.status = status;
    repaint();
  }

  /**
   * Increments the progress bar by the given increment. Will automatically request a
   * repaint.
   * 
   * @param increment
   */
  public final void increment(final int increment) {
    this.value += increment;
    repaint();
  }

  /**
   * Paints the progressbar. Naturally the value and maximum must be set for the progress
   * bar to contain meaningful data.
   * 
   * @param g
   *        Graphics to paint the progress bar to
   */
  @Override
  public final void paint(final Graphics g, final int left, final int top,
      final int w, final int h) {
    System.out.println("DRAW 1");
    g.setColor(Resources.getColor(Resources.COL_MAIN_BG));
    g.fillRect(x, y, getBaseWidth(), getBaseHeight());
    g.setColor(Resources.getColor(Resources.COL_HIGHLIGHT));
    g.drawRect(x, y, getBaseWidth(), getBaseHeight());
    g.setColor(Resources.getColor(Resources.COL_MAIN_FONT));
    int startx = x + 5;
    int lineY = y + 5;
    final int barWidth = getBaseWidth() - 10;
    // One text line plus 2 pixels of padding. The same step separates the title, subtitle and bar
    // rows.
    final int barHeight = lineHeight + 2;
    if (title != null) {
      g.drawString(title, startx, lineY, Graphics.LEFT | Graphics.TOP);
    }
    if (subtitle != null) {
      g.drawString(subtitle, startx, lineY + lineHeight
          + 2, Graphics.LEFT | Graphics.TOP);
    }
    // Skip past the title and subtitle rows. Example: lineHeight 14 moves lineY down by 32.
    lineY += 2 * (lineHeight + 2);
    drawBar(g, startx, lineY, barWidth, barHeight, 0xffffff, 0x1111ee, 0);
    g.setColor(Resources.getColor(Resources.COL_MAIN_FONT));
    if (status != null) {
      g.drawString(status, startx, lineY + barHeight
          + 7, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Draws the progress bar.
   * 
   * @param graphics Graphics object to use
   * @param x x-coordinate of the progress bar
   * @param y y-coordinate of the progress bar
   * @param width Width of the progress bar
   * @param height Height of the progress bar; typically one line height.
   * @param background Colour for the whole bar
   * @param bar Colour for the filled part of the bar
   * @param border Border rect colour
   */
  private void drawBar(final Graphics graphics, final int x, final int y,
      final int width, final int height, final int background, final int bar,
      final int border) {
    graphics.setColor(background);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(bar);
    if (indeterminate) {
      final int movingBarWidth = 10;
      // animationPos runs from 0 to 117 in steps of 3 and is divided by 120, so the 10-pixel block
      // sweeps left to right, wraps, and never passes the right edge.
      graphics.fillRect(x + (((width - movingBarWidth) * animationPos) / 120),
          y, movingBarWidth, height);
    } else if (max > 0 && value <= max) {
      graphics.fillRect(x, y, (width * value) / max, height);
    }
    graphics.setColor(border);
    graphics.drawRect(x, y, width, height);
  }

  public final void reserveSpace(final int width) {
  }

  /**
   * Positions the bar along the bottom of the canvas this screen belongs to.
   */
  public final void sizeChanged(final NavigationCanvas screen) {
    System.out.println("INIT PROGRESS 1");
    if (canvas != null) {
      System.out.println("INIT PROGRESS 2");
      // Five rows: title, subtitle, bar, status and spacing.
      height = (lineHeight + 2) * 5;
      width = canvas.getWidth() - 10;
      x = 5;

      // Anchors the panel 5 pixels above the bottom edge of the canvas.
      y = canvas.getContentHeight() - 5
          - getBaseHeight();
      System.out.println("INIT PROGRESS 3");
    }
  }

  /**
   * Use animation on the progress bar.
   */
  public final void start() {
    // The first call creates the animation thread. Later calls wake the same thread through lock
    // instead of starting another.
    if (thread == null) {
      indeterminate = true;
      thread = new Thread(this);
      thread.start();
    } else if (!indeterminate) {
      // The reset happens under lock, so run cannot be between checking indeterminate and calling
      // wait while this runs, and the notify is not lost.
      synchronized (lock) {
        animationPos = 0;
        value = 0;
        indeterminate = true;
        lock.notify();
      }
    }
  }

  /**
   * Issue animation stopping.
   */
  public final synchronized void stopAnimation() {
    this.indeterminate = false;
  }

  /**
   * Runs the animation in a worker thread.
   */
  public final void run() {
    while (running) {
      // run holds lock for the whole animation loop, so a second start call blocks until
      // stopAnimation clears indeterminate.
      synchronized (lock) {
        while (indeterminate) {
          try {
            Thread.sleep(100);
          } catch (final Exception e) {
          }
          // Wraps at 120, the same divisor drawBar uses to place the moving block.
          animationPos = (animationPos + 3) % 120;
          repaint();
        }
        try {
          // Sleeps until start sets indeterminate again. If running becomes false, the thread
          // stays parked here until it is notified.
          lock.wait();
        } catch (final Exception e) {
        }
      }
    }
  }
}
