/*
 * Drives the MIDlet through a Phone to check settings, the help, about, log and memory screens,
 * the site link, pause and resume, and exit, plus the properties reader and date patterns. Each
 * test gets a fresh Phone, so storage and record stores start empty; grid tests store an account
 * first through startGrid. Screens change on the emulator's event thread, so results are polled
 * with Phone.await or follow settle.
 */
package unnamed;

import static org.junit.Assert.*;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class AppTest {
    private static final long T0 = 1600000000000L;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    /** Opens the focused field's TextBox with the select key, types and saves. */
    private void type(TextInputField field, String text) throws InterruptedException {
        phone.key(-5);
        // The TextBox turns current only on the emulator's event thread, so it is polled for.
        Phone.await(() -> phone.current() == field.textBox);
        field.textBox.setString(text);
        // Saves through the field's own handler, then settle waits for the screen it returns to.
        field.commandAction(field.saveCommand, field.textBox);
        phone.settle();
    }

    private static String record(int id) throws Exception {
        // Opened without creating, so a missing store throws; record 1 holds the account and 2 the
        // password.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        try {
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void settingsAreEditedSavedAndShownAgainAndBackDiscards() throws Exception {
        UploaderMIDlet midlet = phone.start();
        type(midlet.accountField, "bob");
        assertEquals("bob", midlet.accountField.getText());
        phone.game(Canvas.DOWN);
        type(midlet.passwordField, "pw1");
        assertEquals(TextField.PASSWORD, midlet.passwordField.textBox.getConstraints());
        // One asterisk per character: three for pw1.
        assertEquals("***", midlet.passwordField.maskedText);
        // This key brings up the save confirmation; its accept command is then fired directly.
        phone.key(-6);
        Alert confirm = (Alert) Phone.await(() -> phone.current() instanceof Alert ? phone.current() : null);
        assertEquals("Save these settings?", confirm.getString());
        midlet.commandAction(UploaderMIDlet.acceptCommand, confirm);
        assertSame(midlet.fileBrowser, midlet.navigator.activeWidget);
        assertEquals("bob", record(1));
        assertEquals("pw1", record(2));

        midlet.commandAction(UploaderMIDlet.settingsCommand, midlet.navigator);
        // Focus was left on the password row, so UP returns to the account.
        phone.game(Canvas.UP);
        type(midlet.accountField, "carol");
        // This key leaves without saving: record 1 keeps bob and showSettings reloads it over the
        // typed text.
        phone.key(-7);
        assertSame(midlet.fileBrowser, midlet.navigator.activeWidget);
        assertEquals("bob", record(1));
        midlet.showSettings();
        assertEquals("bob", midlet.accountField.getText());

        // A restart on the same storage reads both values back from the record store.
        midlet = phone.restart();
        midlet.showSettings();
        assertEquals("bob", midlet.accountField.getText());
        assertEquals("pw1", midlet.passwordField.getText());
        // Five DOWN presses run past the last row; per the message focus stays there, and the
        // dialog's toString is then empty.
        for (int i = 0; i < 5; i++) {
            phone.game(Canvas.DOWN);
        }
        assertEquals("the last row stays focused", "", midlet.settingsDialog.toString());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturns() throws Exception {
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        midlet.commandAction(UploaderMIDlet.helpCommand, midlet.navigator);
        assertSame(midlet.helpDialog, midlet.navigator.activeWidget);
        assertTrue(midlet.helpDialog.items.elementAt(0).toString().startsWith("Mark photos"));
        // Help has no OK command; an editable ListScreen gets its edit command in that slot.
        assertNull("help is not editable", midlet.helpDialog.menu.okCommand);
        ListScreen empty = new ListScreen("Empty");
        assertEquals("", empty.toString());
        empty.setEditable(false);
        assertNull(empty.menu.okCommand);
        empty.setEditable(true);
        assertSame(empty.editCommand, empty.menu.okCommand);
        // A width equal to the text's own width still wraps: abc takes two lines, each the font
        // height plus 2.
        Graphics g = Image.createImage(100, 100).getGraphics();
        int line = g.getFont().getHeight() + 2;
        assertEquals("the last character wraps", 2 * line,
                TextPainter.getWrappedHeight(g, "abc", 0, 0, g.getFont().stringWidth("abc")));
        // On help and about this key returns to the grid.
        phone.key(-7);
        assertSame(midlet.fileBrowser, midlet.navigator.activeWidget);

        midlet.commandAction(UploaderMIDlet.aboutCommand, midlet.navigator);
        ListScreen about = midlet.aboutDialog;
        assertSame(about, midlet.navigator.activeWidget);
        assertEquals("Seltera", about.items.elementAt(0).toString());
        assertEquals("Photo Uploader", about.items.elementAt(1).toString());
        assertEquals("1.0.0", about.items.elementAt(2).toString());
        assertEquals("Version", ((ListItem) about.items.elementAt(2)).title);
        phone.key(-7);
        assertSame(midlet.fileBrowser, midlet.navigator.activeWidget);
    }

    @Test
    public void openSiteAsksThePhoneToShowTheAccountsPage() throws Exception {
        StringBuilder shown = new StringBuilder();
        // MicroEmulator reports the request to open a page as a message; the test waits for one
        // ending with the stored account name.
        Message.addListener((level, title, text, throwable) -> shown.append(text));
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        midlet.commandAction(UploaderMIDlet.browseCommand, midlet.navigator);
        Phone.await(() -> shown.toString().endsWith("http://localhost:18089/alice"));
    }

    @Test
    public void pauseFreesThumbnailsOutsideTheViewAndResumeKeepsTheMarks() throws Exception {
        // Photos 1000000 ms apart, each older than the one before, more than fit on one screen.
        for (int i = 0; i < 15; i++) {
            phone.photo("p" + i + ".jpg", Color.GRAY, T0 - i * 1000000L);
        }
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        PhotoList list = midlet.selection;
        // With the grid at the top, the end index counts the photos in view.
        int page = midlet.fileBrowser.getEndIndex();
        while (midlet.fileBrowser.getEndIndex() < list.getCount()) {
            phone.game(Canvas.DOWN);
        }
        // Painting asks for the thumbnails in view; once the last one is loaded, item 0's is still
        // held.
        phone.paint();
        Phone.await(() -> list.getItem(list.getCount() - 1).icon);
        assertNotNull(list.getItem(0).icon);
        phone.key(-5);
        int marked = midlet.fileBrowser.index;
        midlet.pauseApp();
        int first = midlet.fileBrowser.getFirstVisibleIndex();
        // Only the page in view keeps icons: with first 9 and a page of 6, items 9 to 14 keep
        // theirs and 0 to 8 lose them.
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals("item " + i, i >= first && i < first + page, list.getItem(i).icon != null);
        }
        // Read from the MIDlet's alert field, since another screen may still be shown.
        assertEquals("The application was paused.", phone.alert(AlertType.INFO).getString());

        PhotoGrid grid = midlet.fileBrowser;
        // Resuming reuses the list and grid, so the mark survives.
        midlet.startApp();
        assertSame(list, midlet.selection);
        assertSame(grid, midlet.fileBrowser);
        assertTrue(list.isSelected(marked));
        assertEquals(1, list.selectedCount);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        // On the grid this key ends the MIDlet, which the emulator replaces later, so the current
        // one is polled.
        phone.key(-7);
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void logAndMemoryScreensShowAndBackReturns() throws Exception {
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        midlet.showLog();
        Form log = (Form) Phone.await(() -> phone.current() == LogScreen.getForm() ? phone.current() : null);
        // The log form is shared through LogScreen; its first text starts with the account name.
        assertTrue(((StringItem) log.get(0)).getText().startsWith("alice"));
        midlet.commandAction(UploaderMIDlet.backCommand, log);
        Phone.await(() -> phone.current() == midlet.navigator);

        midlet.showMemory();
        Form memory = (Form) Phone.await(() -> phone.current() instanceof Form ? phone.current() : null);
        assertEquals("Memory", memory.getTitle());
        assertTrue(((StringItem) memory.get(0)).getText().startsWith("Mem:"));
        midlet.commandAction(UploaderMIDlet.backCommand, memory);
        Phone.await(() -> phone.current() == midlet.navigator);
    }

    @Test
    public void settingsStoreStartsEmptyAndKeepsWhatIsSet() throws Exception {
        phone.start();
        // Deleting the store makes loadSettings report false and recreate it with its two records,
        // both of which the setters then fill.
        RecordStore.deleteRecordStore("settings");
        assertFalse(AppSettings.loadSettings());
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
        AppSettings.setUserName("dora");
        AppSettings.setPassword("pw");
        assertTrue(AppSettings.loadSettings());
        assertEquals("dora", AppSettings.getUserName());
        assertEquals("pw", AppSettings.getPassword());
    }

    @Test
    public void resourcesReadThePropertiesFormat() throws Exception {
        Field table = Resources.class.getDeclaredField("properties");
        table.setAccessible(true);
        Method load = Resources.class.getDeclaredMethod("loadProperties", InputStream.class);
        load.setAccessible(true);
        // The private table is replaced by an empty one for the load and set back to null
        // afterwards.
        table.set(null, new Hashtable());
        // Covers both comment marks, CRLF, the separators '=', ':' and blank, a backslash
        // continuation, a key with no value and a value starting with '='; escapes stay as
        // written, as k\=6 and k9 show.
        String text = "# comment\n! other comment\r\nk1=one\nk2 : two\nk3 three words\n  k4 = x\n"
                + "k5 = first \\\n      second\nk\\=6 = v\nk7\nk8 = = b\nk9 = ends\\\\\nk10=ten";
        try {
            load.invoke(null, new ByteArrayInputStream(text.getBytes()));
            assertEquals("one", Resources.getString("k1"));
            assertEquals("two", Resources.getString("k2"));
            assertEquals("three words", Resources.getString("k3"));
            assertEquals("x", Resources.getString("k4"));
            assertEquals("first second", Resources.getString("k5"));
            assertEquals("v", Resources.getString("k\\=6"));
            assertEquals("", Resources.getString("k7"));
            assertEquals("= b", Resources.getString("k8"));
            assertEquals("ends\\\\", Resources.getString("k9"));
            assertEquals("ten", Resources.getString("k10"));
            assertEquals("", Resources.getString("missing"));
            assertEquals("???", Messages.get("missing"));
            assertFalse(((Hashtable) table.get(null)).containsKey("#"));
        } finally {
            table.set(null, null);
        }
    }

    @Test
    public void datePatternsFollowTheirDirectives() {
        Calendar morning = Calendar.getInstance();
        morning.set(2005, Calendar.MARCH, 7, 9, 5, 2);
        long t = morning.getTimeInMillis();
        assertEquals("2005-3-7", AppSettings.formatDate(t));
        // Month and day are unpadded, time fields two digits; %q and the trailing % add nothing.
        assertEquals("2005-3-7 09:05:02 5 09am AM", AppSettings.formatDateWithPattern(t, "%Y-%m-%d %H:%i:%s %y %h%a %A%q%"));
        Calendar evening = Calendar.getInstance();
        evening.set(2010, Calendar.DECEMBER, 31, 14, 30, 45);
        // Hour 14 gives 02 under %h; at hour 12 %h stays 12 and %a reads pm.
        assertEquals("14 02pm PM", AppSettings.formatDateWithPattern(evening.getTimeInMillis(), "%H %h%a %A"));
        evening.set(Calendar.HOUR_OF_DAY, 12);
        assertEquals("12 12pm", AppSettings.formatDateWithPattern(evening.getTimeInMillis(), "%H %h%a"));
        assertNull(AppSettings.formatDateWithPattern(t, null));
    }
}
