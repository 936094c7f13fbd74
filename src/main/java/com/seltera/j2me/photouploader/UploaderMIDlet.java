/*
 * Runs a phone photo uploader. On start it finds the device's photo folders through the file
 * connection API and lists their pictures in a thumbnail grid inside a navigation canvas. From the
 * grid the user marks pictures, deletes them, edits account settings and sends the marked set with
 * a title and message. Every screen reports user actions back to commandAction, which dispatches
 * on the identity of shared static Command objects. The upload thread reports back through
 * updateProgress, updateFileProgress, markUploaded and finishUpload, which drive the progress
 * widget and then rebuild the grid's menu; ensureUploader must run before enqueueTask or
 * startUpload can use that thread.
 */
package com.seltera.j2me.photouploader;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppSettings;
import unnamed.ContentPanel;
import unnamed.FileItem;
import unnamed.HttpClient;
import unnamed.CommandBar;
import unnamed.ListItem;
import unnamed.ListScreen;
import unnamed.LogScreen;
import unnamed.Loader;
import unnamed.Messages;
import unnamed.NavigationCanvas;
import unnamed.PhotoGrid;
import unnamed.PhotoList;
import unnamed.ProgressBar;
import unnamed.Resources;
import unnamed.TextInputField;
import unnamed.TitleBar;
import unnamed.UploadThread;

/**
 * This class is the listener for every screen it builds, so one Command object placed on several
 * screens runs the same branch wherever it is pressed; for example, backCommand always leads back
 * to the grid.
 */
public class UploaderMIDlet extends MIDlet implements CommandListener {

    public PhotoGrid fileBrowser;
    public ProgressBar progressScreen;
    public TextInputField titleField = null;
    public TextInputField messageField = null;
    /**
     * Created lazily by ensureUploader from this MIDlet and the shared session, then kept for the
     * life of the MIDlet.
     */
    public UploadThread uploader;
    public HttpClient session;
    /**
     * Holds every photo found by the scan together with its mark and uploaded state; the grid's
     * index is passed straight into it when marking.
     */
    public PhotoList selection = null;

    private Alert alert = null;
    private Form detailsForm = null;
    public ContentPanel contentPanel;
    public NavigationCanvas navigator;
    public TitleBar titleBar;
    public CommandBar commandBar;
    /**
     * Put on the shared alert only when showAlert receives details text; pressing it opens
     * detailsForm.
     */
    public static Command detailsCommand = new Command(Messages.get("C_DETAILS"), Command.OK, 0);
    /**
     * Replaces back on the alert when a caller gives an explicit next screen; commandAction has no
     * branch for it because the alert's listener is cleared in that case.
     */
    public static Command continueCommand = new Command(Messages.get("C_CONTINUE"), Command.OK, 0);
    static public Command logCommand = new Command(Messages.get("C_LOG"), Command.ITEM, 15);
    static public Command memoryCommand = new Command("Memory", Command.ITEM, 0);
    static {
        new Command(Messages.get("C_CLEAR"), Command.CANCEL, 0);
    }
    static public Command openCommand = new Command(Messages.get("C_OPEN"), Command.ITEM, 0);
    static {
        new Command(Messages.get("C_CONTINUE"), Command.ITEM, 0);
    }
    static public Command sendCommand = new Command(Messages.get("C_SEND"), Command.ITEM, 1);
    static {
        new Command(Messages.get("C_HELP"), Command.ITEM, 2);
    }
    static public Command deleteCommand = new Command(Messages.get("C_DELETE"), Command.ITEM, 3);
    static public Command settingsCommand = new Command(Messages.get("C_SETTINGS"), Command.ITEM, 4);
    static public Command browseCommand = new Command(Messages.get("S_BROWSE"), Command.ITEM, 5);
    static {
        new Command(Messages.get("C_REFRESH"), Command.ITEM, 7);
    }
    static public Command markAllCommand = new Command(Messages.get("C_MARK_ALL"), Command.ITEM, 8);
    static public Command unmarkAllCommand = new Command(Messages.get("C_UNMARK_ALL"), Command.ITEM, 9);
    /**
     * markCommand and unmarkCommand share type and priority, and they are swapped on the grid so
     * the OK key matches the mark state of the current photo.
     */
    static public Command markCommand = new Command(Messages.get("C_MARK"), Command.OK, 0);
    static public Command unmarkCommand = new Command(Messages.get("C_UNMARK"), Command.OK, 0);
    static public Command saveCommand = new Command(Messages.get("C_SAVE"), Command.ITEM, 0);
    static public Command acceptCommand = new Command(Messages.get("C_ACCEPT"), Command.OK, 0);
    static public Command helpCommand = new Command(Messages.get("C_HELP"), Command.ITEM, 2);
    static public Command aboutCommand = new Command(Messages.get("C_ABOUT"), Command.ITEM, 10);
    static public Command nextCommand = new Command(Messages.get("C_CONTINUE"), Command.ITEM, 0);
    static {
        new Command(Messages.get("C_CONTINUE"), Command.ITEM, 0);
    }
    public static Command backCommand = new Command(Messages.get("C_BACK"), Command.BACK, 0);
    static public Command exitCommand = new Command(Messages.get("C_EXIT"), Command.EXIT, 1);
    /**
     * Placed only on the delete confirmation, so its branch in commandAction deletes all marked
     * photos.
     */
    static public Command yesCommand = new Command(Messages.get("C_ACCEPT"), Command.ITEM, 0);
    static public Command cancelCommand = new Command(Messages.get("C_CANCEL"), Command.CANCEL, 0);
    static {
        new Command(Messages.get("C_CANCEL"), Command.CANCEL, 0);
    }
    public ListScreen settingsDialog;
    public TextInputField accountField;
    public TextInputField passwordField;
    public ListScreen blogDialog;
    public ListScreen helpDialog;
    public ListScreen aboutDialog;
    /**
     * Read and cleared only after a delete: when it is true, an access error alert is shown
     * instead of returning to the grid.
     */
    public boolean accessError = false;
    /**
     * Stays false until the first startUpload and decides between starting and restarting the
     * upload thread.
     */
    public boolean uploading = false;

    /**
     * Initialises the log in the constructor so logging is ready before startApp builds anything.
     */
    public UploaderMIDlet() {
        LogScreen.init(this);
    }

    /**
     * Builds the title bar, command bar, overlay panel and the navigator that hosts every widget;
     * the show methods add widgets to the navigator, so this must run before any of them. The
     * colours come from Resources, so Resources.load has to come first.
     */
    private void initComponents() {

        Resources.load();
        System.out.println("Init components");

        titleBar = new TitleBar("");
        commandBar = new CommandBar();
        contentPanel = new ContentPanel();

        if (commandBar != null) {
            commandBar.setColors(
                    Resources.getColor(Resources.COL_TITLE_BG),
                    Resources.getColor(Resources.COL_TITLE_FONT),
                    Resources.getColor(Resources.COL_TITLE_BG));
        }

        contentPanel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        contentPanel.backgroundColor = Resources.getColor(Resources.COL_MAIN_BG);
        contentPanel.textColor = Resources.getColor(Resources.COL_MAIN_FONT);
        contentPanel.maxLines = 2;
        contentPanel.borderColor = Resources.getColor(Resources.COL_MAIN_FONT);
        contentPanel.setCommands(Messages.get("C_SELECT"), Messages.get("C_CANCEL"));

        navigator = new NavigationCanvas(this);
        navigator.setOverlay(contentPanel);

        navigator.setLabels(Messages.get("C_SELECT"), Messages.get("C_BACK"), Messages.get("C_OPTIONS"));
        navigator.setBottomBar(commandBar);
        navigator.setTitleBar(titleBar);
    }

    /**
     * Builds a read-only screen explaining the missing file permission. Exit is its only command,
     * so the user can only leave the application from it.
     */
    public final void showPermissionDenied() {
        ListScreen screen = new ListScreen(Messages.get("T_NO_PERMISSION"));
        screen.addCommand(exitCommand);
        screen.setListener(this);
        screen.setEditable(false);
        screen.scrollMode = ListScreen.DEFAULT_MODE;
        ListItem item = new ListItem(null, Messages.get("E_NO_PERMISSION"));
        item.font = ListScreen.smallFont;
        ListItem instructions = new ListItem(Messages.get("T_PERM_INSTRUCTIONS"), Messages.get("E_PERM_INSTRUCTIONS"));
        instructions.font = ListScreen.smallFont;
        screen.addItem(item);
        screen.addItem(instructions);
        navigator.addWidget(screen, true);
        Display.getDisplay(this).setCurrent(navigator);
    }

    public void startApp() {
        // Resumed after pauseApp: the photos, marks, session and screens are kept as they are.
        if (navigator != null) {
            return;
        }
        Resources.load();
        selection = new PhotoList(this);
        session = new HttpClient();
        initComponents();
        // Access is checked before any file is touched; when it is refused the grid is never built
        // and fileBrowser stays null.
        if (!hasFileAccess()) {
            showPermissionDenied();
            return;
        }
        Loader loader = new Loader(this);
        loader.start();
        // The presence of the FileConnection version property marks file API support; without it
        // no folder is scanned and no grid is built.
        boolean jsr75available = false;
        try {
            jsr75available = System.getProperty("microedition.io.file.FileConnection.version") != null;
        } catch (Exception e) {
            showError(Messages.get("E_ACCESS"), Messages.get("I_ACCESS"), null);
        }
        // Three fixed slots hold the photos, videos and memory card folders; any slot is null when
        // its property is missing or reading it throws.
        String roots[] = new String[3];
        if (jsr75available) {
            try {
                roots[0] = System.getProperty("fileconn.dir.photos");
                roots[1] = System.getProperty("fileconn.dir.videos");
            } catch (Exception ignore) {
                roots[0] = null;
                roots[1] = null;
            }
            try {
                roots[2] = System.getProperty("fileconn.dir.memorycard");
            } catch (Exception ignore) {
                roots[2] = null;
            }

            if (roots[0] == null || roots[0].equals("")) {
                Enumeration enu = FileSystemRegistry.listRoots();
                roots = new String[10];
                int count = 0;
                while (enu.hasMoreElements()) {
                    String val = (String) enu.nextElement();
                    if (!val.equals("/a/")) {
                        count++;
                        if (count < roots.length) {
                            roots[count] = "file:///" + val;
                        }
                    }
                }
            }
            // The array passed to the scan may contain null slots from either branch above.
            selection.scanPaths(roots);
            fileBrowser = new PhotoGrid(selection);
            fileBrowser.dismissable = true;
            navigator.addWidget(fileBrowser, false);
            navigator.defaultWidget = fileBrowser;
            // Thumbnail loading is queued before the listener and the grid's commands are
            // attached.
            fileBrowser.queueVisibleImages();
            fileBrowser.setListener(this);
            fileBrowser.addCommand(settingsCommand);
            fileBrowser.addCommand(sendCommand);
            fileBrowser.addCommand(browseCommand);
            fileBrowser.addCommand(exitCommand);
            fileBrowser.addCommand(markCommand);
            fileBrowser.addCommand(deleteCommand);
            fileBrowser.addCommand(markAllCommand);
            fileBrowser.addCommand(helpCommand);
            fileBrowser.addCommand(aboutCommand);

            // Closes the loading indicator started above; this call sits inside the file API
            // branch only.
            loader.finish();
        }
    }

    /**
     * With no stored settings, the username and password are seeded from the descriptor attributes
     * and the settings screen opens. Stored settings, or any exception while loading them, go
     * straight to the grid. Each setter's NullPointerException is caught on its own, so a missing
     * phone attribute does not stop the password from being set.
     */
    public final void login() {
        try {
            if (!AppSettings.loadSettings()) {
                try {
                    AppSettings.setUserName(getAppProperty("User-phone"));
                } catch (NullPointerException ne) {
                }
                try {
                    AppSettings.setPassword(getAppProperty("User-password"));
                } catch (NullPointerException ne) {
                }

                showSettings();
            } else {
                showFileBrowser();
            }
        } catch (Exception e) {
            showFileBrowser();
        }
    }

    /**
     * Forces garbage collection first so the free figure counts reclaimable memory, then shows
     * free and total memory in KB; for example, 524288 free bytes shows as "Mem:512".
     */
    public final void showMemory() {
        System.gc();
        Form memoryForm = new Form("Memory");
        memoryForm.append("Mem:" + Runtime.getRuntime().freeMemory() / 1024);
        memoryForm.append("/" + Runtime.getRuntime().totalMemory() / 1024);
        memoryForm.addCommand(backCommand);
        memoryForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(memoryForm);
    }

    /**
     * Uses the same forced collection and integer division, so 1500 free bytes returns 1.
     */
    public static long freeMemoryKb() {
        System.gc();
        return Runtime.getRuntime().freeMemory() / 1024;
    }

    /**
     * Drops the thumbnails that are off screen and then shows a paused notice.
     */
    public void pauseApp() {
        // Without file access or the file API no grid was built, so there is nothing to free.
        if (fileBrowser != null) {
            freeHiddenThumbnails();
        }
        showInfo(Messages.get("S_PAUSED"), null, null);
    }

    /**
     * Ignores the unconditional flag and always ends the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Creates the thread only once; later calls keep the existing thread and whatever it has
     * queued.
     */
    public final void ensureUploader() {
        if (uploader == null) {
            uploader = new UploadThread(this, session);
        }
    }

    /**
     * Under MIDP, checkPermission returns 1 for allowed, 0 for denied and -1 when the user would
     * be asked. Anything but 1, including the undecided case, counts as no access here.
     */
    public final boolean hasFileAccess() {
        String permission = "javax.microedition.io.Connector.file.read";
        if (checkPermission(permission) != 1) {
            return false;
        }
        return true;
    }

    /**
     * Requires ensureUploader to have run first; with a null uploader this call throws
     * NullPointerException.
     */
    public final void enqueueTask(FileItem photo) {
        uploader.enqueue(photo);
    }

    /**
     * Returns the text of the send dialog's title field, or "" when that dialog was never built or
     * the text is null.
     */
    public final String getTitle() {
        String title = null;
        if (titleField != null) {
            title = titleField.getText();
        }
        if (title == null) {
            return "";
        } else {
            return title;
        }
    }

    /**
     * Same rule as getTitle, applied to the message field.
     */
    public final String getMessage() {
        String message = null;
        if (messageField != null) {
            message = messageField.getText();
        }
        if (message == null) {
            return "";
        } else {
            return message;
        }
    }

    /**
     * Does nothing until ensureUploader has run. The first call starts the thread and sets
     * uploading; later calls restart it instead. Both paths first show the progress widget over
     * the grid, so the thread's progress updates have a target.
     */
    public final void startUpload() {
        if (uploader != null) {

            if (uploading == false) {
                prepareBrowser();
                showNavigator();
                uploader.start();
                uploading = true;
            } else {
                prepareBrowser();
                showNavigator();
                uploader.restart();
            }
        }
    }

    /**
     * Saves the sent list after every file, so files already sent stay recorded even if the upload
     * stops later.
     */
    public final void markUploaded(FileItem item) {
        selection.markUploaded(item, true);
        selection.saveSentFiles(false);
    }

    /**
     * buildMenu calls hideProgress again, which returns at once because progressScreen is already
     * null by then.
     */
    public final void finishUpload() {
        selection.saveSentFiles(false);
        hideProgress();
        System.gc();
        buildMenu();
    }

    /**
     * Each null argument leaves that part of the widget unchanged; the whole call is ignored while
     * no progress widget exists.
     */
    public final void updateProgress(String title, String message, String status) {
        if (progressScreen != null) {
            if (title != null) {
                progressScreen.setTitle(title);
            }

            if (message != null) {
                progressScreen.setSubtitle(message);
            }

            if (status != null) {
                progressScreen.setStatus(status);
            }
        }
    }

    /**
     * Builds a title such as "File 2/5" from the S_FILE text with fileCount 2 and filesTotal 5. A
     * negative byte count skips that bar update, and the byte counts are narrowed to int for the
     * bar. The call is ignored when no progress widget is shown.
     */
    public final void updateFileProgress(int fileCount, int filesTotal, long bytesSent, long bytesTotal, String name) {

        if (progressScreen == null) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(Messages.get("S_FILE")).append(" ").append(fileCount).append("/").append(filesTotal);
        String title = buf.toString();

        if (bytesSent >= 0) {
            progressScreen.setValue((int) bytesSent);
        }
        if (bytesTotal >= 0) {
            progressScreen.setMax((int) bytesTotal);
        }
        if (name != null) {
            progressScreen.setSubtitle(name);
        }
        if (title != null) {
            progressScreen.setTitle(title);
        }
    }

    /**
     * Creates a new progress widget on each call, not dismissable and with cancel as its only
     * command, and makes it the active widget; hideProgress is its counterpart.
     */
    public final void showProgress() {
        progressScreen = new ProgressBar();
        progressScreen.addCommand(cancelCommand);
        progressScreen.dismissable = false;
        progressScreen.setListener(this);
        navigator.addWidget(progressScreen, false);
        navigator.setActiveWidget(progressScreen);
        navigator.refresh();
    }

    public final void startProgressAnimation() {
        if (progressScreen != null) {
            progressScreen.start();
        }
    }

    public final void stopProgressAnimation() {
        if (progressScreen != null) {
            progressScreen.stopAnimation();
        }
    }

    /**
     * The null check makes repeated calls harmless. Nulling the field makes later progress updates
     * no-ops, and the grid becomes active again.
     */
    public final void hideProgress() {
        if (progressScreen == null) {
            return;
        }

        progressScreen.stopAnimation();
        progressScreen.release();
        progressScreen.dismissable = false;
        navigator.removeWidget(progressScreen);
        progressScreen = null;
        System.gc();
        navigator.setActiveWidget(fileBrowser);
    }

    /**
     * Dispatches by reference comparison against the static commands; a command matching no branch
     * is ignored.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            showFileBrowser();
            fileBrowser.show();
        } else if ((c == markCommand) || (c == unmarkCommand)) {
            if (selection.toggleSelected(fileBrowser.index)) {
                fileBrowser.setCommand(unmarkCommand);
            } else {
                fileBrowser.setCommand(markCommand);
            }
            if (selection.selectedCount <= 0) {
                fileBrowser.removeCommand(unmarkAllCommand);
                fileBrowser.addCommand(markAllCommand);
            } else {
                fileBrowser.removeCommand(markAllCommand);
                fileBrowser.addCommand(unmarkAllCommand);
            }
            fileBrowser.show();
        } else if (c == memoryCommand) {
            showMemory();
        } else if (c == logCommand) {
            showLog();
        } else if (c == detailsCommand) {
            if (detailsForm != null) {
                Display.getDisplay(this).setCurrent(detailsForm);
            }
        } else if (c == browseCommand) {
            openSite();
        } else if (c == settingsCommand) {
            showSettings();
        } else if (c == deleteCommand) {
            if (selection.selectedCount > 0) {
                showDeleteConfirm();
            } else {
                showInfo(Messages.get("I_NO_FILES_SELECTED"), null, null);
            }
        } else if (c == yesCommand) {
            // needLoadIcon makes the grid reload its thumbnails after the list has shrunk.
            selection.deleteSelected();
            fileBrowser.needLoadIcon = true;
            if (!accessError) {
                showFileBrowser();
                fileBrowser.show();
            } else {
                showError(Messages.get("E_ACCESS"), Messages.get("I_ACCESS"), null);
                accessError = false;
            }
        } else if (c == helpCommand) {
            showHelp();
        } else if (c == aboutCommand) {
            showAbout();
        } else if (c == nextCommand) {
            // Sent from the send dialog; starts uploading the marked photos with an empty string
            // argument.
            selection.uploadSelected("");
        } else if (c == saveCommand) {
            // Save only opens a confirmation; acceptCommand is what stores the values.
            showSaveConfirm();
        } else if (c == acceptCommand) {
            // Each setter's exception is caught on its own, so a failure storing the username does
            // not skip the password.
            try {
                AppSettings.setUserName(accountField.getText());
            } catch (Exception ne) {
            }
            try {
                AppSettings.setPassword(passwordField.getText());
            } catch (Exception ne) {
                ne.printStackTrace();
            }
            showFileBrowser();
            fileBrowser.show();
        } else if (c == exitCommand) {
            destroyApp(true);
        } else if (c == sendCommand) {
            if (selection.selectedCount > 0) {
                showBlogDialog();
            } else {
                showInfo(Messages.get("I_NO_FILES_SELECTED"), null, null);
            }
        } else if (c == cancelCommand) {
            // Shows a canceling status first; the uploader may still be null, so it is checked
            // before cancel.
            updateProgress(null, null, Messages.get("S_CANCELING"));
            if (uploader != null) {
                uploader.cancel();
            }
            fileBrowser.show();
        } else if (c == markAllCommand) {
            // After marking all, the current photo is marked, so the OK key becomes unmark.
            selection.setAllSelected(true);
            fileBrowser.removeCommand(markAllCommand);
            fileBrowser.addCommand(unmarkAllCommand);
            fileBrowser.setCommand(unmarkCommand);
            showFileBrowser();
            fileBrowser.show();
        } else if (c == unmarkAllCommand) {
            selection.setAllSelected(false);
            fileBrowser.removeCommand(unmarkAllCommand);
            fileBrowser.addCommand(markAllCommand);
            fileBrowser.setCommand(markCommand);
            showFileBrowser();
            fileBrowser.show();
        }
    }

    /**
     * Resets the grid and adds the full command set back. mark or unmark is chosen for the current
     * photo, and markAll or unmarkAll from selectedCount, so the menu matches the state left by
     * the upload.
     */
    private void buildMenu() {
        hideProgress();
        fileBrowser.needLoadIcon = true;
        fileBrowser.reset();


        fileBrowser.addCommand(settingsCommand);
        fileBrowser.addCommand(sendCommand);
        fileBrowser.addCommand(browseCommand);
        fileBrowser.addCommand(exitCommand);
        if (selection.isSelected(fileBrowser.index)) {
            fileBrowser.addCommand(unmarkCommand);
        } else {
            fileBrowser.addCommand(markCommand);
        }
        fileBrowser.addCommand(deleteCommand);
        if (selection.selectedCount == 0) {
            fileBrowser.addCommand(markAllCommand);
        } else {
            fileBrowser.addCommand(unmarkAllCommand);
        }
        fileBrowser.addCommand(helpCommand);
        fileBrowser.addCommand(aboutCommand);
    }

    /**
     * Resets the grid before the progress widget is placed over it.
     */
    private void prepareBrowser() {
        fileBrowser.reset();
        showProgress();

    }

    /**
     * Builds the URL as the S_URL resource, "/", then the username; for example, base "B" and user
     * "u1" give "B/u1". A true result from platformRequest means the device needs the MIDlet to
     * exit before it opens the link. Any exception is ignored, so the user stays in the grid.
     */
    private void openSite() {
        StringBuffer urlBuf = new StringBuffer(100);
        urlBuf.append(Resources.getString("S_URL"));
        urlBuf.append("/");
        urlBuf.append(AppSettings.getUserName());
        try {
            if (platformRequest(urlBuf.toString())) {
                destroyApp(false);
                notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the single alert that showAlert reuses for every info and error message.
     */
    private void createAlert() {
        alert = new Alert(Messages.get("Alert"));
        alert.addCommand(backCommand);
        alert.setCommandListener(this);
    }

    /**
     * Created once; showAlert clears it and refills it with each new details text.
     */
    private void createDetailsForm() {
        detailsForm = new Form(Messages.get("S_DETAILS"));
        detailsForm.addCommand(backCommand);
        detailsForm.setCommandListener(this);
    }

    /**
     * The message wraps the marked count between two text parts, e.g. PART1 + "3 " + PART2.
     * Passing navigator to setCurrent makes the display return there once the alert is dismissed.
     */
    private void showDeleteConfirm() {
        StringBuffer msg = new StringBuffer();
        msg.append(Messages.get("S_DELETING_PART1"));
        msg.append(selection.selectedCount);
        msg.append(' ');
        msg.append(Messages.get("S_DELETING_PART2"));

        Alert conf = new Alert(Messages.get("C_CONFIRMATION"), msg.toString(), null, AlertType.CONFIRMATION);
        conf.addCommand(yesCommand);
        conf.addCommand(backCommand);
        conf.setCommandListener(this);

        Display.getDisplay(this).setCurrent(conf, navigator);
    }

    /**
     * Switches the display only when the grid exists, then makes the grid the navigator's active
     * widget.
     */
    public final void showFileBrowser() {
        if (fileBrowser != null) {
            Display.getDisplay(this).setCurrent(navigator);
            fileBrowser.setListener(this);
        }
        if (navigator != null) {
            navigator.setActiveWidget(fileBrowser);
        }
    }

    /**
     * Brings the navigator to the front like showFileBrowser, but leaves its active widget
     * unchanged.
     */
    public final void showNavigator() {
        if (fileBrowser != null) {
            Display.getDisplay(this).setCurrent(navigator);
            fileBrowser.setListener(this);
        }
    }

    public final void showLog() {
        Display.getDisplay(this).setCurrent(LogScreen.getForm());
    }

    /**
     * The dialog is built once. Its fields are reloaded from AppSettings on every call, so edits
     * that were never saved are discarded. Save goes through a confirmation, and accept then
     * copies these fields into AppSettings.
     */
    public final void showSettings() {
        if (settingsDialog == null) {
            accountField = new TextInputField(Messages.get("S_ACCOUNT"), "", 30, TextField.ANY);
            passwordField = new TextInputField(Messages.get("S_PASSWORD"), "", 30, TextField.PASSWORD);
            settingsDialog = new ListScreen(Messages.get("T_SETTINGS"));
            settingsDialog.addItem(accountField);
            settingsDialog.addItem(passwordField);

            ListItem warning = new ListItem(Messages.get("S_NEW_ACCOUNT"), Messages.get("S_CREATION_INFO"));
            warning.font = ListScreen.smallFont;


            settingsDialog.addItem(warning);
            settingsDialog.addItem("");
            settingsDialog.addCommand(saveCommand);
            settingsDialog.addCommand(backCommand);
            settingsDialog.setListener(this);
            settingsDialog.dismissable = false;
            navigator.addWidget(settingsDialog, false);
        }

        accountField.setText(AppSettings.getUserName());
        passwordField.setText(AppSettings.getPassword());
        showNavigator();
        navigator.setActiveWidget(settingsDialog);
    }

    /**
     * The dialog is built once, so the title and message keep their text between sends; getTitle
     * and getMessage read these fields, limited to 50 and 2048 characters.
     */
    public final void showBlogDialog() {
        if (blogDialog == null) {
            titleField = new TextInputField(Messages.get("S_TITLE"), "", 50, TextField.ANY);
            messageField = new TextInputField(Messages.get("S_MESSAGE"), "", 2048, TextField.ANY);
            messageField.setLineCount(3);
            blogDialog = new ListScreen(Messages.get("T_BLOG"));
            blogDialog.addItem(titleField);
            blogDialog.addItem(messageField);
            blogDialog.addCommand(nextCommand);
            blogDialog.addCommand(backCommand);
            blogDialog.setListener(this);
            blogDialog.dismissable = false;
            navigator.addWidget(blogDialog, false);
        }
        showNavigator();
        navigator.setActiveWidget(blogDialog);
    }

    /**
     * Info and error alerts differ only in title and alert type; both go through showAlert.
     */
    public final void showInfo(String text, String details, Displayable next) {
        showAlert(Messages.get("S_INFO"), AlertType.INFO, text, details, next);
    }

    public final void showError(String text, String details, Displayable next) {
        showAlert(Messages.get("S_ERROR"), AlertType.ERROR, text, details, next);
    }

    /**
     * In the confirmation, accept stores the settings, while back returns to the grid without
     * saving.
     */
    private void showSaveConfirm() {
        StringBuffer msg = new StringBuffer();
        msg.append(Messages.get("S_CONFIRM_SETTINGS"));

        Alert conf = new Alert(Messages.get("C_CONFIRMATION"), msg.toString(), null, AlertType.CONFIRMATION);
        conf.addCommand(acceptCommand);
        conf.addCommand(backCommand);
        conf.setCommandListener(this);

        Display.getDisplay(this).setCurrent(conf, navigator);
    }

    /**
     * The help screen is built once and then reused on every call.
     */
    public final void showHelp() {
        if (helpDialog == null) {
            helpDialog = new ListScreen(Messages.get("C_HELP"));
            helpDialog.addItem(Messages.get("S_HELP_MESSAGE"));
            helpDialog.addCommand(backCommand);
            helpDialog.setListener(this);
            helpDialog.dismissable = false;
            helpDialog.setEditable(false);
            navigator.addWidget(helpDialog, false);
        }
        showNavigator();
        navigator.setActiveWidget(helpDialog);
    }

    /**
     * Each descriptor property row is in its own try block, so a failure skips only that row.
     */
    public final void showAbout() {
        if (aboutDialog == null) {
            aboutDialog = new ListScreen(Messages.get("C_ABOUT"));

            try {
                aboutDialog.addTextItem(Messages.get("S_VENDOR"), getAppProperty("MIDlet-Vendor"));
            } catch (Exception ignore) {
            }
            try {
                aboutDialog.addTextItem(Messages.get("S_APP_NAME"), getAppProperty("MIDlet-Name"));
            } catch (Exception ignore) {
            }
            try {
                aboutDialog.addTextItem(Messages.get("S_VERSION"), getAppProperty("MIDlet-Version"));
            } catch (Exception ignore) {
            }

            aboutDialog.addCommand(backCommand);
            aboutDialog.setListener(this);
            aboutDialog.dismissable = false;
            aboutDialog.setEditable(false);
            navigator.addWidget(aboutDialog, false);
        }

        // Unlike the other dialogs, showNavigator is not called first, so the navigator must
        // already be the current display.
        navigator.setActiveWidget(aboutDialog);
    }

    /**
     * Reuses one alert and swaps its commands on each call. With no next screen, back is shown,
     * this class stays the listener and the alert returns to the navigator. With a next screen,
     * the listener is cleared, which gives the alert MIDP's default dismiss handling toward next,
     * and continue is shown instead.
     */
    public final void showAlert(String title, AlertType type,
            String text, String details, Displayable next) {
        if (alert == null) {
            createAlert();
        }

        if (next == null) {
            alert.addCommand(backCommand);
            alert.removeCommand(continueCommand);
            next = navigator;
            alert.setCommandListener(this);
        } else {
            alert.removeCommand(backCommand);
            alert.setCommandListener(null);
            alert.addCommand(continueCommand);
        }

        alert.setType(type);
        alert.setTitle(title);
        alert.setString(text);

        // With details text the form is emptied and refilled, and the details command is offered;
        // without it the command is removed, so stale details from an earlier alert cannot be
        // opened.
        if (details != null) {
            if (detailsForm == null) {
                createDetailsForm();
            }
            detailsForm.deleteAll();
            detailsForm.append(details);

            alert.addCommand(detailsCommand);
        } else {
            alert.removeCommand(detailsCommand);
        }
        Display.getDisplay(this).setCurrent(alert, next);
    }

    /**
     * Clears the thumbnails before the first visible index and from the grid's end index up to the
     * list's count; for example, first visible 12, end 24 and count 40 give clearRange(0, 12) and
     * clearRange(24, 40). Collection is then forced to reclaim the memory.
     */
    public final void freeHiddenThumbnails() {
        int offset = fileBrowser.getFirstVisibleIndex();
        int end = fileBrowser.getEndIndex();

        selection.clearRange(0, offset);
        selection.clearRange(end, selection.getCount());
        System.gc();
    }
}
