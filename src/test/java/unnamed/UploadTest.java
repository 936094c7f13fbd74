/*
 * Runs the uploader end to end against a local photo service on a fixed port, marking photos,
 * filling the send dialog and checking what the service stored. It also checks the alerts for a
 * refused account, a missing service and a cancelled upload, and the frame drawn around sent
 * photos after a restart. Each test gets three fresh photos from setUp and stops any server it
 * started in tearDown. Further tests feed the upload client a stream that yields short reads, and
 * check the digest, Base64 and link-parsing helpers on their own.
 */
package unnamed;

import static org.junit.Assert.*;

import com.seltera.j2me.photouploader.UploaderMIDlet;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PhotoService;

public class UploadTest {
    /**
     * The cancel test also writes 18089 into the feed it serves, so both must change together.
     */
    private static final int PORT = 18089;
    /**
     * The offsets make c the newest, b the next and a the oldest, so the grid shows c, b, a and
     * photos[i] is the i-th cell.
     */
    private static final long T0 = 1600000000000L;
    /** Colour of the images in src/main/resources/img/uploaded_*.png. */
    private static final int SENT_FRAME = 0x22aa44;
    private Phone phone;
    private File received;
    private HttpServer service;
    private File[] photos;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // PhotoService writes N.jpg and N.txt into this folder for each accepted post, counting
        // from 1.
        received = new File(Phone.HOME, "received");
        photos = new File[] {phone.photo("c.jpg", Color.RED, T0 + 2000000),
            phone.photo("b.jpg", Color.GREEN, T0 + 1000000), phone.photo("a.jpg", Color.BLUE, T0)};
    }

    @After
    public void tearDown() {
        // Tests that never start a server leave service null; stopping with no delay frees the
        // port for the next test.
        if (service != null) {
            service.stop(0);
        }
    }

    private void startService() throws Exception {
        // The service accepts only alice with password secret, so send("wrong", ...) is refused
        // with 401.
        service = new PhotoService("alice", "secret", received).start(PORT);
    }

    /** Types into the focused field of the active dialog through its TextBox. */
    private void type(TextInputField field, String text) throws InterruptedException {
        phone.key(-5);
        // The field's TextBox must be the displayed screen before its text is set; saving then
        // goes straight through the field's own command handler.
        Phone.await(() -> phone.current() == field.textBox);
        field.textBox.setString(text);
        field.commandAction(field.saveCommand, field.textBox);
    }

    /** Marks the first photos, opens Send, types title and message and presses Continue. */
    private UploaderMIDlet send(String password, int marks) throws Exception {
        UploaderMIDlet midlet = phone.startGrid("alice", password);
        for (int i = 0; i < marks; i++) {
            // Each mark is followed by a move right so the next mark lands on the next cell; with
            // marks 2 the cells c and b are marked.
            phone.key(-5);
            phone.game(Canvas.RIGHT);
        }
        midlet.commandAction(UploaderMIDlet.sendCommand, midlet.navigator);
        assertSame(midlet.blogDialog, midlet.navigator.activeWidget);
        type(midlet.titleField, "Sun & sand");
        // Moves focus from the title field to the message field before the second text is typed.
        phone.game(Canvas.DOWN);
        type(midlet.messageField, "At the <sea>");
        phone.key(-6);
        return midlet;
    }

    private String details(Alert alert) throws InterruptedException {
        phone.midlet.commandAction(UploaderMIDlet.detailsCommand, alert);
        // Phone.await polls until the lambda yields the Form opened by the details command; its
        // first item holds the explanation.
        Form form = (Form) Phone.await(() -> phone.current() instanceof Form ? phone.current() : null);
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void sendPostsEachMarkedPhotoAndRemembersItAsSent() throws Exception {
        startService();
        UploaderMIDlet midlet = send("secret", 2);
        assertEquals("2/2 photos sent.", phone.alert(AlertType.INFO).getString());
        for (int n = 1; n <= 2; n++) {
            // File 1.jpg holds photos[1] (b) and 2.jpg holds photos[0] (c), so the second marked
            // cell is posted before the first and the service numbers posts as they arrive.
            assertArrayEquals(Files.readAllBytes(photos[2 - n].toPath()),
                    Files.readAllBytes(new File(received, n + ".jpg").toPath()));
            // The service reads these values back through an XML parser, so the & and < come out
            // intact only if the posted body carries them escaped.
            assertEquals("title: Sun & sand\nsummary: At the <sea>\n",
                    new String(Files.readAllBytes(new File(received, n + ".txt").toPath())));
        }
        assertFalse(new File(received, "3.jpg").exists());
        // After a successful send the marks are cleared, Send stays in the grid's menu and no
        // progress bar is left in the navigator.
        assertEquals(0, midlet.selection.selectedCount);
        assertTrue(midlet.fileBrowser.menu.commands.contains(UploaderMIDlet.sendCommand));
        for (Object widget : midlet.navigator.items) {
            assertFalse("progress bar removed", widget instanceof ProgressBar);
        }

        // The sent state survives a restart, so it is stored rather than held in memory: cells 0
        // and 1 (c, b) are sent and a is not.
        midlet = phone.restart();
        assertTrue(midlet.selection.getItem(0).uploaded);
        assertTrue(midlet.selection.getItem(1).uploaded);
        assertFalse(midlet.selection.getItem(2).uploaded);
        PhotoGrid grid = midlet.fileBrowser;
        Image screen = phone.paint();
        int[] edge = new int[1];
        // Reads one pixel just left of the first cell, 5 pixels below its top; it lies on the
        // frame of c, which was sent.
        screen.getRGB(edge, 0, 1, grid.marginx - 1, midlet.navigator.topOffset + grid.marginy + 5, 1, 1);
        assertEquals(SENT_FRAME, edge[0] & 0xffffff);
        // The frame is a 2-pixel border: the cell area minus the area shrunk by 4 in each
        // direction, so a 40x30 cell gives 1200 - 36*26 = 264 pixels. Two photos were sent, and a
        // framed unsent photo would raise the count.
        int frame = grid.THUMB_X * grid.THUMB_Y - (grid.THUMB_X - 4) * (grid.THUMB_Y - 4);
        assertEquals("a frame around each sent photo only", 2 * frame, Phone.countPixels(screen, SENT_FRAME));
    }

    @Test
    public void sendWithNothingMarkedShowsTheInfo() throws Exception {
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        midlet.commandAction(UploaderMIDlet.sendCommand, midlet.navigator);
        assertEquals("No files selected. Mark photos first.", phone.alert(AlertType.INFO).getString());
        assertNull(midlet.blogDialog);
    }

    @Test
    public void wrongPasswordShowsTheRefusalWithItsDetails() throws Exception {
        startService();
        // A wrong password gives a wrong digest; the service answers 401, which the details text
        // reports, and stores nothing.
        send("wrong", 1);
        Alert error = phone.alert(AlertType.ERROR);
        assertEquals("The photo could not be sent.", error.getString());
        assertEquals("Wrong account or password (401). Check the settings.", details(error));
        assertFalse(new File(received, "1.jpg").exists());
    }

    @Test
    public void noServiceShowsCannotConnect() throws Exception {
        // No server listens on PORT here, so the connection fails.
        send("secret", 1);
        Alert error = phone.alert(AlertType.ERROR);
        assertEquals("Cannot connect to the photo service.", error.getString());
        assertTrue(details(error).startsWith("The photo service did not answer."));
    }

    @Test
    public void cancelDuringTheUploadEndsItWithNothingSent() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The feed points the post URL at /slow, which reads the whole body and then holds its
        // answer on the latch for up to 10 seconds, keeping the upload waiting for the answer.
        service = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        service.createContext("/atom", exchange -> {
            byte[] doc = "<feed><link rel=\"service.post\" href=\"http://localhost:18089/slow\"/></feed>".getBytes();
            exchange.sendResponseHeaders(200, doc.length);
            exchange.getResponseBody().write(doc);
            exchange.close();
        });
        service.createContext("/slow", exchange -> {
            exchange.getRequestBody().readAllBytes();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        service.start();
        UploaderMIDlet midlet = send("secret", 1);
        ProgressBar progress = Phone.await(() -> midlet.progressScreen);
        // At this point the whole file is sent: the bar is indeterminate and its max is the byte
        // length of c, the first cell.
        Phone.await(() -> progress.indeterminate && "Waiting for the answer...".equals(progress.subtitle));
        assertEquals("File 1/1", progress.title);
        assertEquals((int) photos[0].length(), progress.max);
        // Key -7 is pressed while the answer is held back.
        phone.key(-7);
        // The cancel error is shown, then the count of photos sent replaces it: none here.
        assertEquals("0/1 photos sent.", phone.alert(AlertType.INFO).getString());
        // Releases the held handler so it can answer and the server can stop in tearDown.
        answer.countDown();
        assertFalse(midlet.selection.getItem(0).uploaded);
        assertNull(midlet.progressScreen);
    }

    @Test
    public void aPhotoReadInShortPiecesArrivesWhole() throws Exception {
        startService();
        UploaderMIDlet midlet = phone.startGrid("alice", "secret");
        // The client gets the post URL directly, so no GET of /atom happens.
        midlet.showProgress();
        byte[] photo = Files.readAllBytes(photos[0].toPath());
        // Each read returns at most 100 bytes, so the file arrives whole only if the upload keeps
        // reading until the stated length is reached.
        InputStream pieces = new ByteArrayInputStream(photo) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        new HttpClient().upload("http://localhost:" + PORT + "/atom/post", new DataInputStream(pieces), "c.jpg",
                photo.length, midlet);
        assertArrayEquals(photo, Files.readAllBytes(new File(received, "1.jpg").toPath()));
    }

    @Test
    public void digestPartsGiveTheKnownValues() {
        // Fixed expected values: the hex of an MD5, a SHA-1 digest through Logger's Base64, and
        // Base64 padding, where two input bytes give one '=' and one byte gives two.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", MD5.toHex(new MD5("secret".getBytes()).digest()));
        Sha1Digest sha1 = new Sha1Digest();
        // The digest field is read only after reset, update and finish have run in that order.
        sha1.reset();
        sha1.update("abc".getBytes());
        sha1.finish();
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", Logger.encodeString(new String(sha1.digest)));
        assertEquals("TWE=", Logger.encodeString("Ma"));
        assertEquals("TQ==", Logger.encodeString("M"));
    }

    @Test
    public void linkParserReadsTheLinksInOrderAndRejectsBrokenMarkup() {
        LinkParser parser = new LinkParser();
        // The linkage element must not count as a link, quotes may be single or double, and a '>'
        // inside a value must not end the tag; only the two link elements are kept, in document
        // order.
        parser.parse("<?xml version=\"1.0\"?>\n<feed>\n<linkage href=\"x\"/>\n"
                + "<link rel='service.post' href=\"http://h/post\" title=\"a > b\"/>\n<link href=\"/second\"></link></feed>");
        assertEquals(2, parser.links.size());
        LinkParser first = (LinkParser) parser.links.firstElement();
        assertEquals("http://h/post", first.getAttribute("href"));
        assertEquals("service.post", first.getAttribute("rel"));
        assertEquals("a > b", first.getAttribute("title"));
        assertEquals("/second", ((LinkParser) parser.links.elementAt(1)).getAttribute("href"));
        try {
            new LinkParser().parse("<feed>\n<link href=\"/a\"\n</feed>");
            fail();
        } catch (XmlParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
        }
        try {
            new LinkParser().parse("<link href=/a/>");
            fail();
        } catch (XmlParseException e) {
            assertTrue(e.getMessage().contains("a link-tag"));
        }
    }
}
