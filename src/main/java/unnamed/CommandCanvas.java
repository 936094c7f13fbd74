package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract full-screen canvas with a command menu that is
 * shown as a list.
 */
public abstract class CommandCanvas extends
			Canvas {
	// The midlet this application is bound to
	public MIDlet midlet;
	
	// The title of the command option list
	private String title = "Options";
	
	/**
	 * Never assigned again in this class. At -1, repaintCommandBar covers the canvas from one row
	 * above the top, so a 320 pixel canvas repaints (0, -1, width, 321).
	 */
	private int commandBarY = -1;
	
	// The full list of commands
	private Menu commands;
	
	// The list showing the command options
	private List optionList = null;
	
	// The command listener used to resolve key and menu
	// events to command actions
	private CommandListener commandListener;
	
	// The select and back command symbols
	private Command selectCommand = new Command("Select",
		Command.OK, 0);
	/**
	 * The option list's listener compares commands by identity, so these exact objects must be the
	 * ones placed on the list.
	 */
	private Command backCommand = new Command("Back",
		Command.EXIT, 0);

	// Construct an application display bound to the given midlet
	public CommandCanvas(MIDlet midlet) {
		// The midlet is needed for Display.getDisplay whenever the list or the canvas is made
		// current.
		this.midlet = midlet;
		// The menu is driven from keyPressed and the option List, not from commands added to the
		// Canvas itself.
		this.setFullScreenMode(true);
		commands = new Menu();
	}
	
	// Set the text labels of command symbols
	public final void setLabels(String select, String back, String title) {
		// The old back command is removed first; otherwise the list would show it beside the new
		// one.
		if (optionList != null)
			optionList.removeCommand(backCommand);
		// The listener reads these fields when an event arrives, so it matches the new objects
		// from then on.
		selectCommand = new Command(select, Command.OK, 0);
		backCommand = new Command(back, Command.EXIT, 0);
		// If the list already exists its title and commands change directly. Otherwise the title
		// is kept for when the list is created.
		if (optionList != null) {
			optionList.setTitle(title);
			optionList.setSelectCommand(selectCommand);
			optionList.addCommand(backCommand);
		} else
			this.title = title;
		// The options entry label follows the list title.
		if (commands != null)
			commands.setOptionsLabel(title);
	}

	// Register the callback listener for the command actions
	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	// Fetch the element storage from the commands object
	public Vector getCommands() {
		// This is the menu's own Vector, not a copy. showCommands indexes it with the list
		// selection.
		return commands==null? null : commands.commands;
	}

	// Return the command listener set by setCommandListener
	public CommandListener getCommandListener() {
		return commandListener;
	}

	// Add a command to the canvas command menu
	public void addCommand(Command cmd) {
		// Created lazily again if missing, carrying the current options title.
		if (commands == null) {
			commands = new Menu();
			commands.setOptionsLabel(title);
		}
		commands.addCommand(cmd);
		repaintCommandBar();
	}

	// Make sure application canvas is repainted
	public final void refresh() {
		// Repaints the whole canvas, unlike repaintCommandBar.
		repaint();
	}
	
	private void repaintCommandBar() {
		// Repaints from commandBarY down to the bottom of the canvas.
		repaint(0, commandBarY, getWidth(), getHeight() - commandBarY);
	}
	
	// Remove a command from the canvas command menu, if it exists
	public void removeCommand(Command cmd) {
		if (commands == null)
			return;
		commands.removeCommand(cmd);
		repaintCommandBar();
	}

	// Show the command menu as a list.
	public void showCommands(Menu menu) {
		if (menu == null || menu.commands == null)
			return;
		// The List and its listener are built once and reused on later calls.
		if (optionList == null) {
			// Choosing an entry of an implicit list fires the select command at once.
			optionList = new List(title, List.IMPLICIT);
			optionList.setSelectCommand(selectCommand);
			optionList.addCommand(backCommand);
			optionList.setCommandListener(new CommandListener() {
				public final void commandAction(Command command, Displayable list) {

					// Also accepts List.SELECT_COMMAND in case the platform delivers that command
					// instead of ours.
					if (command == selectCommand
						|| command == List.SELECT_COMMAND) {
						// Identify the command activated and forward
						// it to our command listener
						int idx = optionList.getSelectedIndex();
						CommandListener listener = getCommandListener();
						if (listener != null) {
							Command activated = null;
							// A selection with no matching Command, such as a bad index or a wrong
							// element type, is silently ignored.
							try {
								Vector cmdArray = getCommands();
								if (cmdArray != null) {
									activated = (Command)cmdArray.elementAt(idx);
								}
							} catch (Exception ex) {
							}
							if (activated != null) {
								listener.commandAction(activated, list);
							}
						}
					} else if (command == backCommand) {
						// The user cancelled the command selection box. Let
						// the canvas take back control.
						Display.getDisplay(midlet).setCurrent(CommandCanvas.this);
					}
				}
			});
			// A new list is empty, so it must be filled even if the menu reports itself clean.
			menu.dirty = true;
		}
		// The entries are rebuilt only when the menu has changed, and null commands are left out.
		if (menu.dirty) {
			Enumeration e = menu.commands.elements();
			Command cmd;
			// The list is cleared first, so repeated rebuilds do not add entries twice.
			optionList.deleteAll();
			while (e.hasMoreElements()) {
				cmd = (Command)e.nextElement();
				if (cmd != null)
					optionList.append(cmd.getLabel(), null);
			}
			// Cleared only after the rebuild, so later calls reuse the entries until the menu
			// changes again.
			menu.clearDirty();
		}
		// The list is shown on every call, even when its entries are unchanged.
		Display.getDisplay(midlet).setCurrent(optionList);
	}
	
	// The key handling is here. When any of our command keys are
	// activated, we forward the command to our listener.
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case -5: // OK command key
			// A key press does nothing without both a bound command and a listener.
			if (commands.okCommand != null && commandListener != null)
				commandListener.commandAction(commands.okCommand, this);
			break;
		case -6: // Options menu or current command key
			// When options are shown, this key opens the list instead of firing the current
			// command.
			if (commands.isOptionsShown())
				showCommands(commands);
    		else if (commands.currentCommand != null && commandListener != null)
    			commandListener.commandAction(commands.currentCommand, this);
			break;
		case -7: // Cancel command key
			if (commands.cancelCommand != null && commandListener != null)
				commandListener.commandAction(commands.cancelCommand, this);
			break;
		}
	}
	
	// To be implemented for displaying the content of this canvas
	abstract public void paintContent(Graphics g);
	
	// Override Canvas method, delegating to paintContent.
	public void paint(Graphics g){
		paintContent(g);
	}

	//
	// These are here as to provide access to private fields
	// to the anonymous command listener class above.
	//
	
	public static Command getSelectCommand(CommandCanvas instance) {
		return instance.selectCommand;
	}
	public static List getOptionList(CommandCanvas instance) {
		return instance.optionList;
	}
	public static Command getBackCommand(CommandCanvas instance) {
		return instance.backCommand;
	}
	public static MIDlet getMidlet(CommandCanvas instance) {
		return instance.midlet;
	}

}
