/*
 * Draws a scrolling grid of photo thumbnails from a PhotoList and moves a selection index across
 * it with the game keys. recalcSizes, run from sizeChanged, derives the margins, icon and frame
 * sizes and the grid dimensions from the screen size. The ImageLoader started in the constructor
 * loads icons for visible cells, which paintCells enqueues while needLoadIcon is set; onItemLoaded
 * repaints as each finishes. moveSelection updates index, scrolls offset by whole rows, sets
 * needLoadIcon when it scrolls, switches the mark/unmark command and clears list items far from
 * the selection to bound memory.
 */
package unnamed;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Component drawing photos in a grid,
 * handles the selection keys
 *
 */
public final class PhotoGrid extends BaseScreen  {

  /**
   * Static, so recalcSizes on any instance overwrites these icon dimensions for every PhotoGrid.
   */
  public static int X_PIXELS = 48;
  public static int Y_PIXELS = 36;
  
  public int THUMB_X = 50;
  public int THUMB_Y = 38;
  
  /**
   * Number of list positions kept around trimOffset before moveSelection clears items outside that
   * window.
   */
  public static int MAX_PHOTOS = 36;
  private int columns;
  private int rows;
  public int marginx;
  public int marginy;
  /**
   * First visible row; the first visible list position is offset * columns.
   */
  private int offset = 0;
  public int index = 0;
  /**
   * When true, the next paintCells enqueues visible items not yet queued; paintCells and
   * queueVisibleImages both clear it.
   */
  public boolean needLoadIcon = true;
  public ImageLoader imageLoader = null;
  public PhotoList plist = null;
  private int bgcolor = 0;
  private int barColor = 0;
  private Image frameImage;
  private Image uploadedFrame;
  /**
   * Only paintCells increments this; queueVisibleImages does not.
   */
  public int imagesQueued = 0;
  private Image markImage;


  public PhotoGrid(PhotoList plist) {
	  THUMB_X = 52;
	  THUMB_Y = 39;

    this.plist = plist;

    // The loader gets its icon size later, from recalcSizes.
    imageLoader = new ImageLoader(this);
    imageLoader.start();
  }

  public final void onShow(NavigationCanvas launcher) {
  }

  // Called on size changes, the widths of the icons are calculated here
  public final void sizeChanged(NavigationCanvas launcher) {
    // Stored before recalcSizes, which sizes the grid from getWidth and getHeight.
    super.sizeChanged(launcher);
    height = launcher.getContentHeight();
    width = launcher.getWidth();
    
    recalcSizes();
  }
  
  /** Recalculates the margins, thumbnail sizes and grid dimensions from the screen size */
  private void recalcSizes() {
	  int screenWidth = getWidth();
	  int screenHeight = getHeight();
	  int areaWidth = screenWidth;
	  int minMarginRate = 2;
	  
	  // Screens wider than 170 pixels get relatively smaller margins but reserve three margins of
	  // width instead of two.
	  if(screenWidth>170) {
		  marginx = screenWidth /18;
		  marginy = screenHeight /26;
		  minMarginRate = 3;
		  areaWidth = screenWidth - minMarginRate*marginx;
	  } else {
		  marginx = screenWidth /12;
		  marginy = screenHeight /12;
		  areaWidth = screenWidth - minMarginRate*marginx;
	  }

		int halfWidth = (areaWidth/2);
		// thumbnails keep a 4:3 aspect ratio
		int basex = halfWidth / 4 - 1;
		X_PIXELS = basex*4;
		Y_PIXELS = basex*3;
		
		// The frame is one unit larger than the icon, so 4 pixels wider and 3 taller; frames are
		// drawn at x - 2, y - 2 to surround it.
		THUMB_X = (basex + 1)*4;
		THUMB_Y = (basex + 1)*3;
		
		// Derived from the screen size, e.g. a 176x208 screen gives marginx 9, marginy 8,
		// areaWidth 149, halfWidth 74, basex 17, so icons are 68x51 and thumbs 72x54, with 3 rows
		// and 2 columns.
		rows = screenHeight / (Y_PIXELS+marginy);

		// One leading margin, then each column takes its icon width plus a trailing margin.
		columns = (screenWidth - (marginx)) / (X_PIXELS+marginx);
		
		imageLoader.setSize(X_PIXELS,Y_PIXELS);
		frameImage = ImageUtils.thumbnail(THUMB_X,THUMB_Y);
		uploadedFrame = ImageUtils.uploadedImage(THUMB_X,THUMB_Y);
		
		// The flag passed depends on the unit reaching 15, that is icons at least 60x45.
		markImage = ImageUtils.markerImage(basex >= 15);
  }

  /**
   * Unlike paintCells, enqueues every visible item even if its queued flag is already set, and
   * ignores enqueue failures.
   */
  public final void queueVisibleImages()
  {
    // queue the icons of all visible cells for loading
    FileItem item = null;

    for (int i = 0; i < rows; i++)
    {
      for (int j = 0; j < columns; j++)
      {
        // View row i is list row i + offset; with offset 2 and 2 columns, cell (0, 1) is position
        // 5.
        int position = (i + offset) * columns + j;
        if((item = plist.getItem(position)) != null)
        {
          item.queued = true;
          
          try{
            imageLoader.enqueue(item);
          } catch(Exception e) {
          }
        }
      }
    }
    needLoadIcon = false;
  }

  public final void paint(Graphics g, int x, int startY, int width, int height)
  {
	g.setColor(Resources.getColor(Resources.COL_MAIN_BG));
    g.fillRect(x, startY, getWidth(), getHeight());
    
	// The scroll bar appears only when the list holds more items than one screen of cells.
	if(rows*columns < plist.getCount()) {
		paintPageIndicator(g, getWidth()-marginx/2,startY+3);
	}
	g.setColor(bgcolor);
	paintCells(g, startY);
  }
  
  /** Paints vertical indicator of current file list position */
  private void paintPageIndicator(Graphics g, int x, int startY) {
	// Arguments are the selected row and the last row: 6 items in 2 columns give last row (6 - 1)
	// / 2 = 2, while 7 items give 7 / 2 = 3.
	int fileCount = plist.getCount();
	// one row less when the count fills its last row
	if(fileCount % columns == 0)
		ImageUtils.drawScrollBar(g, barColor, index/columns, (plist.getCount()-1)/columns, x, startY, getHeight()-5);
	else
		ImageUtils.drawScrollBar(g, barColor, index/columns, plist.getCount()/columns, x, startY, getHeight()-5);
  }

  private void paintCells(Graphics g, int startY)
  {
    int position = 0;
    FileItem item = null;
	if(plist != null && plist.getCount()>0) {
	    for (int i = 0; i < rows; i++)
	    {
	      for (int j = 0; j < columns; j++)
	      {
	        position = (i + offset) * columns + j;
	        item = null;
	        if(plist != null) {
	        	item = plist.getItem(position);
	        }
	
	        if (item != null)
	        {
	        	// Column j is preceded by j + 1 margins and j icons.
	        	int x = (j + 1) * marginx + j * X_PIXELS;
	        	int y = (i + 1) * marginy + i * Y_PIXELS + startY;
				if (needLoadIcon)
				{
					// The queued flag marks items already handed to the loader, so each is queued
					// at most once per load pass.
					if(!item.queued) {
						item.queued = true;
						try{
						    imageLoader.enqueue(item);
						    imagesQueued++;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
	
				// The highlight rectangle is drawn first, so the frame and icon drawn afterwards
				// paint over its inner part.
				if(position == index) {
					g.setColor(Resources.getColor(Resources.COL_HIGHLIGHT));
					g.drawRect(x - 5, y - 5, X_PIXELS+6+1, Y_PIXELS+5+1);
				}
				
				item.paint(g, x, y, X_PIXELS, Y_PIXELS);
				if(item.expanded) {
					if(item.expanded)
						addCommand(UploaderMIDlet.openCommand);
					else removeCommand(UploaderMIDlet.openCommand);
				}
				Image icon = item.icon;
		        		// Without a frame image, a filled and outlined box stands in for the
		        		// frame.
		        		if(frameImage == null)  {
		        			g.setColor(Resources.getColor(Resources.COL_PHOTO_BG));
		        			g.fillRect(x - 2, y - 1, X_PIXELS+4, Y_PIXELS+4);
		            		g.setColor(0x707070);
		            		g.drawRect(x - 2, y - 1, X_PIXELS+4, Y_PIXELS+4);
		        		}
		        		{
					if(icon != null)
						g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
					else {
						g.setColor(Resources.getColor(Resources.COL_PHOTO_BG));
						g.fillRect(x - 1, y - 1, X_PIXELS+2, Y_PIXELS+2);
					}
		        }
				// Uploaded items use uploadedFrame if present, otherwise the plain frame crossed
				// by a diagonal line.
				if(item.uploaded) {
					if(uploadedFrame == null)
		        	{
						if(frameImage != null) {
							g.drawImage(frameImage, x - 2, y - 2, Graphics.TOP | Graphics.LEFT);
						}
		            	g.setColor(Resources.getColor(Resources.COL_HIGHLIGHT));
						g.drawLine(x, y, x+X_PIXELS, y+Y_PIXELS);
		        	} else
		        		g.drawImage(uploadedFrame, x - 2, y - 2, Graphics.TOP | Graphics.LEFT);
		        } else if(frameImage != null) {
		        	g.drawImage(frameImage, x - 2, y - 2, Graphics.TOP | Graphics.LEFT);
		        }
		        if(item.selected) {
		        	// The marker is centred 2 pixels past the frame's right edge, on its top line.
		        	if(markImage != null)
		        		g.drawImage(markImage, x + THUMB_X, y - 2, Graphics.HCENTER | Graphics.VCENTER);
		        	else {
		        		g.setColor(0xB23000);
		        		g.drawRect(x - 3, y - 3, X_PIXELS+5, Y_PIXELS+5);
		        	}
		        }
	        }
	      }
	    }
	} else {
		// Shown when the list is null or empty.
		g.drawString("No photos saved", g.getClipWidth()/2, g.getClipHeight()/2, Graphics.BASELINE | Graphics.HCENTER);
	}

    needLoadIcon = false;
  }

  public final void onKeyPressed(int key) {
    // moveSelection's FIRE case is reachable through handleAction, not from here.
    switch(canvas.getGameAction(key))
    {
      case Canvas.UP:
      case Canvas.LEFT:
      case Canvas.DOWN:	       
      case Canvas.RIGHT: 
      	moveSelection(key,false);
      	break;
      default:
      	break;
    }
  }
  
  public final int getFirstVisibleIndex() {
	  return offset * columns;
  }
  
  public final int getEndIndex() {
	  // Exclusive end of the visible window; it can exceed the list count on the last page.
	  return offset * columns + rows*columns;
  }

  public final void handleAction(int key) {
	  moveSelection(key, false);
  }

  public final void onKeyRepeated(int key) {
	  // Repeated keys move two steps per event.
	  moveSelection(key, true);
  }

  /** Repaints the grid once the loader has produced a thumbnail. */
  public final void onItemLoaded() {
	  repaint();
  }
  
  private void moveSelection(int key, boolean repetitive) {
	  int oldIndex = index;
      switch(canvas.getGameAction(key))
      {
        case Canvas.LEFT: 
        	index--;
        	if(repetitive) index--;
        	break;
        case Canvas.UP:   
        	index -= columns; 
        	if(repetitive) index -=  columns;
        	break;
        case Canvas.RIGHT:
        	index++;
        	if(repetitive) index++;
        	break;
        case Canvas.DOWN: 
        	index += columns; 
        	if(repetitive) index += columns;
        	break;
        case Canvas.FIRE:
        	plist.toggleSelected(index);
        	break;
      }
      // Clamps to the last item; on an empty list this gives -1, which the next check replaces
      // with the old index.
      if(index >= plist.getCount())
      	index = plist.getCount()-1;
      if(index<0) index = oldIndex;

      // Scrolls when the index leaves the visible rows; with 3 rows, 2 columns and offset 0,
      // moving to index 6 gives 6 >= 6, so offset becomes 1. Repeated moves scroll one extra row
      // when needed.
      if (offset > 0 && (index < (offset) * columns))
      {
        if(repetitive && offset > 1 && index < (offset) * columns)
        	offset--;
        offset--;
        needLoadIcon = true;
      } else if (index >= rows * columns + columns * offset)
      {
      	if(repetitive && index >= rows * columns + columns * (offset+1))
      		offset++;
      	offset++;
        needLoadIcon = true;
	  }
	  // The command offered matches the new item's selection state, so it reads unmark for an
	  // already marked photo.
	  boolean selected = plist.isSelected(index);
	  FileItem item = plist.getItem(index);
	  if(selected) {
		  setCommand(UploaderMIDlet.unmarkCommand);
	  } else
		  setCommand(UploaderMIDlet.markCommand);

	  if(item != null) {
		  setTitle(item.getDateText());
	  }

      // manage photolist also to not use too much memory
      if(plist.getCount()>MAX_PHOTOS) {
    	  // Moving forward past the window widens trimOffset by a row and clears the items before
    	  // it: with 2 columns and trimOffset 0, index 37 gives 37 - 36 > 0, so trimOffset becomes
    	  // 2 and positions 0 to 1 are cleared. Moving back before trimOffset clears items after
    	  // the window and lowers trimOffset by 3, floored at zero.
    	  if(index-MAX_PHOTOS>trimOffset) {
    		  trimOffset += columns;
    		  plist.clearRange(0, trimOffset-1);
    		  System.gc();
    	  } else if(index<trimOffset) {
    		  plist.clearRange(trimOffset+MAX_PHOTOS, plist.getCount()-1);
    		  trimOffset -= 3;
    		  if(trimOffset<0) trimOffset = 0;
    		  System.gc();
      	  }
      }
      
	  repaint();
  }

  /**
   * First list position of the window kept by the trimming in moveSelection.
   */
  private int trimOffset = 0;
}
