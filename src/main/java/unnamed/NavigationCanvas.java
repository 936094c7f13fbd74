/*
 * Hosts a list of BaseScreen widgets on one canvas, with an optional title bar, bottom bar and
 * option overlay. One widget is active at a time, and its menu and listener replace the defaults.
 * Key presses go to the overlay if it is shown. Otherwise a satisfied key guard may consume them,
 * then menu commands are matched, and then the key reaches the active widget. Painting draws the
 * bars first, then the content area shifted down by the title bar's height, then the overlay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class NavigationCanvas extends CommandCanvas {
      public Vector items;
  
      /**
       * Fallbacks used when no widget is active; setActiveWidget(null) turns to defaultWidget
       * first.
       */
      public BaseScreen defaultWidget = null;        
      public CommandListener defaultListener = null; 
      public BaseScreen bottomBar = null;
      public BaseScreen titleBar = null;
      public Menu defaultMenu;         
      public OptionMenu overlay = null;      
  
      /**
       * The widget whose menu, listener and title are current; it is painted last so it appears on
       * top.
       */
      public BaseScreen activeWidget = null; 
  
      public CommandListener currentListener = null;   
      public Menu currentMenu;

      /**
       * While true, getActiveMenu returns the overlay's commands and keyPressed sends every key to
       * the overlay.
       */
      public boolean overlayActive = false;
      /**
       * Height of the title bar, or 0 without one; content drawing and repaintRegion are shifted
       * down by it.
       */
      public int topOffset = 0;
      /**
       * Time when key code -11 was last pressed; keyReleased compares it with the release time.
       */
      public long lastSoftKeyTime = 0;
  
      public Condition keyGuard = null;
  
      public NavigationCanvas(MIDlet parent) {
          super(parent);
          this.items = new Vector(2);
      }
  
      /**
       * Gives the overlay a reference back to this canvas so it can reach the host.
       */
      public final void setOverlay( OptionMenu overlay ) {
          this.overlay = overlay;
          if (this.overlay != null) {
              this.overlay.canvas = this;
          }
      }

      /**
       * Replaces the inherited behaviour without calling the superclass. While a widget is active,
       * the new listener is only stored and becomes current when the widget is cleared.
       */
      public final void setCommandListener( CommandListener listener ) {
          defaultListener = listener;
  
          if (activeWidget == null) {
              currentListener = defaultListener;
          }
      }
  
      /**
       * Besides attaching the bar, recomputes topOffset, so replacing or removing the bar changes
       * where content is drawn.
       */
      public final void setTitleBar( BaseScreen titleBar ) {
          this.titleBar = titleBar;

          if ( this.titleBar != null )
          {
              titleBar.attach( this );
          }
          topOffset = ( this.titleBar != null ) ? this.titleBar.getBarHeight() : 0;
      }
  
      /**
       * Full canvas height, ignoring both bars, unlike getContentHeight.
       */
      public final int getBaseHeight() {
          return super.getHeight();
      }

      public final void setBottomBar( BaseScreen bottomBar ) {
          this.bottomBar = bottomBar;
          if ( this.bottomBar != null )
          {
              this.bottomBar.attach(this);
          }

      }

      /**
       * For example, a 320-pixel canvas with a 20-pixel bottom bar and a 34-pixel title bar leaves
       * 266 pixels.
       */
      public final int getContentHeight() {
          int h = super.getHeight() 
                  - ( this.bottomBar != null ? this.bottomBar.getBarHeight() : 0 );
          if ( this.titleBar != null ) {
                  h = h - topOffset;
          }
          return h;
      }
  
      /**
       * Returns -1 for null and 0 otherwise. Widgets are painted in the order they were added, and
       * a widget added twice sits in the list twice.
       */
      public final int addWidget( BaseScreen widget, boolean setAsActive ) {
            if (widget == null) {
                return -1;
            }
            items.addElement(widget);
            widget.attach(this);
            if ( setAsActive )
            {
                setActiveWidget( widget );
                refresh();
            }
            
            return 0;
        }
  
      /**
       * Only the inherited listener and activeWidget are reset here. currentListener and
       * currentMenu keep their values until setActiveWidget runs again.
       */
      public final void removeWidget(BaseScreen element) {
          items.removeElement(element);
          if ( activeWidget == element )
          {
              super.setCommandListener(defaultListener);
              activeWidget = null;
          }
      }

      /**
       * Shares the canvas monitor with paintContent, so the active widget cannot change in the
       * middle of a paint. A widget without a title keeps the previous canvas title.
       */
      public final synchronized void setActiveWidget(BaseScreen widget) {
            activeWidget = (widget == null) ? defaultWidget : widget;

            if (activeWidget != null)
            {
                if (activeWidget.title != null)
                {
                    setTitle(activeWidget.title);
                }
                currentListener = activeWidget.listener;
                currentMenu = activeWidget.menu;
            } else {
                setTitle( super.getTitle() );
                currentListener = defaultListener;
                currentMenu = defaultMenu;
            }

            if (currentMenu != null) {
                currentMenu.onShow();
            }

            // getTitle now returns the new widget's title, so the title bar shows it. A null title
            // leaves the bar text unchanged.
            if (getTitle() != null && titleBar != null) {
                titleBar.setTitleText( getTitle() );
            }

            repaint();
        }
  
      public final Menu getActiveMenu() {
          if (overlayActive)
          {
              return overlay.getCommands();
          }
          if (activeWidget == null)
          {
              return defaultMenu;
          }

          return currentMenu;
      }
  
      public final CommandListener getCommandListener() {
          return currentListener;
      }
  
      public final String getTitle() {
          if ( activeWidget != null ) {
              return activeWidget.title;
          }
          return super.getTitle();
      }
  
      public final Vector getItems() {
          if ( currentMenu == null ) {
              return null;
          }
          return currentMenu.commands;
      }
  
      /**
       * With an overlay, the menu opens there and captures keys until it is dismissed. Without
       * one, the inherited showCommands is used.
       */
      public final void setMenu(Menu menu) {
          if ( overlay != null )
          {
              overlay.setMenu(menu);
              overlayActive = true;
              refresh();
          } else {
              showCommands(menu);
          }

      }
  
      /**
       * y is given in content coordinates and moved below the title bar.
       */
      public final void repaintRegion(int x, int y, int width, int height) {
          super.repaint( x, y + topOffset, width, height );
      }
  
      /**
       * Fires the menu's main command only when -11 is released within 500 ms of being pressed and
       * the menu has a cancel command. For example, a release 300 ms after the press fires it, and
       * one 700 ms after does not.
       */
      public final void keyReleased(int keyCode) {
          if (keyCode == -11) {
              long delta = System.currentTimeMillis() - lastSoftKeyTime;
              if ((delta <= 500) &&
                      (currentMenu.cancelCommand != null) && (currentListener != null)) {
                  currentListener.commandAction(currentMenu.getMainCommand(), this);
              }
          }
      }
  
      public final void keyRepeated(int key) {
          if ((activeWidget != null) && ! overlayActive) {
              activeWidget.onKeyRepeated(key);
          }
      }
  
      public final void keyPressed(int keyCode) {  
          if ( overlayActive && overlay != null )
          {
              // The overlay consumes every key while shown, so neither the guard, nor the menu,
              // nor the widget sees it.
              overlay.handleKey( keyCode, getGameAction( keyCode ) );
              return;
          }

          boolean complete = false;

          // The guard is consulted only once it is satisfied. A true result from check swallows
          // the key.
          if ((keyGuard != null) && (keyGuard.satisfied)) {
              complete = keyGuard.check();
          }

          if (complete) {
              return;
          }

          if (currentMenu != null) {
              switch (keyCode) {
                  case -6:  {
                      if ( currentMenu.isOptionsShown() )
                      {
                          // When options are shown, -6 reopens the menu through setMenu, and the
                          // key still reaches the active widget afterwards.
                          setMenu(currentMenu);
                          break;
                      }
                      // A dispatched command ends handling. Codes without a matching command fall
                      // through to the active widget.
                      if (currentMenu.currentCommand != null && currentListener != null) {
                          currentListener.commandAction(currentMenu.currentCommand, this);
                          return;
                      }
                      break;
                  }
                  case -11: {
                      lastSoftKeyTime = System.currentTimeMillis();
                      break;
                  }
                  case -7: {
                      if (currentMenu.cancelCommand != null
                              && currentListener != null) {
                          currentListener.commandAction(currentMenu.cancelCommand, this);
                          return;
                      }
                      break;
                  }
                  case -5: {
                      if (currentMenu.okCommand != null
                              && currentListener != null) {
                          currentListener.commandAction(currentMenu.okCommand, this);
                          return;
                      }
                      break;
                  }
              }
          }

            // Every key that no command consumed, including codes not listed above, goes to the
            // active widget.
            if (activeWidget != null) {
                activeWidget.handleAction(keyCode);
            }
        }
  
      public final synchronized void paintContent(Graphics g) {
            BaseScreen element = null;

          // Bars are drawn in full-canvas coordinates, before the clip and translation for the
          // content area are applied.
          if ( bottomBar != null )
          {
              bottomBar.paint(g);
          }
          if ( titleBar != null )
          {
              titleBar.paint(g);
          }

          // From here on (0,0) is the top-left of the content area, and the clip keeps drawing out
          // of both bars.
          g.setClip(0, topOffset, getWidth(), getContentHeight());
          g.translate(0, topOffset);
          g.setColor( 0xffffff );
          g.fillRect(0, 0, getWidth(), getContentHeight() );

            // Non-active widgets whose visible flag is set are drawn in insertion order. The
            // active one is skipped here and drawn last whatever its flag says.
            for (int i=0; i<items.size(); i++) {
                if (((element = (BaseScreen) items.elementAt(i)) != null) &&
                   (element != activeWidget)
                    && (element.visible)) {
                    element.paint(g);
                }
            }

            if ( activeWidget != null)
            {
                activeWidget.paint(g);
            }
          
          if ( overlayActive )
          {          
              //Reset translation to the content area
              g.setClip( 0, 0, getWidth(), getContentHeight() );
              // Translating by the negated current offset plus topOffset sets the origin to (0,
              // topOffset) however widgets left it.
              g.translate( -g.getTranslateX(), -g.getTranslateY() + topOffset );

              if ( overlay != null )
              {
                  overlay.paint( g, 4, 0, 120 );
              }
          }
      }

}
