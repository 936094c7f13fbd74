package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image and drawing helpers.
 * 
 * 
 */
public final class ImageUtils {

  private static final Font defaultFont = Font.getDefaultFont();

  /**
   * Draws a scroll bar pane.
   * 
   * @param g Graphics context
   * @param color Color to draw the pane with
   * @param cur index of the topmost line, starting from zero, 0.
   * @param max Rows that fit on screen at once.
   * @param x x-coordinate
   * @param y y-coordinate
   * @param height Length of the scroll pane when full clipping is occurring
   */
  public static void drawScrollBar(final Graphics g, final int color, final int cur,
      final int max, final int x, final int y, final int height) {
    g.setColor(color);

    g.drawLine(x, y, x, y + height);
    g.fillTriangle(x, y, x - 3, y + 5, x + 3, y + 5);
    g.fillTriangle(x, y + height, x - 3, y + height - 5, x + 3, y + height
        - 5);

    // The two arrowheads take 5 pixels at each end plus a 2-pixel gap, so 14 pixels are left out
    // of the track. Example: height 114, max 10 gives a 10-pixel indicator.
    int indicatorSize = (height - 14) / max;
    // A minimum of 6 keeps the indicator visible when many rows share a short track. max must not
    // be zero here, or the division fails.
    if (indicatorSize < 6) {
      indicatorSize = 6;
    }
    int scrollPos = 0;
    final int scrollWidth = height - 14 - indicatorSize;
    // Once cur reaches max the indicator is pinned to the bottom of the track instead of running
    // past it.
    if (cur < max) {
      scrollPos = (scrollWidth * cur) / max;
    } else {
      scrollPos = scrollWidth;
    }
    // The indicator starts 7 pixels below y, below the top arrowhead and its gap, and is 3 pixels
    // wide, centred on the line at x.
    g.fillRect(x - 1, 7 + y + scrollPos, 3, indicatorSize);
  }

  /**
   * Returns an appropriate application icon for a given rectangle size.
   * 
   * @param size
   *        short edge length of the desired icon
   * @return the most appropriate available icon for the desired rectangle
   */
  public static Image iconForSize(final int size) {
    // Any failure to read or decode the resource is swallowed and null is returned, so callers
    // must handle a missing icon.
    try {
      // Sizes of 46 or more get the big icon, 33 to 45 the BIGM icon, 25 to 32 the medium icon,
      // and 24 or less the small one.
      if (size >= 46) {
        return Image.createImage(Resources.getString("IMG_ICON_BIG"));
      } else if (size > 32) {
        return Image.createImage(Resources.getString("IMG_ICON_BIGM"));
      } else if (size > 24) {
        return Image.createImage(Resources.getString("IMG_ICON_MED"));
      } else {
        return Image.createImage(Resources.getString("IMG_ICON_SMALL"));
      }
    } catch (final Exception e) {
    }
    return null;
  }

  /**
   * Retrieves a map marker from the resources.
   * 
   * @param large true, if a large marker is desired. false, if a smaller
   *        marker is to be retrieved.
   * @return image object of either a large map marker or a small one.
   */
  public static Image markerImage(final boolean large) {
    // A load failure is swallowed here as well, and the method returns null.
    try {
      if (large) {
        return Image.createImage(Resources.getString("IMG_MARKER_LARGE"));
      } else {
        return Image.createImage(Resources.getString("IMG_MARKER_SMALL"));
      }
    } catch (final Exception e) {
    }
    return null;
  }

  /**
   * Creates a new thumbnail frame.
   * 
   * @param width Frame width
   * @param height Frame height
   * @return an image of a thumbnail frame.
   */
  public static Image thumbnail(final int width, final int height) {
    return buildFrame("IMG_THUMB", width, height);
  }

  public static Image uploadedImage(final int width, final int height) {
    return buildFrame("IMG_UPLOADED", width, height);
  }

  /**
   * Builds a frame image of the given size from the border images named by the given
   * resource prefix. Pure red background pixels are made fully transparent.
   * 
   * @return a square image with the given dimensions, with rounded corners.
   */
  private static Image buildFrame(final String name, final int width, final int height) {
    // One int for each pixel, read back row by row once drawing is finished. width * height must
    // match what getRGB writes below.
    final int[] rgb = new int[width * height];
    Image temp = null;
    /* temp holds the canvas the frame is drawn on */
    Image topleft = null;
    Image topright = null;
    Image bottomleft = null;
    Image bottomright = null;

    Image left = null;
    Image right = null;
    Image top = null;
    Image bottom = null;
    // If one load fails, the images after it in this block are never attempted and stay null, even
    // when their resources exist.
    try {
      topleft = Image
          .createImage(Resources.getString(name + "_TOP_LEFT"));
      topright = Image.createImage(
          Resources.getString(name + "_TOP_RIGHT"));
      bottomleft = Image.createImage(
          Resources.getString(name + "_BOTTOM_LEFT"));
      bottomright = Image.createImage(
          Resources.getString(name + "_BOTTOM_RIGHT"));
      left = Image.createImage(Resources.getString(name + "_LEFT"));
      right = Image.createImage(Resources.getString(name + "_RIGHT"));
      top = Image.createImage(Resources.getString(name + "_TOP"));
      bottom = Image.createImage(Resources.getString(name + "_BOTTOM"));
    } catch (final Exception e) {
      /* Images that could not be loaded stay null and are skipped below */
    }
    /*
     * HACK! Alright, we try to make a transparent rounded rectangle. In order
     * to create one, we'll first create a pure red canvas, and then apply
     * transformations to the data to make the red color a transparent one.
     */
    temp = Image.createImage(width, height);
    final Graphics g = temp.getGraphics();
    // Pure red marks every pixel that the frame images do not cover. The loop below turns that red
    // into transparency, so any opaque 0xff0000 pixel in the border images also becomes
    // transparent.
    g.setColor(0xff0000);
    g.fillRect(0, 0, width, height);
    int topleftWidth = 0;
    int topleftHeight = 0;
    if (topleft != null) {
      topleftWidth = topleft.getWidth();
      topleftHeight = topleft.getHeight();
    }
    /* Draw side frames */
    if (left != null && right != null) {
      // The side tiles are redrawn at every y step, and the top-left corner's height is used as
      // the inset at both ends, so corners of a different size may leave gaps or overlap.
      for (int y = topleftHeight; y <= height - topleftHeight; y++) {
        g.drawImage(left, 0, y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(right, width, y, Graphics.RIGHT | Graphics.TOP);
      }
    }

    /* Draw top and bottom */
    if (top != null && bottom != null) {
      // The top-left corner's width sets the horizontal inset at both ends. The bottom strip is
      // anchored at its bottom edge against height.
      for (int x = topleftWidth; x <= width - topleftWidth; x++) {
        System.out.println(x + "/" + (width - topleftWidth));
        g.drawImage(top, x, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(bottom, x, height, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    /* Draw the corners last so we ensure overlap */
    if (topleft != null) {
      // Corners are drawn after the edges so they cover the ends of the edge strips.
      g.drawImage(topleft, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    if (topright != null) {
      g.drawImage(topright, width, 0, Graphics.TOP | Graphics.RIGHT);
    }
    if (bottomleft != null) {
      g.drawImage(bottomleft, 0, height, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (bottomright != null) {
      g.drawImage(bottomright, width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }
    System.out.println(rgb.length + " <> " + (width * height));
    temp.getRGB(rgb, 0, width, 0, 0, width, height);
    /*
     * Remove red pixels by making them fully transparent.
     */
    for (int i = 0; i < rgb.length; i++) {
      // Only the RGB bits are compared, so red pixels of any alpha are matched. Setting them to 0
      // gives a fully transparent pixel once processAlpha is true.
      if ((rgb[i] & 0xffffff) == 0xff0000) {
        rgb[i] = 0;
      }
    }
    // true makes the alpha channel count. Without it the cleared pixels would show as black.
    return Image.createRGBImage(rgb, width, height, true);
  }
}
