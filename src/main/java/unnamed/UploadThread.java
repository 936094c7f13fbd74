/*
 * Uploads queued files one at a time on a worker thread. It finds the upload address first and
 * reports progress and errors through the midlet. Files are pushed onto a stack, so the file added
 * last is popped and sent first; start takes the total count from the stack's size. The run loop
 * finds the upload path again whenever none is known or the last attempt failed. It pops items
 * under the stack's monitor and waits there when the stack is empty or stopped; restart resets the
 * counters and notifies that wait. Cancel closes the client's streams from a separate thread so
 * that a blocked upload fails, and the error handlers then clear the stack.
 */
package unnamed;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pki.CertificateException;

public final class UploadThread extends Thread implements CommandListener {

  /**
   * Set when the last discovery attempt failed; run tries discovery again while it is true.
   */
  public boolean connectionFailed = false;

  public String uploadUrl = null;

  public boolean running = true;

  private Object lock = new Object();

  /**
   * Set by cancel. Run checks it before each upload, and the error handlers use it to choose the
   * canceled message. The finally block in upload clears it after every item.
   */
  private boolean cancelRequested = false;

  public UploaderMIDlet midlet = null;

  public HttpClient client = null;

  /**
   * Last in, first out: pop returns the item pushed last. Its monitor also guards the wait in run
   * and the notify in restart.
   */
  public Stack queue = new Stack();

  /**
   * While true, run pops nothing and waits until restart clears it; success is not reported while
   * it is set.
   */
  public boolean stopped = false;

  /**
   * Feeds the progress display and the success message together with doneCount, which only rises
   * for uploads that finish without a cancel.
   */
  private int totalCount = 0;

  private int doneCount = 0;

  public UploadThread(final UploaderMIDlet midlet, final HttpClient client) {
    this.midlet = midlet;
    this.client = client;
    // Falls back to a new HttpClient when none is given.
    if (client == null) {
      this.client = new HttpClient();
    }
  }

  /**
   * Pushes a <code>FileItem</code> object onto the upload stack.
   * 
   * @param item <code>FileItem</code> object to add
   */
  public final synchronized void enqueue(final FileItem item) {
    queue.push(item);
  }

  @Override
  public final void start() {
    // Counters and flags are reset before super.start, so run sees the total taken from the stack
    // at this moment.
    totalCount = queue.size();
    doneCount = 0;
    cancelRequested = false;
    stopped = false;
    running = true;
    super.start();
  }

  /**
   * Fetches the introspection document and returns the first link's href, or a default
   * path if none is found.
   */
  private String discoverUploadUrl() {
    final String introspectionUrl = Resources.getString("S_INTROSPECTION");
    String response = null;
    // Every failure path below clears the stack, and only a failure without a cancel sets stopped.
    // The method still returns the default path afterwards, and connectionFailed makes run try
    // discovery again.
    try {
      response = HttpClient.httpGet(introspectionUrl);
      connectionFailed = false;
    } catch (final ConnectionNotFoundException e) {
      connectionFailed = true;
      if (cancelRequested) {
        midlet.showError(Messages.get("E_CANCELED"), null, null);
        clearQueue();
      } else {
        clearQueue();
        stopped = true;
        midlet.showError(Messages.get("E_CANNOT_CONNECT"),
            Messages.get("IE_CANNOT_CONNECT"), null);
      }
    } catch (final IOException e) {
      connectionFailed = true;
      e.printStackTrace();
      if (cancelRequested) {
        midlet.showError(Messages.get("E_CANCELED"), null, null);
        clearQueue();
      } else {
        clearQueue();
        stopped = true;
        midlet.showError(Messages.get("E_CANNOT_CONNECT"),
            Messages.get("IE_CANNOT_CONNECT"), null);
      }
    } catch (final Exception e) {
      connectionFailed = true;
      if (cancelRequested) {
        midlet.showError(Messages.get("E_CANCELED"), null, null);
        clearQueue();
      } else {
        clearQueue();
        stopped = true;
        midlet.showError(Messages.get("E_CANNOT_CONNECT"),
            Messages.get("IE_CANNOT_CONNECT"), null);
      }
    }
    if (response != null) {
      final LinkParser lp = new LinkParser();
      lp.parse(response);
      final Vector links = lp.links;
      if (links != null && links.size() > 0) {
        // Each element of links is itself a LinkParser whose attributes can be read.
        final LinkParser first = (LinkParser) links.firstElement();
        if (first != null) {
          final String href = first.getAttribute("href");
          if (href != null && !href.equals("")) {
            return href;
          }
        }
      }
    }
    // Used when the request failed, no link was found or the href was empty; upload prefixes
    // relative paths like this one with the server URL.
    return "/uploader/photos/";
  }

  /**
   * Restart the upload with current queue.
   */
  public final void restart() {
    synchronized (queue) {
      this.totalCount = queue.size();
      doneCount = 0;
      cancelRequested = false;
      stopped = false;
      midlet.updateFileProgress(doneCount, totalCount, 0L, 0L, null);
      // The notify must happen while holding the stack's monitor. It wakes run from its wait, and
      // processing resumes with whatever remains on the stack.
      queue.notify();
    }
  }

  public final void run() {
    if (midlet.progressScreen != null) {
      // Shows file 1 of totalCount before any upload begins.
      midlet.updateFileProgress(1, totalCount, 0L, 0L, null);
      midlet.progressScreen.setValue(0);
    }
    while (running) {
      FileItem next = null;
      if (uploadUrl == null || connectionFailed) {
        midlet.updateProgress(null, Messages.get("S_CONNECTING"), null);
        // The animation runs only around discovery, which may block on the network.
        midlet.startProgressAnimation();
        uploadUrl = discoverUploadUrl();
        midlet.stopProgressAnimation();
      }
      synchronized (queue) {
        // The empty-or-stopped check and the pop both happen under the stack's monitor, so
        // clearQueue and restart cannot interleave with them.
        System.gc();
        if (queue.empty() || stopped) {
          next = null;
          midlet.finishUpload();
          if (!stopped) {
            reportSuccess();
          }
          try {
            // The wait releases the monitor until restart notifies; after waking, the loop checks
            // discovery and the stack again.
            queue.wait();
          } catch (final Exception e) {
          }
        } else {
          next = (FileItem) queue.pop();
        }
      }
      // When a cancel is pending, the popped item is skipped and not pushed back.
      if (next != null && !cancelRequested) {
        // Assumes uploading needs about six times the file size in memory. Example: a 512 KB file
        // needs 3072 KB free, or the thumbnails out of view are freed first.
        if (next.fileSize * 6L / 1024L > UploaderMIDlet.freeMemoryKb()) {
          midlet.freeHiddenThumbnails();
        }
        upload(next, uploadUrl);
      }
    }
  }

  public final void commandAction(final Command cmd,
      final Displayable d) {
    // The two checks are separate ifs, and a command matches at most one of them.
    if (cmd == UploaderMIDlet.nextCommand) {
      midlet.showNavigator();
    }
    if (cmd == UploaderMIDlet.backCommand) {
      midlet.showFileBrowser();
    }
  }

  private void reportSuccess() {
    final StringBuffer msgBuffer = new StringBuffer();
    msgBuffer.append(doneCount).append('/').append(totalCount).append(' ');
    // Example: with 1 of 3 done the text is "1/3 " plus the singular message; with 2 of 3 it is
    // "2/3 " plus the plural one.
    if (doneCount == 1) {
      msgBuffer.append(Messages.get("S_UPLOAD_SUCCESFUL_ONE"));
    } else {
      msgBuffer.append(Messages.get("S_UPLOAD_SUCCESFUL"));
    }
    midlet.showInfo(msgBuffer.toString(), null, null);
  }

  /**
   * Cancel current transfer. Also ensures that the queue is not processed after the
   * transfer. The method does nothing further if a cancel has already been requested. The
   * cancel is performed by a worker thread, to prevent the GUI thread from halting until a
   * cancel is successful.
   */
  public final synchronized void cancel() {
    if (client == null) {
      return;
    }
    if (midlet.progressScreen != null) {
      midlet.progressScreen.setStatus(Messages.get("S_CANCELING"));
    }
    // The status and animation update on every call, but only the first request starts the closing
    // thread.
    midlet.startProgressAnimation();
    if (cancelRequested) {
      return;
    }
    cancelRequested = true;
    // Closing the streams from another thread makes the blocked client.upload in run throw. The
    // error then reaches the handlers in upload with cancelRequested set.
    new Thread() {

      public void run() {
        client.closeStreams();
      }
    }.start();
  }

  private void clearQueue() {
    synchronized (queue) {
      queue.removeAllElements();
    }
  }

  private void upload(final FileItem next, final String uploadUrl) {
    DataInputStream fileStream = null;
    FileConnection connection = null;
    System.gc();
    try {
      // Shows the item about to be sent, counting from one: with doneCount at 2 it reads file 3.
      midlet.updateFileProgress(doneCount + 1, totalCount, 0L, 0L, null);
      connection = (FileConnection) Connector.open(next.label,
          Connector.READ);

      // A missing file ends the item quietly: it is neither counted nor marked uploaded, and
      // finally closes the connection.
      if (!connection.exists()) {
        return;
      }
      fileStream = connection.openDataInputStream();

      String url = null;
      final boolean useAbsoluteUrl = uploadUrl.startsWith("http://") || uploadUrl.startsWith("https://");
      if (!useAbsoluteUrl) {
        url = AppSettings.getServerUrl() + uploadUrl;
      } else {
        url = uploadUrl;
      }
      final String name = connection.getName();
      client.upload(url, fileStream, name, next.fileSize, midlet);
      if (!cancelRequested) {
        doneCount++;
      }
      // Runs after any upload that returned without throwing, even when a cancel arrived in the
      // meantime.
      midlet.markUploaded(next);
    }
    /*
     * Send operation failed with an HTTP error status
     */
    catch (final HttpException e) {
      String errTitle = null;
      String errMessage = null;
      if (cancelRequested) {
        midlet.showError(Messages.get("E_CANCELED"), Messages
            .get("IE_SENDING"), null);
        clearQueue();
      } else {
        String errkey;
        // Codes 400, 401, 403 and 503 get a key per code, so 403 looks up "IE_HTTP_403". Any other
        // code, such as 500, looks up "IE_SENDING Errorcode:500".
        switch (e.code) {
          case 400:
            errkey = "IE_HTTP_";
            break;
          case 401:
            errkey = "IE_HTTP_";
            break;
          case 403:
            errkey = "IE_HTTP_";
            break;
          case 503:
            errkey = "IE_HTTP_";
            break;
          default:
            errkey = "IE_SENDING Errorcode:";
        }
        errTitle = Messages.get("E_SENDING");
        errMessage = Messages.get(errkey + e.code);
        midlet.showError(errTitle, errMessage, null);
        stopped = true;
        clearQueue();
      }
    }
    /*
     * Send operation failed due to a certificate error
     */
    catch (final CertificateException e) {
      String reason = null;
      String errMessage = null;

      // Any other reason number falls through to the default reason.
      switch (e.getReason()) {
        case CertificateException.BAD_EXTENSIONS:
          reason = "Certificate has bad extensions";
          break;
        case CertificateException.CERTIFICATE_CHAIN_TOO_LONG:
          reason = "Too long certificate chain";
          break;
        case CertificateException.EXPIRED:
          reason = "Certificate has expired";
          break;
        case CertificateException.UNAUTHORIZED_INTERMEDIATE_CA:
          reason = "One of the certificates in the chain is not authorized";
          break;
        case CertificateException.MISSING_SIGNATURE:
          reason = "Certificate missing a signature";
          break;
        case CertificateException.NOT_YET_VALID:
          reason = "Attempte to use a Certificate not valid yet";
          break;
        case CertificateException.SITENAME_MISMATCH:
          reason = "Certificate's referred sitename is incorrect";
          break;
        case CertificateException.UNRECOGNIZED_ISSUER:
          reason = "Certificate's issuer is unrecognized";
          break;
        case CertificateException.UNSUPPORTED_SIGALG:
          reason = "Certificate's signature algorithm is not supported";
          break;
        case CertificateException.INAPPROPRIATE_KEY_USAGE:
          reason = "Certificate usage is inapprpriate";
          break;
        case CertificateException.BROKEN_CHAIN:
          reason = "Certificate chain was broken";
          break;
        case CertificateException.ROOT_CA_EXPIRED:
          reason = "Certificate's root CA has expired";
          break;
        case CertificateException.UNSUPPORTED_PUBLIC_KEY_TYPE:
          reason = "The type of the public key is not supported";
          break;
        case CertificateException.VERIFICATION_FAILED:
          reason = "Certificate could not be validated";
          break;
        default:
          reason = "Unknown reason";
      }
      // Certificate reasons are fixed English text and are not looked up through Messages.
      errMessage = reason;

      if (cancelRequested) {
        midlet.showError(
            Messages.get("E_CANCELED"),
            null,
            null
            );
        clearQueue();
      } else {
        clearQueue();
        stopped = true;
        midlet.showError(
            Messages.get("E_SENDING"),
            errMessage,
            null
            );
      }
    }
    /*
     * Send operation failed due to a connection error
     */
    catch (final ConnectionNotFoundException e) {
      // Caught before IOException, which it extends, so an unreachable host reports cannot-connect
      // rather than connection-dropped.
      if (cancelRequested) {
        midlet.showError(Messages.get("E_CANCELED"), null, null);
        clearQueue();
      } else {
        clearQueue();
        stopped = true;
        midlet.showError(Messages.get("E_CANNOT_CONNECT"), Messages
            .get("IE_CANNOT_CONNECT"), null);
      }
    } catch (final IOException e) {
      e.printStackTrace();
      if (cancelRequested) {
        midlet.showError(Messages.get("E_CANCELED"), null, null);
        clearQueue();
      } else {
        clearQueue();
        stopped = true;
        midlet.showError(Messages.get("E_CONNECTION_DROPPED"), Messages
            .get("IE_CONNECTION_DROPPED"), null);
      }
    } catch (final Exception e) {
      if (cancelRequested) {
        midlet.showError(Messages.get("E_CANCELED"), null, null);
        clearQueue();
      } else {
        // Unlike the other handlers, this branch keeps the stack. Stopped alone makes run wait,
        // and restart resumes with the remaining items.
        stopped = true;
        midlet.showError(Messages.get("E_SENDING"), Messages
            .get("IE_SENDING"), null);
      }
    } finally {
      // Resetting the flag here lets the next item upload after a cancel. Every canceled branch
      // above has already cleared the stack.
      cancelRequested = false;
      // The stream and the connection are closed in separate try blocks, so a failure closing one
      // still closes the other.
      if (fileStream != null) {
        try {
          fileStream.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
      if (connection != null) {
        try {
          connection.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
