/*
 * Posts a file to a server as one HTTP POST whose body is a SOAP envelope: a WS-Security
 * UsernameToken header with a nonce, a UTC timestamp and a SHA-1 password digest, followed by an
 * Atom entry whose content element holds the file in Base64. upload writes the header and body
 * text first. It then streams the file through Logger.encodeChunk in 1500-byte buffers, writes the
 * closing footer and checks the response code, updating the midlet's progress screen as it goes.
 * The open connection and streams are kept in instance fields, so closeStreams can close whatever
 * upload still holds. httpGet is a separate static helper that fetches a URL and returns its body
 * as text.
 */
package unnamed;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Handles HTTP connections.
 */
public final class HttpClient {
    /**
     * Set while an upload runs and reset to null once closed, so a later close in closeStreams or
     * the finally block skips it.
     */
    private HttpConnection connection = null;
    private DataOutputStream requestStream = null;
    private InputStream responseStream = null;
    private DataInputStream fileStream = null;

    /**
     * Each stream is closed in its own try, so a failure closing one never stops the others from
     * being closed; a field is nulled only after its close succeeds.
     */
    public final void closeStreams() {
        try {
            if (responseStream != null) {
                responseStream.close();
                responseStream = null;
            }
        } catch (final Exception ex) {
        } // do nothing
        try {
            if (requestStream != null) {
                requestStream.close();
                requestStream = null;
            }
        } catch (final Exception ex) {
        } // do nothing
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (final Exception ex) {
        } // do nothing
        try {
            if (fileStream != null) {
                fileStream.close();
                fileStream = null;
            }
        } catch (final Exception ex) {
        } // do nothing
    }

    /**
     * Synchronized, so two uploads on one client never share the connection fields at once. From
     * here on this method owns the file stream and closes it on every exit path. It returns
     * normally on 200, 201 or 202. A ClassCastException from a URL that does not open an
     * HttpConnection is printed and swallowed, so the caller also sees a normal return in that
     * case.
     */
    public final synchronized void upload(final String postURL,
            final DataInputStream file,
            final String filename,
            final long fileSize,
            final UploaderMIDlet midlet) throws HttpException, IOException,
            ConnectionNotFoundException {
        try {
            ProgressBar progressBar = null;
            if (midlet != null) {
                progressBar = midlet.progressScreen;
            }
            // The third argument asks Connector for timeout exceptions.
            connection = (HttpConnection) Connector.open(postURL,
                    Connector.READ_WRITE, true);
            // HTTP Headers
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type",
            "application/x.atom+xml");
            connection.setRequestMethod(HttpConnection.POST);

            final StringBuffer soapHeader = new StringBuffer();

            // A WSSE PasswordDigest is computed over the nonce and Created values, so the exact
            // strings written into the header below are the ones hashed here.
            final String NONCE = createNonce();
            System.out.println("NONCE: " + NONCE);
            final String date = formatDate(new Date());
            System.out.println("DATE: " + date);

            final String password = AppSettings.getPassword();
            // The digest does not hash the password itself. It hashes the hex form of the digest
            // that MD5 computes from the password's bytes.
            final byte[] digest = new MD5(password.getBytes()).digest();

            // The nonce, the timestamp and the hashed password are concatenated in that order
            // before hashing; see digestPassword.
            final String passwordDigest = digestPassword(NONCE, date,
                    MD5.toHex(digest));

            soapHeader.append("<?xml version=\"1.0\"?>");
            soapHeader.append("<soap:Envelope");
            soapHeader.append(" xmlns:soap=\""
                    + "http://schemas.xmlsoap.org/soap/envelope/" + "\"");
            soapHeader.append(" xmlns:wsu=\""
                    + "http://schemas.xmlsoap.org/ws/2002/07/utility" + "\"");
            soapHeader.append(" xmlns:wsse=\""
                    + "http://schemas.xmlsoap.org/ws/2002/07/secext" + "\">");
            soapHeader.append("\n<soap:Header>");
            soapHeader.append("\n<wsse:Security>");
            soapHeader.append("\n<wsse:UsernameToken>");
            soapHeader.append("\n<wsse:Username>" + AppSettings.getUserName()
                    + "</wsse:Username>");
            soapHeader
                    .append("\n<wsse:Password Type=\"wsse:PasswordDigest\">");
            soapHeader.append(passwordDigest);
            soapHeader.append("</wsse:Password>");
            soapHeader.append("\n<wsse:Nonce>");
            soapHeader.append(NONCE);
            soapHeader.append("</wsse:Nonce>");
            soapHeader.append("\n<wsu:Created>");
            soapHeader.append(date);
            soapHeader.append("</wsu:Created>");
            soapHeader.append("</wsse:UsernameToken>");
            soapHeader.append("</wsse:Security>");
            soapHeader.append("</soap:Header>");

            final StringBuffer soapBody = new StringBuffer();
            soapBody.append("<soap:Body>");
            soapBody
                    .append("<entry xmlns=\"http://purl.org/atom/ns#\" xmlns:photo=\"http://sixapart.com/atom/photo#\">");
            // Title and message pass through escape so that an '&' or '<' in user text cannot
            // break the XML.
            soapBody.append("<title>" + escape(midlet.getTitle()) + "</title>");
            soapBody.append("<summary>" + escape(midlet.getMessage()) + "</summary>");
            // Everything written after this opening tag and before the footer is the Base64 file
            // data, so nothing else may go to requestStream in between.
            soapBody.append("<content mode=\"base64\" type=\"image/jpeg\">");

            final StringBuffer soapFooter = new StringBuffer();
            soapFooter.append("</content>\n");
            soapFooter.append("</entry>\n");
            soapFooter.append("</soap:Body>");
            soapFooter.append("</soap:Envelope>");

            final String footers = soapFooter.toString();

            //determine the content type
            String type = null;
            // type holds the lowercase extension, e.g. "photo.JPG" gives "jpg"; a name with no dot
            // leaves it null.
            final int lastdot = filename.lastIndexOf('.');
            if (lastdot >= 0) {
                type = filename.substring(lastdot + 1).toLowerCase();
            }

            // Write all the data
            requestStream = connection.openDataOutputStream();

            requestStream.write(soapHeader.toString().getBytes());
            requestStream.write(soapBody.toString().getBytes());
            System.out.println(soapHeader.toString());
            System.out.println(soapBody.toString());
            System.out.println(soapFooter.toString());

            // Initialize progress
            if (fileSize > 0) {
                // With a known size the bar counts raw bytes up to fileSize, cast to int. With a
                // size of zero or less no maximum is set and start() is called instead.
                if (progressBar != null) {
                    progressBar.setMax((int) fileSize);
                }
            } else if (progressBar != null) {
                progressBar.start();
            }

            // Base64 encode file
            int read = 0;
            int position = 0;

            // 1500 is a multiple of 3, so a full buffer splits into exactly 500 groups of 3 bytes.
            // This keeps '=' padding out of the Base64 stream except after the final, partial
            // buffer.
            final byte[] buffer = new byte[1500];

            final byte[] chunk = new byte[3];
            final byte[] chunkEncoded = new byte[4];

            if (progressBar != null) {
                progressBar.setSubtitle(Messages.get("S_SENDING_FILE"));
            }
            fileStream = file;
            if (fileStream == null) {
                throw new IOException("File not found");
            }
            read = fileStream.read(buffer, position, 1500);
            while (read >= 0) {
                // A short read is topped up, so only the file's last piece can end in padding.
                int more = 0;
                // Short reads are topped up until the buffer is full or read returns 0 or -1, e.g.
                // reads of 1000 and then 500 bytes become one 1500-byte pass.
                while (read < 1500 && (more = fileStream.read(buffer, read, 1500 - read)) > 0) {
                    read += more;
                }
                position = 0;
                // Each 3 bytes become 4 Base64 characters, so a full buffer writes 500 groups,
                // 2000 characters in all.
                for (int i = 0; i < (read / 3); i++) {
                    System.arraycopy(buffer, position, chunk, 0, 3);
                    Logger.encodeChunk(chunk, 0, 3, chunkEncoded, 0);
                    requestStream.write(chunkEncoded, 0, 4);
                    position += 3;
                }
                // The 1 or 2 leftover bytes are encoded with '=' padding, e.g. a final read of 7
                // bytes gives 2 full groups and then one group of 1 byte that ends in "==".
                if ((read % 3) > 0) {
                    System.arraycopy(buffer, position, chunk, 0, read % 3);
                    Logger.encodeChunk(chunk, 0, read % 3, chunkEncoded, 0);
                    requestStream.write(chunkEncoded, 0, 4);
                }

                System.out.println("," + read + "");
                if (progressBar != null) {
                    // Advances by raw file bytes, which matches the maximum set from fileSize, not
                    // by the encoded length.
                    progressBar.increment(read);
                }

                // Each new read starts at offset 0 again; a return of -1 ends the loop.
                read = fileStream.read(buffer, 0, 1500);
            }

            fileStream.close();
            // The footer closes the content, entry, body and envelope elements after the file
            // data.
            requestStream.write(footers.getBytes());

            // update progress
            if (progressBar != null) {
                progressBar.setSubtitle(Messages.get("S_SENDING_FILE"));
                progressBar.setSubtitle(Messages.get("S_WAITING"));
                midlet.startProgressAnimation();
            }

            // Closing the output stream finishes the request body before getResponseCode reads the
            // server's status.
            requestStream.close();
            final int responseCode = connection.getResponseCode();

            System.out.println(responseCode + ":"
                    + connection.getResponseMessage());

            midlet.progressScreen.stopAnimation();

            // Any status other than 200, 201 or 202 becomes an HttpException carrying the server's
            // message and code.
            if (responseCode != HttpConnection.HTTP_ACCEPTED
                    && responseCode != HttpConnection.HTTP_OK
                    && responseCode != HttpConnection.HTTP_CREATED) {
                throw new HttpException(connection.getResponseMessage(),
                        responseCode);
            }
        } catch (final ClassCastException e) {
            System.out.println("Error");
            e.printStackTrace();
            return;
        }

        finally {

            // Cleanup matches closeStreams, and each field is nulled after closing so that a later
            // closeStreams call does not close it again.
            try {
                if (fileStream != null) {
                    fileStream.close();
                    fileStream = null;
                }
            } catch (final Exception ex) {
            } // nothing to do
            try {
                if (requestStream != null) {
                    requestStream.close();
                    requestStream = null;
                }
            } catch (final Exception ex) {
            } // nothing to do
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (final Exception ex) {
            } // nothing to do
            midlet.stopProgressAnimation();
        }
    }

    /**
     * Opens the URL read-only, sends a GET and returns the body as text. 200, 201 and 202 are
     * accepted. A 500 raises HttpException with that code, and any other status raises IOException
     * naming it. A URL whose connection is not an HttpConnection raises IllegalArgumentException.
     */
    public static synchronized String httpGet(final String getURL)
            throws IOException, HttpException {
        int responseCode;
        HttpConnection connection = null;
        InputStream responseStream = null;
        final StringBuffer content = new StringBuffer();
        int read = 0;
        try {
            connection = (HttpConnection) Connector.open(getURL,
                    Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            if (((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK)
                    && (responseCode != HttpConnection.HTTP_ACCEPTED)
                    && (responseCode != HttpConnection.HTTP_CREATED)) {
                if (responseCode == HttpConnection.HTTP_INTERNAL_ERROR) {
                    throw new HttpException(responseCode);
                } else {
                    throw new IOException(
                            "HTTP response code: " + responseCode);
                }
            }
            responseStream = connection.openInputStream();
            // Get response message if any
            int len = (int) connection.getLength();
            // With a known Content-Length the body is read into one array of that size and decoded
            // as UTF-8, falling back to the platform default if that decoding fails.
            if (len > 0) {
                int actual = 0;
                int bytesread = 0;
                byte[] data = new byte[len];
                while ((bytesread != len) && (actual != -1)) {
                    actual = responseStream
                            .read(data, bytesread, len - bytesread);
                    bytesread += actual;
                }
                try {
                    content.append(new String(data, "utf-8"));
                } catch (final Exception ex) {
                    content.append(new String(data));
                }
            } else {
                // Without a length each byte is appended as one char, so bytes above 0x7F become
                // single Latin-1 characters rather than decoded UTF-8.
                while ((read = responseStream.read()) != -1) {
                    content.append((char) read);
                }
            }
        } catch (final ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            // Closed in finally so that the connection is released on error paths as well.
            if (responseStream != null) {
                responseStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        System.out.println(content.toString());
        return content.toString();
    }

    /**
     * Returns Base64(SHA-1(nonce + created + password)), the WSSE PasswordDigest form; upload
     * passes the hex MD5 string as password.
     */
    private static String digestPassword(final String nonce,
            final String created, final String password) {
        final StringBuffer digest = new StringBuffer();
        digest.append(nonce);
        digest.append(created);
        digest.append(password);

        final Sha1Digest sha1 = new Sha1Digest();
        sha1.reset();
        sha1.update(digest.toString().getBytes());
        sha1.finish();

        // Base64 of the raw SHA-1 digest
        return Logger.encodeString(new String(sha1.digest));
    }

    /** Writes the markup characters of a text as the entities that XML reads back. */
    private static String escape(final String text) {
        // Only &, < and > are replaced, which is enough inside element text; e.g. "A & B" becomes
        // "A &amp; B".
        final StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '&') {
                buf.append("&amp;");
            } else if (c == '<') {
                buf.append("&lt;");
            } else if (c == '>') {
                buf.append("&gt;");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private static String createNonce() {
        // A new Random is made on each call, and the nonce is the decimal string of the absolute
        // value of one random long.
        final Random random = new Random();
        return "" + Math.abs(random.nextLong());
    }

    /**
     * Formats the date as YYYY-MM-DDThh:mm:ssZ and zero-pads each field below 10. Calendar months
     * start at 0, so a MONTH of 2 is written as "03".
     */
    private static String formatDate(final Date date) {
        final Calendar dateTime = Calendar.getInstance();
        TimeZone utc = null;
        try {
            // If UTC cannot be looked up, the calendar keeps its default time zone.
            utc = TimeZone.getTimeZone("UTC");
        } catch (final Exception ex) {
        }
        if (utc != null) {
            dateTime.setTimeZone(utc);
        }
        dateTime.setTime(date);
        final StringBuffer buf = new StringBuffer(24);
        buf.append(dateTime.get(Calendar.YEAR));
        buf.append('-');
        int n = dateTime.get(Calendar.MONTH) + 1;
        if (n < 10) {
            buf.append('0');
        }
        buf.append(n);
        buf.append('-');
        n = dateTime.get(Calendar.DAY_OF_MONTH);
        if (n < 10) {
            buf.append('0');
        }
        buf.append(n);
        buf.append('T');
        n = dateTime.get(Calendar.HOUR_OF_DAY);
        if (n < 10) {
            buf.append('0');
        }
        buf.append(n);
        buf.append(':');
        n = dateTime.get(Calendar.MINUTE);
        if (n < 10) {
            buf.append('0');
        }
        buf.append(n);
        buf.append(':');
        n = dateTime.get(Calendar.SECOND);
        if (n < 10) {
            buf.append('0');
        }
        buf.append(n);
        buf.append('Z');
        return buf.toString();
    }

}
