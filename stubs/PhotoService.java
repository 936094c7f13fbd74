/*
 * Stand-in for the photo service the uploader posts to: a small HTTP server on this machine,
 * started with one account. GET of the introspection path (/atom) answers a document whose first
 * link names the post URL. A POST of a SOAP envelope to that URL is read as XML: the service checks
 * the WSSE UsernameToken (PasswordDigest = Base64(SHA-1(nonce + created + hex MD5 of the password))),
 * decodes the base64 content and stores the JPEG as N.jpg with its title and summary in N.txt. It
 * answers 201, 401 on an unknown user or a wrong digest, and 400 on a malformed body.
 *
 * Start: java stubs/PhotoService.java ACCOUNT PASSWORD FOLDER [PORT]   (PORT defaults to 18089)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PhotoService {
    private final String account;
    private final String password;
    private final File folder;
    private int stored = 0;

    public PhotoService(String account, String password, File folder) {
        this.account = account;
        this.password = password;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 18089;
        new PhotoService(args[0], args[1], new File(args[2])).start(port);
        System.out.println("Photo service for " + args[0] + " on port " + port + ", storing into " + args[2]);
    }

    public HttpServer start(int port) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/atom", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String postUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/atom/post";
                answer(exchange, 200, "<?xml version=\"1.0\"?>\n<feed xmlns=\"http://purl.org/atom/ns#\">\n"
                        + "<link rel=\"service.post\" type=\"application/x.atom+xml\" href=\"" + postUrl
                        + "\" title=\"" + account + "\"/>\n</feed>\n");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                answer(exchange, post(body), "");
            }
        } catch (Exception e) {
            answer(exchange, 500, e.toString());
        }
    }

    /** Checks and stores one posted entry; returns the HTTP status. */
    synchronized int post(String text) throws Exception {
        Document body;
        try {
            body = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text)));
        } catch (SAXException e) {
            return 400;
        }
        String user = element(body, "wsse:Username");
        String digest = element(body, "wsse:Password");
        String nonce = element(body, "wsse:Nonce");
        String created = element(body, "wsu:Created");
        String title = element(body, "title");
        String summary = element(body, "summary");
        String content = element(body, "content");
        if (user == null || digest == null || nonce == null || created == null || title == null
                || summary == null || content == null) {
            return 400;
        }
        if (!account.equals(user) || !expectedDigest(nonce, created).equals(digest.trim())) {
            return 401;
        }
        byte[] photo;
        try {
            photo = Base64.getMimeDecoder().decode(content.trim());
        } catch (IllegalArgumentException e) {
            return 400;
        }
        do {
            stored++;
        } while (new File(folder, stored + ".jpg").exists());
        Files.write(new File(folder, stored + ".jpg").toPath(), photo);
        Files.write(new File(folder, stored + ".txt").toPath(),
                ("title: " + title + "\nsummary: " + summary + "\n").getBytes(StandardCharsets.ISO_8859_1));
        return 201;
    }

    private String expectedDigest(String nonce, String created) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1")
                .digest((nonce + created + hex).getBytes(StandardCharsets.ISO_8859_1));
        return Base64.getEncoder().encodeToString(sha1);
    }

    /** Text of the first element of that name in the posted document, or null if there is none. */
    private static String element(Document body, String name) {
        NodeList found = body.getElementsByTagName(name);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
