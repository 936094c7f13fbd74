package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Menu encapsulates the use of menus.
 * <p>
 * Automatically handles the bundling of the back and cancel commands together
 * as well as when to display the options menu.
 * <p>
 * WARNING: When doing a 'remove' or 'add' you should only use the methods from
 * this class. Otherwise you will get unpredicted results.
 */
public final class Menu {

    /**
     * currentCommand holds the single screen command, or optionsCommand once more than one is
     * listed; back, cancel and ok sit in their own fields.
     */
    public Command currentCommand;
    public Vector commands;
    private Command optionsCommand = new Command("Options", Command.SCREEN, 0); //$NON-NLS-1$
    public Command cancelCommand;
    private Command backCommand;
    public Command okCommand;
    public boolean dirty = false;

    /**
     * Sets the Options menu label.
     * 
     * @param s
     *            String
     */
    public final void setOptionsLabel(final String s) {
        // A new options object would no longer match currentCommand, so an options menu already
        // shown is pointed at it again.
        final boolean shown = isOptionsShown();
        optionsCommand = new Command(s, Command.SCREEN, 0);
        if (shown) {
            currentCommand = optionsCommand;
        }
    }

    /**
     * Returns the Back or Cancel command, whichever is defined.
     * 
     * @return Command
     */
    public final Command getMainCommand() {
        if (backCommand == null) {
            return cancelCommand;
        }
        return backCommand;
    }

    public final Command getOkCommand() {
        return okCommand;
    }

    public final Command getCurrentCommand() {
        return currentCommand;
    }

    public final Command getCancelCommand() {
        return cancelCommand;
    }

    public final boolean isOptionsShown() {
        if (currentCommand == optionsCommand) {
            return true;
        }
        return false;
    }

    /**
     * Clears the menu.
     */
    public final void clear() {
        if (commands != null) {
            commands.removeAllElements();
        }
        currentCommand = null;
        cancelCommand = null;
        okCommand = null;
        backCommand = null;
        dirty = true;
    }

    /**
     * Adds a new command to the menu.
     * 
     * @param cmd
     *            Command to add
     */
    public final void addCommand(final Command cmd) {
        if (cmd == null) {
            return;
        }
        if (commands == null) {
            commands = new Vector();
        }

        switch (cmd.getCommandType()) {
        // A back command falls through: it becomes backCommand and also competes for the cancel
        // slot.
        case Command.BACK:
            backCommand = cmd;
        case Command.CANCEL:
            if (cancelCommand == null) {
                cancelCommand = cmd;
            } else {
                // only keep the one with the highest priority
                if (cancelCommand == cmd) {
                    break;
                }
                // A lower priority value wins the slot; the loser is listed with factor 200, which
                // places it after entries of priority up to its own plus 200.
                if (cmd.getPriority() < cancelCommand.getPriority()) {
                    insertCommand(cancelCommand, 200);
                    cancelCommand = cmd;
                } else {
                    insertCommand(cmd, 200);
                }
            }
            break;
        case Command.OK:
            if (okCommand == null) {
                okCommand = cmd;
            } else {
                // only keep the one with the highest priority
                if (okCommand == cmd) {
                    break;
                }
                if (cmd.getPriority() < okCommand.getPriority()) {
                    // Extra OK commands go to the front of the list without switching to the
                    // options menu.
                    commands.insertElementAt(okCommand, 0);
                    okCommand = cmd;
                } else {
                    commands.insertElementAt(cmd, 0);
                }
            }
            break;
        case Command.EXIT:
            // An exit command also serves as the cancel command if none is set
            backCommand = cmd;
            if (cancelCommand == null) {
                cancelCommand = cmd;
            }
            // An exit that did not take the cancel slot is listed, with factor 400, only when the
            // list already has entries.
            if (cancelCommand != cmd && commands.size() > 0) {
                insertCommand(cmd, 400);
            }
            break;
        default:
            // A screen command becomes current directly when the list is empty or nothing is
            // current; otherwise the menu switches to options.
            if (commands.size() == 0 || currentCommand == null) {
                commands.addElement(cmd);
                currentCommand = cmd;
            } else {
                insertCommand(cmd, 0);
            }
            break;
        }
        dirty = true;
    }

    /**
     * Inserts a command at the right place in the Vector.
     * 
     * @param cmd
     *            Command
     * @param factor
     *            int
     */
    private void insertCommand(final Command cmd, final int factor) {
        // display the options as we have more than one item
        currentCommand = optionsCommand;

        // insert into the commands vector now
        for (int n = 0; n < commands.size(); n++) {
            Command am;
            if ((am = (Command) commands.elementAt(n)) == null) {
                continue;
            }

            // found it?
            if (cmd == am) {
                return;
            }

            // insert command before this one?
            if ((cmd.getPriority() + factor) < am.getPriority()) {
                // do not add the command if it is already in the commands
                // vector
                if (cmd != am) {
                    // cmd goes before the first entry whose priority exceeds cmd's plus factor;
                    // e.g. priority 1 with factor 200 passes entries up to priority 201.
                    commands.insertElementAt(cmd, n);
                }
                dirty = true;
                return;
            }
        }

        // just add the command to the end then
        commands.addElement(cmd);
        dirty = true;
    }

    /**
     * Removes a command
     * 
     * @param cmd
     *            Command to remove
     */
    public final void removeCommand(final Command cmd) {
        if (cmd == null) {
            return;
        }

        // look for commands set directly
        if (cmd == backCommand) {
            backCommand = null;
        }
        // Only the first matching slot among current, cancel and ok is cleared.
        if (cmd == currentCommand) {
            currentCommand = null;
        } else if (cmd == cancelCommand) {
            cancelCommand = null;
        } else if (cmd == okCommand) {
            okCommand = null;
        }

        // remove the command
        if (commands != null) {
            commands.removeElement(cmd);
        }
        dirty = true;
    }

    /**
     * Sets that this command should be a main command.
     * 
     * @param cmd
     *            Command
     * @return True
     */
    public final boolean setCommand(final Command cmd) {
        if (cmd == null) {
            return false;
        }

        // Fills the slot directly, without adding to the list or comparing priorities; BACK and
        // EXIT also take the cancel slot. Returns false only for null.
        switch (cmd.getCommandType()) {
        case Command.BACK:
        case Command.EXIT:
            backCommand = cmd;
        case Command.CANCEL:
            cancelCommand = cmd;
            break;
        case Command.OK:
            okCommand = cmd;
            break;
        default:
            currentCommand = cmd;
            break;
        }
        return true;
    }

    /**
     * Called when the menu becomes the canvas's current menu: its list is to be built anew.
     */
    public final void onShow() {
        dirty = true;
    }

    /**
     * Makes sure the command list exists before it is enumerated.
     */
    public final void prepareCommands() {
        if (commands == null) {
            commands = new Vector();
        }
    }

    /**
     * Reset the dirty flag on the menu
     */
    public final void clearDirty() {
        dirty = false;
    }

    /**
     * Returns the number of commands.
     * 
     * @return The current number of commands
     */
    public final int size() {
        // -1 means no list was ever created, unlike an empty list's 0.
        if (commands == null) {
            return -1;
        }
        return commands.size();
    }
}
