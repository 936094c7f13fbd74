/*
 * Shows a menu's commands as a pop-up list with one level of submenus and drives it from key
 * input. setMenu fills rootGroup from a Menu's commands and resets the selection. handleKey moves
 * selectedIndex, switches between the root list and currentGroup, and either closes the overlay or
 * passes the chosen Command to the canvas listener. paint draws the root list and, while inSubmenu
 * is set, the submenu beside it, placed at highlightY, which only a root-mode paint records, so
 * the submenu lines up with its parent row only after such a paint.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * basic content panel to host and display the current menu
 */
 
public final class ContentPanel
 extends OptionMenu {

	// host for this ContentPanel:
    // hosts all commands for this panel and their submenu as CommandGroup items
	
    public Menu host;
	public CommandGroup rootGroup;
    public boolean inSubmenu;
    /**
     * Top y of the selected root row from the last root-mode paint; while it is still -1, the
     * submenu is anchored at the bottom like the root list.
     */
    private int highlightY;
    /**
     * Root index the submenu was opened from; LEFT puts the selection back here.
     */
    public int parentIndex;
    public CommandGroup currentGroup;
	/**
	 * Left edge of the submenu box, taken from the parent entry's item width when the submenu
	 * opens.
	 */
	public int submenuX;
	
	public ContentPanel() {
		host = null;
        rootGroup = new CommandGroup( this, null );
        inSubmenu = false;
		
        // marks the Y position of this item on the current context
        highlightY = -1;
        parentIndex = -1;
        currentGroup = null;
		submenuX = 0;
	}
	
    public final void drawBox( Graphics g, int x, int y, int w, int h) {
        super.drawBox( g, x, y, w, h );
    }
    
    private void drawGroup( Graphics g, CommandGroup group, int x, int y, int selectedIndex ) {
        if( group == null ) return;
        final int cc = group.size();
        if( cc > 0 ) {
            final int w = group.maxWidth;
            final int h = (cc * lineHeight) + 8;
            // A negative y anchors the box to the bottom of the clip: with 3 commands and
            // lineHeight 14, h is 50, and a clip height of 200 gives y = 200 - 50 + 2 = 152.
            if( y < 0 ) {
                y = g.getClipHeight() - h + 2;
            }
            this.drawBox( g, x, y, w + 10, h );
            
            // draw items
            g.setFont( this.font );
            g.setColor(textColor);
            // Text is inset 2 px down and 3 px right inside the box, and the highlight starts 1 px
            // left of the text and runs 7 px past maxWidth.
            y += 2;
            x += 3;
            int color;
            for( int k = 0; k < cc; ++k ) {
                Command comm = group.getCommand( k );
                if( k == selectedIndex ) {
                    g.setColor( highlightColor );
                    g.fillRect( x - 1, y, w + 7, lineHeight + 1 );
                    // Only the root list records highlightY, so the submenu pass cannot overwrite
                    // the parent row's position.
                    if( !inSubmenu ) {
                        highlightY = y;
                    }
                    // The selected label is drawn in the background colour so it stands out
                    // against the highlight fill.
                    color = backgroundColor;
                }
                else {
                    color = textColor;
                }
                g.setColor(color);
                g.drawString( comm.getLabel(), x, y, Graphics.TOP | Graphics.LEFT );
                y += lineHeight;
            }
        }
    }

	/** paints commands based on their selection-state */
	public final void paint( Graphics g, int x, int y, int w) {
    // Draw this item's Commands
        if( !inSubmenu ) {
            drawGroup(g, rootGroup, x, -1, selectedIndex);
        }
        else {
            // draw rootGroup:
            drawGroup(g, rootGroup, x, -1, -1);
            // draw submenu:
            drawGroup(g, currentGroup, submenuX, highlightY, selectedIndex);
        }
	}
	
	/** returns the menu whose commands are displayed */
	public final Menu getCommands() {
		return super.getCommands();
	}
    
    private void activateSelected() {
        if( !inSubmenu ) {
            // An empty menu has nothing to activate, so it is only closed.
            if( rootGroup.size() == 0 ) {
                canvas.overlayActive = false;
                return;
            }
            // An entry with children opens them with the first child selected; a leaf closes the
            // overlay before its command reaches the listener, so the listener runs with the menu
            // already hidden.
            final CommandGroup activeGroup = (CommandGroup)rootGroup.items.elementAt(selectedIndex);
            if( activeGroup.size() > 0 ) {
                inSubmenu = true;
                parentIndex = selectedIndex;
                currentGroup = activeGroup;
                selectedIndex = 0;
				submenuX = activeGroup.itemWidth;
            }
            else {
                final Command command = activeGroup.command;
				// hide menu because no submenu exists for this item:
            	canvas.overlayActive = false;
                if( command != null ) {
                    canvas.currentListener.commandAction( command, canvas );
                }
                return;
            }
        }
        else {
            // Inside a submenu every activation closes the overlay, since there is no deeper level
            // to open.
            final CommandGroup activeGroup = (CommandGroup)currentGroup.items.elementAt(selectedIndex);
            final Command command = activeGroup.command;
            canvas.overlayActive = false;
            if( command != null ) {
                canvas.currentListener.commandAction( command, canvas );
            }
        }
    }
    
	/** hidden key-handler to support Canvas list control */
	public final void handleKey( int keyCode, 
								          int gameAction ) {
		
        // key code -6 activates the selection
        if( keyCode == -6 ) {
            activateSelected();
        }

		/** if no rootGroup exists, return */
		else if( rootGroup == null ) {
			return;
		} 

		/** parse game action */
		else {
			switch (gameAction) {
				case Canvas.LEFT: {

                    if( inSubmenu ) {
						inSubmenu = false;
						// Going back to the root list restores the highlight to the row the
						// submenu came from.
						selectedIndex = parentIndex;
					}
					break;
				}

				case Canvas.FIRE: {
                    activateSelected();
                    break;
				}

				case Canvas.RIGHT: {
					// only if an active submenu exists for selected item:
                    if (rootGroup.getSubCount(selectedIndex) > 0) {
						submenuX = rootGroup.getItemWidth( selectedIndex );
                        parentIndex = selectedIndex;
                        inSubmenu = true;
                        currentGroup = (CommandGroup)rootGroup.items.elementAt( selectedIndex );
                        selectedIndex = 0;
					}

					break;
				}

				case Canvas.UP: {
                    if( inSubmenu ) {
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            // UP wraps to the last entry: with 4 entries, index 0 becomes -1 and
                            // then 3.
                            selectedIndex = currentGroup.size() - 1;
                        }
                    }
                    else {
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = rootGroup.size() - 1;
                        }
                    }
					break;
				}

				case Canvas.DOWN: {
                    if ( inSubmenu ) {
                        ++selectedIndex;
                        // DOWN wraps from the last entry to the first of the current level.
                        if (selectedIndex >= currentGroup.size()) {
                            selectedIndex = 0;
                        }
                    }
                    else {
                        ++selectedIndex;
                        if (selectedIndex >= rootGroup.size()) {
                            selectedIndex = 0;
                        }
                    }
					break;
				}

				// Any game action not handled above closes the overlay.
				default: {
		            // hide menu on default action
		            canvas.overlayActive = false;
				} // hide menu

			} // switch

		}
        
		// A repaint follows every key except the early return for a missing rootGroup.
		canvas.refresh();

	} // [public] handleKey

    public final void setMenu( Menu newMenu ) {
        System.out.println("MENU: Setting up");
        // A null menu is ignored and the previous contents stay.
        if( newMenu == null ) return;
		
        if( rootGroup == null ) {
            host = newMenu;
            rootGroup = new CommandGroup( this, null );
        }
        else {
            host = newMenu;
            rootGroup = new CommandGroup( this, null );
        }
		
		// The host prepares its commands before its commands vector is enumerated.
		host.prepareCommands();
		
        System.out.println("MENU: Adding commands");
		Enumeration commands = newMenu.commands.elements();
		while( commands.hasMoreElements() ) {
			System.out.println("COMMAND ADDED");
            rootGroup.addCommand( (Command)commands.nextElement() );
		}
        System.out.println("All Commands added");
      
        // Each row is counted with 2 px of spacing: 5 commands at lineHeight 12 give 70.
        menuHeight = (rootGroup.size() * (lineHeight + 2) );
		
        // A newly set menu always starts on the first root entry, outside any submenu.
        selectedIndex = 0;
        parentIndex = -1;
        inSubmenu = false;
    }

} // ContentPanel [class]
