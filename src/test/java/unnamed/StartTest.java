/*
 * Checks what the uploader shows when it starts, driving it through the Phone helper: the settings
 * dialog on a first run, the photo grid sorted newest first once settings are stored, and only a
 * permission screen when file access is denied.
 */
package unnamed;

import static org.junit.Assert.*;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import java.awt.Color;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunShowsSettingsThenTheGridNewestFirst() throws Exception {
        // The photos are created out of time order, so the expected grid order new, mid, old comes
        // only from sorting by time, largest first (1700000000000 > 1300000000000 >
        // 1000000000000).
        Phone phone = new Phone();
        phone.photo("old.jpg", Color.RED, 1000000000000L);
        phone.photo("new.jpg", Color.BLUE, 1700000000000L);
        phone.photo("mid.jpg", Color.GREEN, 1300000000000L);
        UploaderMIDlet midlet = phone.start();
        assertSame(midlet.settingsDialog, midlet.navigator.activeWidget);
        // With no stored account the settings dialog is the active widget right after start; the
        // wait then holds until the navigator is the displayed screen.
        Phone.await(() -> phone.current() == phone.midlet.navigator);

        phone.storeSettings("alice", "secret");
        midlet = phone.restart();
        assertSame(midlet.fileBrowser, midlet.navigator.activeWidget);
        assertNull(midlet.settingsDialog);
        PhotoList list = midlet.selection;
        assertEquals(3, list.getCount());
        assertTrue(list.getItem(0).label.endsWith("/new.jpg"));
        assertTrue(list.getItem(1).label.endsWith("/mid.jpg"));
        assertTrue(list.getItem(2).label.endsWith("/old.jpg"));
        Menu menu = midlet.fileBrowser.menu;
        assertEquals("Mark", menu.getOkCommand().getLabel());
        assertEquals("Exit", menu.getCancelCommand().getLabel());
        assertTrue(menu.isOptionsShown());
    }

    @Test
    public void withoutFileAccessOnlyThePermissionScreenWithExit() throws Exception {
        Phone phone = new Phone();
        phone.photo("a.jpg", Color.RED, 1000000000000L);
        // Access is denied before launch, so no grid is built and the permission list has no items
        // and the shared exit command as its only command.
        Phone.deny();
        UploaderMIDlet midlet = phone.launch();
        assertNull(midlet.fileBrowser);
        ListScreen screen = (ListScreen) midlet.navigator.activeWidget;
        assertEquals("No permission", screen.title);
        assertEquals(0, screen.menu.size());
        Command exit = screen.menu.getCancelCommand();
        assertSame(UploaderMIDlet.exitCommand, exit);
        assertNull(screen.menu.getOkCommand());
        assertNull(screen.menu.getCurrentCommand());
    }
}
