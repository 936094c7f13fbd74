/*
 * Checks the photo grid on a running MIDlet: thumbnail loading, focus movement and scrolling,
 * marking, deleting, the options overlay and its submenus, plus PhotoList and Menu used alone.
 * Photos are written with modification times a day apart, and the list orders them newest first,
 * so each test knows which file sits at which index.
 */
package unnamed;

import static org.junit.Assert.*;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import java.awt.Color;
import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GridTest {
    private static final long DAY = 24L * 3600 * 1000;
    private static final long T0 = 1600000000000L;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    /** The icon's centre has the colour, give or take what JPEG coding changes. */
    private static void assertCentre(Color expected, Image icon) {
        int[] rgb = new int[1];
        // Reads the single pixel at the icon's centre; each channel may differ by under 40.
        icon.getRGB(rgb, 0, 1, icon.getWidth() / 2, icon.getHeight() / 2, 1, 1);
        Color centre = new Color(rgb[0]);
        assertTrue(centre.toString(), Math.abs(centre.getRed() - expected.getRed()) < 40
                && Math.abs(centre.getGreen() - expected.getGreen()) < 40
                && Math.abs(centre.getBlue() - expected.getBlue()) < 40);
    }

    @Test
    public void thumbnailsLoadAndArrowsMoveTheFocusAndScroll() throws Exception {
        // The newest photo is large but carries an EXIF thumbnail, so its icon comes from that;
        // the large one without a thumbnail gets none.
        phone.largePhoto("exif.jpg", Color.GREEN, T0 + 20 * DAY);
        phone.photo("small.jpg", Color.BLUE, T0 + 19 * DAY);
        phone.largePhoto("large.jpg", null, T0 + 18 * DAY);
        for (int i = 0; i < 12; i++) {
            phone.photo("p" + i + ".jpg", Color.GRAY, T0 + i * DAY);
        }
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        PhotoGrid grid = midlet.fileBrowser;
        PhotoList list = midlet.selection;
        int page = grid.getEndIndex();
        // Fifteen photos with a page between 4 and 14 make scrolling necessary.
        assertTrue(page > 3 && page < 15);
        Phone.await(() -> list.getItem(page - 1).icon);
        assertCentre(Color.GREEN, list.getItem(0).icon);
        assertCentre(Color.BLUE, list.getItem(1).icon);
        assertNull(list.getItem(2).icon);

        // RIGHT moves focus one photo, and the navigator title shows the focused photo's date
        // text.
        phone.game(Canvas.RIGHT);
        assertEquals(1, grid.index);
        assertEquals(list.getItem(1).getDateText(), midlet.navigator.getTitle());
        phone.game(Canvas.UP);
        assertEquals(1, grid.index);
        // DOWN moves one row, so from index 1 it lands on 1 plus the column count.
        phone.game(Canvas.DOWN);
        int columns = grid.index - 1;
        assertEquals("two photos across", 2, columns);
        // Moves down to the last row in view; the next DOWN scrolls by exactly one row.
        while (grid.index + columns < page) {
            phone.game(Canvas.DOWN);
        }
        assertEquals(0, grid.getFirstVisibleIndex());
        phone.game(Canvas.DOWN);
        assertEquals(columns, grid.getFirstVisibleIndex());
        int held = grid.index;
        // One repeat of UP moves two rows, for example from 8 to 4 with two columns.
        midlet.navigator.keyRepeated(midlet.navigator.getKeyCode(Canvas.UP));
        assertEquals(held - 2 * columns, grid.index);
        // Twenty RIGHT presses are more than the moves left, so focus stops on the last photo.
        for (int i = 0; i < 20; i++) {
            phone.game(Canvas.RIGHT);
        }
        assertEquals(list.getCount() - 1, grid.index);
        phone.paint();
        Phone.await(() -> list.getItem(list.getCount() - 1).icon);
    }

    @Test
    public void noPhotosDrawsTheEmptyNote() throws Exception {
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        assertEquals(0, midlet.selection.getCount());
        // More than 20 pixels of the font colour stand for the note drawn on an empty grid.
        assertTrue(Phone.countPixels(phone.paint(), 0x000000) > 20);
    }

    @Test
    public void selectMarksTheFocusedPhotoAndMarkAllSwaps() throws Exception {
        phone.photo("a.jpg", Color.RED, T0);
        phone.photo("b.jpg", Color.RED, T0 + DAY);
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        Menu menu = midlet.fileBrowser.menu;
        // Selecting marks the focused photo, renames the OK command to Unmark and swaps Mark all
        // for Unmark all in the menu.
        phone.key(-5);
        assertTrue(midlet.selection.isSelected(0));
        assertEquals("Unmark", menu.getOkCommand().getLabel());
        assertTrue(menu.commands.contains(UploaderMIDlet.unmarkAllCommand));
        assertFalse(menu.commands.contains(UploaderMIDlet.markAllCommand));
        Image screen = phone.paint();
        int[] frame = new int[1];
        // A pixel 3 into the left margin beside the first cell must have the marked frame's
        // colour.
        screen.getRGB(frame, 0, 1, midlet.fileBrowser.marginx - 3,
                midlet.navigator.topOffset + midlet.fileBrowser.marginy + 5, 1, 1);
        assertEquals(0xB23000, frame[0] & 0xffffff);

        phone.key(-5);
        assertEquals(0, midlet.selection.selectedCount);
        assertEquals("Mark", menu.getOkCommand().getLabel());
        assertTrue(menu.commands.contains(UploaderMIDlet.markAllCommand));

        midlet.commandAction(UploaderMIDlet.markAllCommand, midlet.navigator);
        assertEquals(2, midlet.selection.selectedCount);
        assertTrue(midlet.selection.isSelected(1));
        assertTrue(menu.commands.contains(UploaderMIDlet.unmarkAllCommand));
        midlet.commandAction(UploaderMIDlet.unmarkAllCommand, midlet.navigator);
        assertEquals(0, midlet.selection.selectedCount);
        assertFalse(midlet.selection.isSelected(1));
    }

    @Test
    public void deleteAsksWithTheCountAndRemovesTheMarkedFiles() throws Exception {
        File keep = phone.photo("keep.jpg", Color.RED, T0);
        File gone1 = phone.photo("gone1.jpg", Color.RED, T0 + DAY);
        File gone2 = phone.photo("gone2.jpg", Color.RED, T0 + 2 * DAY);
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        midlet.commandAction(UploaderMIDlet.deleteCommand, midlet.navigator);
        Alert info = phone.alert(AlertType.INFO);
        assertEquals(AlertType.INFO, info.getType());
        assertEquals("No files selected. Mark photos first.", info.getString());

        // Newest first: index 0 is gone2 and 1 is gone1, so these presses mark both and keep.jpg
        // stays unmarked.
        phone.key(-5);
        phone.game(Canvas.RIGHT);
        phone.key(-5);
        midlet.commandAction(UploaderMIDlet.deleteCommand, midlet.navigator);
        // Waits for a second alert, the confirmation, distinct from the earlier information one.
        Alert confirm = (Alert) Phone.await(() -> phone.current() != info && phone.current() instanceof Alert ? phone.current() : null);
        assertEquals("Delete 2 marked photos?", confirm.getString());
        // Back on the confirmation leaves the files; yes deletes them, drops them from the list
        // and clears the marks.
        midlet.commandAction(UploaderMIDlet.backCommand, confirm);
        assertTrue(gone1.exists());
        midlet.commandAction(UploaderMIDlet.yesCommand, confirm);
        assertFalse(gone1.exists());
        assertFalse(gone2.exists());
        assertTrue(keep.exists());
        assertEquals(1, midlet.selection.getCount());
        assertEquals(0, midlet.selection.selectedCount);
        assertSame(midlet.fileBrowser, midlet.navigator.activeWidget);
    }

    @Test
    public void leftSoftKeyOpensTheOptionsOverlay() throws Exception {
        phone.photo("a.jpg", Color.RED, T0);
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        ContentPanel panel = midlet.contentPanel;
        // This key opens the overlay listing the grid's commands in this order.
        phone.key(-6);
        assertTrue(midlet.navigator.overlayActive);
        String[] labels = {"Send", "Help", "Delete", "Settings", "Open site", "Mark all", "About"};
        assertEquals(labels.length, panel.rootGroup.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], panel.rootGroup.getCommand(i).getLabel());
        }
        // The third label's row inside the box, as ContentPanel lays the box out at the bottom.
        int line = panel.lineHeight;
        // The box is labels times line plus 8 high with 4 of padding above the first row: with a
        // 14-pixel line and 7 labels that is minus 106 plus 4 plus 28, so 74 above the content
        // bottom.
        int top = midlet.navigator.topOffset + midlet.navigator.getContentHeight()
                - (labels.length * line + 8) + 4 + 2 * line;
        Image label = Image.createImage(panel.rootGroup.maxWidth, line);
        // Copies a strip of the screen starting 7 pixels from the left into the label image.
        label.getGraphics().drawImage(phone.paint(), -7, -top, 0);
        assertTrue("label drawn in the main font colour", Phone.countPixels(label, 0x000000) > 5);
        assertEquals("Select", midlet.navigator.getActiveMenu().getOkCommand().getLabel());
        assertEquals("Cancel", midlet.navigator.getActiveMenu().getCancelCommand().getLabel());
        phone.game(Canvas.DOWN);
        phone.game(Canvas.DOWN);
        phone.game(Canvas.UP);
        assertEquals(1, panel.selectedIndex);
        phone.key(-7);
        assertFalse(midlet.navigator.overlayActive);
        assertSame(midlet.fileBrowser, midlet.navigator.activeWidget);

        // With an empty menu and the overlay forced open, DOWN has nothing to move to and the key
        // only closes it.
        panel.setMenu(new Menu());
        midlet.navigator.overlayActive = true;
        phone.game(Canvas.DOWN);
        phone.key(-6);
        assertFalse("an empty menu only closes", midlet.navigator.overlayActive);

        // Reopened, UP reaches About and select opens the about dialog.
        phone.key(-6);
        phone.game(Canvas.UP);
        phone.key(-5);
        assertFalse(midlet.navigator.overlayActive);
        assertSame(midlet.aboutDialog, midlet.navigator.activeWidget);
    }

    @Test
    public void commandsOfEqualPriorityClusterIntoASubmenu() throws Exception {
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        Command[] fired = new Command[1];
        // The navigator's listener is swapped so the fired command can be caught.
        midlet.navigator.currentListener = new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                fired[0] = c;
            }
        };
        Menu menu = new Menu();
        Command top = new Command("Top", Command.ITEM, 1);
        Command first = new Command("First", Command.ITEM, 2);
        Command second = new Command("Second", Command.ITEM, 2);
        menu.addCommand(top);
        menu.addCommand(first);
        menu.addCommand(second);
        ContentPanel panel = midlet.contentPanel;
        // Top stays alone at priority 1; Second, sharing priority 2 with First, goes one level
        // down under it, so the root has two entries.
        midlet.navigator.setMenu(menu);
        assertEquals(2, panel.rootGroup.size());
        assertEquals(1, panel.rootGroup.getSubCount(1));
        // DOWN to the cluster, RIGHT into its submenu, FIRE runs Second and closes the overlay.
        phone.game(Canvas.DOWN);
        phone.game(Canvas.RIGHT);
        assertTrue(panel.inSubmenu);
        phone.game(Canvas.FIRE);
        assertSame(second, fired[0]);
        assertFalse(midlet.navigator.overlayActive);
    }

    @Test
    public void photoListKeepsTheMarkedCount() {
        PhotoList list = new PhotoList(null);
        for (int i = 0; i < 3; i++) {
            list.items.addElement(new FileItem("file:///c/" + i + ".jpg"));
        }
        list.setAllSelected(true);
        assertEquals(3, list.selectedCount);
        // toggleSelected reports false when it unmarks, and an index past the end changes nothing:
        // two stay marked.
        assertFalse(list.toggleSelected(0));
        assertFalse(list.toggleSelected(7));
        assertEquals(2, list.selectedCount);
        list.markUploaded(list.getItem(1), false);
        assertEquals(1, list.selectedCount);
        assertTrue(list.getItem(1).uploaded);
        assertFalse(list.isSelected(1));
        assertEquals(-1, list.clearRange(2, 9));
    }

    @Test
    public void menuOrdersCommandsByPriorityAndKeepsTheSoftKeys() {
        Menu menu = new Menu();
        Command ok = new Command("Ok", Command.OK, 0);
        Command exit = new Command("Exit", Command.EXIT, 1);
        Command back = new Command("Back", Command.BACK, 0);
        // Added out of priority order; the list must come out sorted P1 to P5.
        int[] priorities = {4, 1, 5, 3, 2};
        for (int p : priorities) {
            menu.addCommand(new Command("P" + p, Command.ITEM, p));
        }
        menu.addCommand(ok);
        menu.addCommand(exit);
        // Exit takes the cancel slot only until Back arrives, which also becomes the main command.
        assertSame(exit, menu.getCancelCommand());
        menu.addCommand(back);
        assertSame(ok, menu.getOkCommand());
        assertSame(back, menu.getCancelCommand());
        assertSame(back, menu.getMainCommand());
        assertTrue(menu.isOptionsShown());
        String order = "";
        for (int i = 0; i < menu.size(); i++) {
            order += ((Command) menu.commands.elementAt(i)).getLabel() + " ";
        }
        // OK and Back are held only as soft keys, while Exit stays in the list after the items.
        assertEquals("P1 P2 P3 P4 P5 Exit ", order);
        menu.removeCommand(back);
        // Removing Back leaves no cancel command; Exit does not return to the slot.
        assertNull(menu.getCancelCommand());
        menu.clear();
        assertEquals(0, menu.size());
    }
}
