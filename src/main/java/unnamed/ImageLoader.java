/*
 * Builds small thumbnails for file items on a background thread. Callers hand items to enqueue,
 * which adds them to the shared queue and wakes run. run takes one item at a time and passes it to
 * processRequest, which loads an icon through loadImage and then notifies the PhotoGrid. loadImage
 * tries the thumbnail stored in a JPEG's EXIF block first and decodes the whole file only when no
 * thumbnail is found and the file is small. Either result is resampled to exactly maxWidth by
 * maxHeight pixels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads thumbnails of image files asynchronously on its own thread.
 */
public final class ImageLoader extends Thread {
    /**
     * Shared between enqueue callers and this thread; its monitor guards every access and also
     * carries the wait/notify handshake between them.
     */
    public Queue queue = new Queue();
    /**
     * Receives onItemLoaded after every item that is processed, whether or not an icon was
     * produced.
     */
    public PhotoGrid listener;

    /**
     * Byte limit for decoding a whole file when no EXIF thumbnail is used; files of this size or
     * larger get no icon.
     */
    private static int maxFileSize = 45000;
    /**
     * Once false, enqueue drops new items and the run loop ends after its current pass.
     */
    public boolean running = true;
    /**
     * Thumbnail size in pixels. run reads these for each item it takes from the queue.
     */
    public int maxWidth = 52;
    public int maxHeight = 39;

    public ImageLoader(PhotoGrid listener) {
        this.listener = listener;
    }

    /**
     * Formats the size as whole kB, or as MB with one extra digit above 1 MB; for example 2048
     * bytes gives "2 kB". Items with a size of zero or less are passed over.
     */
    private static void logRequestSize( FileItem itm ) {
        if (itm.fileSize > 0) {
            String sText;
            if ( itm.fileSize > 1024 * 1024 )
            {
                sText = new StringBuffer().append( Long.toString(itm.fileSize / (1024 * 1024) )).append(".").append( Long.toString(( ( itm.fileSize % 1024 ) / 100 ) ) ).append( " MB" ).toString();
            } else {
                sText = new StringBuffer().append( Long.toString(itm.fileSize / 1024 )).append(" kB").toString();
            }
        }
    }

    /**
     * This method sets the size to which loaded images are scaled.
     *
     * @param width width of thumbnail.
     * @param height height of thumbnail.
     */
    public void setSize( int width, int height ) {
        // Only items taken from the queue after this call use the new size; icons that are already
        // loaded keep their old size.
        maxWidth = width;
        maxHeight = height;
    }
    /**
     * Returns false only for a null item. An item marked as expanded only has its size logged. Any
     * other item gets an icon, but only if it does not have one yet, so an item queued twice is
     * decoded once.
     */
    private boolean processRequest(FileItem itm, int maxWidth, int maxHeight) {
        if (itm == null) {
            return false;
        } else {
            if (itm.expanded) {

                logRequestSize( itm );

            } else {
                 if (itm.icon == null) {
                     itm.icon = loadImage(itm, maxWidth, maxHeight);
                 }
            }
        }
        System.gc();   // release memory used while loading the image
        // Runs even when loadImage returned null, so the listener must cope with items that still
        // have no icon.
        listener.onItemLoaded();

        return true;
    }

    /**
     * The notify wakes run when it is waiting on an empty queue.
     */
    public void enqueue(FileItem itm) {
        if (running) {
            synchronized (queue) {
                queue.enqueue(itm);
                queue.notify();
            }
        }
    }

    /**
     * The queue lock is held while processRequest runs, so an enqueue call blocks until the
     * current item finishes. After a wake-up the loop checks the queue again instead of assuming
     * that an item is there.
     */
    public void run() {
        while (running) {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    FileItem itm = (FileItem) queue.dequeue();
                    if (itm != null) {
                        processRequest(itm, maxWidth, maxHeight);
                    }
                }
            }
        }
    }

    /**
     * Joins len bytes into an int, with the first byte most significant when msbFirst is set; for
     * example {0x01, 0x2C} gives 300. It returns -1 when data is null, start is negative or the
     * array is too short.
     */
    private static int readInt(byte[] data, int start, int len, boolean msbFirst) {
        if (data == null) {
            return -1;
        }

        if (start < 0) {
            return -1;
        }

        if (data.length < start + len) {
            return -1;
        }

        int out = 0;
        if (msbFirst) {
            for (int i = start; i < start + len; i++) {
                if (i > start) {
                    out = out << 8;
                }
                out = out + (data[i] & 0xff);
            }
        } else {
            for (int i = start + len - 1; i >= 0; i--) {
                out = out << 8;
                out = out + (data[i] & 0xff);
            }
        }
        return out;
    }

    /**
     * Follows the EXIF layout: SOI, an optional APP0, then APP1 with its TIFF header, IFD0 and
     * IFD1. It reads the thumbnail offset and length from IFD1 and decodes those bytes as an
     * image. It returns null whenever a marker, a count or a read does not fit.
     */
    private static Image readExifThumbnail(InputStream is) {
        boolean isJFIF = false;
        int offsetT = 0;
        int lenT = 0;
        int filePos = 0;
        int c;

        byte[] marker = new byte[2];
        byte[] buffer = new byte[8];

        boolean motorolaAlign = true;

        try {
            is.read(marker, 0, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stream must start with the JPEG start-of-image marker FF D8, or there is no
        // thumbnail.
        if (((marker[0] & 0xff) == 0xFF) && ((marker[1] & 0xff) == 0xD8)) {

            try {
                is.read(marker, 0, 2);
            } catch (Exception e) {
            }
            // A JFIF APP0 segment may come first. Its 2-byte big-endian length includes the length
            // field itself, so length minus 2 skips the rest of it, and the next marker is read.
            if (((marker[0] & 0xff) == 0xFF) && ((marker[1] & 0xff) == 0xE0)) {
                try {
                    isJFIF = true;
                    is.read(buffer, 0, 2);
                    is.skip(readInt(buffer, 0, 2, true) - 2);
                    is.read(marker, 0, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The EXIF data lives in APP1 (FF E1); any other segment at this point ends the
            // search.
            if (((marker[0] & 0xff) != 0xFF) || ((marker[1] & 0xff) != 0xE1)) {
                return null;
            }
            try {
                // Skips the APP1 length and the 6-byte "Exif" header, so the next 2 bytes are the
                // TIFF byte-order mark.
                is.skip(2);
                is.skip(6);
                filePos = 0;
                is.read(buffer, 0, 2);
                // "II" marks a little-endian TIFF header. Any other mark is read as big-endian
                // (Motorola).
                if (((buffer[0] & 0xff) == 0x49) && ((buffer[1] & 0xff) == 0x49)) {
                    motorolaAlign = false;
                    // c is the index of the high byte of a 2-byte tag as it sits in the stream: 0
                    // for big-endian and 1 for little-endian.
                    c = 1;
                } else {
                    c = 0;
                }
                // Skips the TIFF magic number and the IFD0 offset. IFD0 is assumed to follow the
                // 8-byte header directly.
                is.skip(6);
                // filePos counts bytes as if APP1 came right after SOI, which puts the TIFF header
                // at 12 and IFD0 at 20. Only differences of positions are skipped, so a leading
                // APP0 does not shift the result.
                filePos = filePos + 20;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            int lenI = 0;
            try {
                is.read(buffer, 0, 2);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Number of 12-byte entries in IFD0.
            lenI = readInt(buffer, 0, 2, motorolaAlign);
            filePos = filePos + 2;

            if (lenI > 100) {
                return null;   // implausible number of directory entries
            }

            int offsetI = 0;
            try {
                // Skips all IFD0 entries to reach the 4-byte offset of the next directory (IFD1).
                int toFS = lenI * 12;
                is.skip(toFS);
                filePos = filePos + toFS;
                is.read(buffer, 0, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
            offsetI = readInt(buffer, 0, 4, motorolaAlign);
            // TIFF offsets count from the header, which sits at 12 on the filePos scale.
            offsetI = 12 + offsetI;
            filePos = filePos + 4;
            try {
                // Moves forward from the current position to IFD1. For example, an offset of 200
                // becomes 212, and from filePos 98 the stream skips 114 bytes.
                is.skip(offsetI - filePos);
                filePos = offsetI;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            lenI = 0;
            try {
                is.read(buffer, 0, 2);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            lenI = readInt(buffer, 0, 2, motorolaAlign);
            filePos = filePos + 2;

            if (lenI > 100) {
                return null;   // implausible number of directory entries
            }

            for (int i = 0; i < lenI; i++) {
                try {
                    is.read(marker, 0, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // Tag 0x0201 holds the thumbnail's offset. Big-endian bytes 02 01 and
                // little-endian bytes 01 02 both match because of c. Each entry is tag(2),
                // type(2), count(4), value(4), so 6 bytes are skipped to reach the value.
                if (((marker[c] & 0xff) == 0x02) && ((marker[(c + 1) % 2] & 0xff) == 0x01)) {
                    try {
                        is.skip(6);
                        is.read(buffer, 0, 4);
                        offsetT = readInt(buffer, 0, 4, motorolaAlign);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (((marker[c] & 0xff) == 0x02) && ((marker[(c + 1) % 2] & 0xff) == 0x02)) {
                    try {
                        is.skip(6);
                        is.read(buffer, 0, 4);
                        lenT = readInt(buffer, 0, 4, motorolaAlign);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    try {
                        is.skip(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // Each entry is 12 bytes, matching the 2 read plus the 10 skipped or read.
                filePos = filePos + 12;
            }

            // the thumbnail has to fit into a single APP1 segment (16-bit length)
            if (offsetT <= 0 || lenT <= 0 || lenT > 0xFFFF) {
                return null;
            }

            byte[] thumb = null;
            try {
                // offsetT counts from the TIFF header, so 12 puts it on the filePos scale. In the
                // JFIF case 2 more bytes are read than the stored length.
                is.skip(offsetT - filePos + 12);
                if (isJFIF) {
                    lenT = lenT + 2;
                }
                thumb = new byte[lenT];
                // readFully keeps reading until lenT bytes arrive, whereas a plain read may return
                // fewer.
                new DataInputStream(is).readFully(thumb, 0, lenT);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return Image.createImage(thumb, 0, lenT);
        }
        return null;
    }

    /**
     * Returns null for a null item, a null label, a directory or any failure. For .jpg or .jpeg
     * names it tries the EXIF thumbnail first. Otherwise, or if that fails, it decodes the whole
     * file only when it is smaller than maxFileSize.
     */
    private static Image loadImage(FileItem itm, int maxWidth, int maxHeight) {
        if (itm == null) {
            return null;
        }
        String label = itm.label;
        if (label == null) {
            return null;
        }
        Image img = null;

        InputStream is = null;
        FileConnection fc = null;

        try {
            fc = (FileConnection) Connector.open(label, Connector.READ);
            if (fc.isDirectory()) {
                return null;
            } else {
                // The extension test is case-insensitive, so "IMG.JPG" also tries the EXIF path.
                if (label.toLowerCase().endsWith(".jpg") || label.toLowerCase().endsWith(".jpeg")) {
                    is = fc.openInputStream();
                    img = readExifThumbnail(is);
                    if (img != null) {
                        is.close();
                        fc.close();
                        return scaleImage(img, maxWidth, maxHeight);
                    } else {
                        is.close();
                    }
                }
                if ( img == null ) {
                    // When the EXIF path fails, a fresh stream is opened, because the first one
                    // was already consumed and closed.
                    if ( fc.fileSize() < maxFileSize ) {
                        is = fc.openInputStream();
                        img = Image.createImage(is);
                        is.close();
                    }
                }
                fc.close();
            }
            return scaleImage(img, maxWidth, maxHeight);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the stream and connection on every exit path, including the early return for
            // directories and the exceptions.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Nearest-neighbour resampling to exactly maxWidth by maxHeight, without keeping the aspect
     * ratio. Each target pixel takes the source pixel at the scaled, truncated coordinates.
     */
    private static Image scaleImage(Image img, int maxWidth, int maxHeight) {
        if (img == null) return null;

        // For a 640x480 source and a 52x39 target, both scales are about 12.3, so target x 51
        // reads source x 627 and target y 38 reads source y 467.
        float yScale = 1.f * img.getHeight() / maxHeight;
        float xScale = 1.f * img.getWidth() / maxWidth;

        // A source with zero width or height gives a zero scale, so no thumbnail is made.
        if ((xScale == 0) || (yScale == 0)) {
            return null;
        }

        int[] pixel = new int[1];
        int[] rgb = new int[maxWidth * maxHeight];
        int index = 0;

        int xi = 0;
        int yi = 0;

        for (int y = 0; y < maxHeight; y++) {
            for (int x = 0; x < maxWidth; x++) {
                xi = (int) (x * xScale);
                yi = (int) (y * yScale);
                // Copies one ARGB pixel at a time, so memory stays at a single source pixel plus
                // the target buffer.
                img.getRGB(pixel, 0, img.getWidth(), xi, yi, 1, 1);
                rgb[index++] = pixel[0];
            }
        }

        // The true flag keeps the alpha channel of the sampled pixels.
        return Image.createRGBImage(rgb, maxWidth, maxHeight, true);
    }
}
