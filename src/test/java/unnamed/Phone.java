package unnamed;

import com.seltera.j2me.photouploader.UploaderMIDlet;
import stubs.PhoneLauncher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Runs the MIDlet in MicroEmulator's headless mode on a phone whose storage and record stores
 * live in a folder of their own, and presses its keys.
 */
public final class Phone {
    /**
     * Absolute, because it becomes user.home and the photo folder is reached through it, so every
     * path stays the same whatever folder the tests run from.
     */
    public static final File HOME = new File("target/phone").getAbsoluteFile();
    public static final File PHOTOS = new File(HOME, ".microemulator/filesystem/c/photos");

    static {
        // This runs when the class loads, before any phone starts, so MicroEmulator puts its
        // storage and record stores under HOME and not under the real home folder.
        System.setProperty("user.home", HOME.getPath());
    }

    public UploaderMIDlet midlet;

    /** A phone with empty storage and no record stores. */
    public Phone() throws IOException {
        // Removes the record stores and photos of any earlier test, so settings stored by one test
        // never reach the next.
        delete(HOME);
        PHOTOS.mkdirs();
        // A second storage root, e, exists but holds nothing.
        new File(HOME, ".microemulator/filesystem/e").mkdirs();
    }

    /** Deletes the tree; a file that a MIDlet of an earlier test still writes may come and go. */
    private static void delete(File file) {
        // This is null for a plain file or for a folder that has already gone. The result of
        // delete is ignored, because another MIDlet may still be writing here.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Writes a small JPEG into the phone's photo folder, modified at the given time. */
    public File photo(String name, Color color, long modified) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        File file = new File(PHOTOS, name);
        ImageIO.write(image, "jpg", file);
        // The grid sorts by this time, so tests give the times to set the order.
        file.setLastModified(modified);
        return file;
    }

    /** Writes a JPEG of noise, too large to be loaded whole, with an EXIF thumbnail when given. */
    public File largePhoto(String name, Color thumbnailColor, long modified) throws IOException {
        // Random noise compresses badly, so the JPEG stays large. Seed 1 gives the same bytes on
        // every run.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] main = jpeg.toByteArray();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream data = new java.io.DataOutputStream(out);
        // This writes the start marker. The main JPEG is then copied without its own marker, so
        // the APP1 segment sits right after it.
        data.writeShort(0xFFD8);
        if (thumbnailColor != null) {
            // The thumbnail passes through the photo folder under this name and is deleted before
            // the phone starts.
            File thumbnail = photo("thumbnail.tmp", thumbnailColor, 0);
            byte[] thumb = Files.readAllBytes(thumbnail.toPath());
            thumbnail.delete();
            // APP1 "Exif": TIFF header, an empty first directory, then a second directory whose
            // two entries give the thumbnail's offset and length.
            data.writeShort(0xFFE1);
            // The segment length counts its own 2 bytes. It is 6 for "Exif\0\0", 8 for the TIFF
            // header, 2+4 for the empty directory, 2+24+4 for a directory of two 12-byte entries,
            // and then the thumbnail. The total must stay below 65536.
            data.writeShort(2 + 6 + 8 + 2 + 4 + 2 + 24 + 4 + thumb.length);
            data.writeBytes("Exif\0\0");
            data.writeBytes("MM");
            data.writeShort(42);
            data.writeInt(8);
            data.writeShort(0);
            // The second directory starts at 14 = 8 (header) + 2 (count) + 4 (this offset).
            data.writeInt(14);
            data.writeShort(2);
            data.writeShort(0x0201);
            data.writeShort(4);
            data.writeInt(1);
            // The thumbnail starts at 44 = 14 + 2 + 24 + 4, counted from the TIFF header, which is
            // where it is written below.
            data.writeInt(44);
            data.writeShort(0x0202);
            data.writeShort(4);
            data.writeInt(1);
            data.writeInt(thumb.length);
            data.writeInt(0);
            data.write(thumb);
        }
        // This skips the main JPEG's own start marker, which was written above.
        data.write(main, 2, main.length - 2);
        File file = new File(PHOTOS, name);
        Files.write(file.toPath(), out.toByteArray());
        file.setLastModified(modified);
        return file;
    }

    /** Starts the MIDlet with the file-read permission granted, as the README's start does. */
    public UploaderMIDlet start() {
        PhoneLauncher.grantFileRead();
        return launch();
    }

    /** Starts the MIDlet with whatever permission the phone holds. */
    public UploaderMIDlet launch() {
        // Record stores are kept in files under HOME, so restart reads back what an earlier launch
        // stored.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
            "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
            "com.seltera.j2me.photouploader.UploaderMIDlet"});
        midlet = (UploaderMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Ends the MIDlet and starts it again on the same storage and record stores. */
    public UploaderMIDlet restart() {
        midlet.destroyApp(true);
        return launch();
    }

    /** Stores account and password the way the Settings screen's Accept does. */
    public void storeSettings(String account, String password) {
        midlet.showSettings();
        midlet.accountField.setText(account);
        midlet.passwordField.setText(password);
        midlet.commandAction(UploaderMIDlet.acceptCommand, midlet.navigator);
    }

    /** Paints the whole canvas, as the phone's screen does, and returns the picture. */
    public Image paint() {
        Image screen = Image.createImage(midlet.navigator.getWidth(), midlet.navigator.getBaseHeight());
        midlet.navigator.paint(screen.getGraphics());
        return screen;
    }

    /** Number of pixels of the image that have the colour. */
    static int countPixels(Image screen, int colour) {
        int[] row = new int[screen.getWidth()];
        int count = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) {
                // The mask drops alpha, so colour is given as 0xRRGGBB.
                count += (pixel & 0xffffff) == colour ? 1 : 0;
            }
        }
        return count;
    }

    /** Starts the MIDlet with settings stored, so that it shows the grid. */
    public UploaderMIDlet startGrid(String account, String password) throws InterruptedException {
        start();
        storeSettings(account, password);
        settle();
        return midlet;
    }

    /** Waits until the display has shown every screen asked for so far. */
    public void settle() throws InterruptedException {
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the screen changes already queued on the event thread. After 10
        // s the wait ends without failing.
        Display.getDisplay(midlet).callSerially(shown::countDown);
        shown.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * The MIDlet's alert once it has the given type. MicroEmulator shows an alert at once but
     * another screen only on its event thread, so a screen asked for just before can still cover
     * the alert there; the alert itself is what the MIDlet showed.
     */
    public Alert alert(AlertType type) throws Exception {
        // The field is read by reflection because the test cannot reach it directly.
        java.lang.reflect.Field field = UploaderMIDlet.class.getDeclaredField("alert");
        field.setAccessible(true);
        return (Alert) await(() -> {
            try {
                Alert alert = (Alert) field.get(midlet);
                // Null keeps await polling until an alert of this type is set.
                return alert != null && alert.getType() == type ? alert : null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * This takes the permission away for the next launch. start would grant it again.
     */
    public static void deny() {
        MIDletSystemProperties.setPermission(PhoneLauncher.FILE_READ, 0);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a key on the screen as the user sees it: painted first, as widgets lay out there. */
    public void key(int keyCode) {
        // Painting first lays the widgets out, so the key reaches what a user would see.
        paint();
        midlet.navigator.keyPressed(keyCode);
    }

    public void game(int action) {
        key(midlet.navigator.getKeyCode(action));
    }

    /** Waits up to ten seconds for the condition. */
    public static <T> T await(Supplier<T> condition) throws InterruptedException {
        // 200 tries at 50 ms each give ten seconds. Null and FALSE count as not met; any other
        // value is returned.
        for (int i = 0; i < 200; i++) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
