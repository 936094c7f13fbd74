/*
 * Holds the JPEG files found under a set of folder URLs as FileItem entries, each with its
 * selection state and whether it was already uploaded. scanPaths walks the folders recursively,
 * fills items and sorts them by time. The selection methods keep selectedCount in step, and
 * uploadSelected hands the selected items to the midlet's upload queue. Upload history lives in
 * sentTable, which is loaded lazily from the "sentfiles" record store on the first isSent call and
 * written back only by saveSentFiles.
 */
package unnamed;

import com.seltera.j2me.photouploader.UploaderMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

public final class PhotoList {
	public UploaderMIDlet midlet;
	/**
	 * Kept up by toggleSelected, setAllSelected, markUploaded and deleteSelected rather than
	 * recounted from items.
	 */
	public int selectedCount = 0;
	// Vector of files
	public Vector items = new Vector();

	public PhotoList(UploaderMIDlet midlet) {
		super();
		this.midlet = midlet;
	}

	/**
	 * Works on the half-open range [start, end): clearRange(2, 5) resets items 2, 3 and 4 and
	 * returns 3. An empty, reversed or out-of-bounds range returns -1 and changes nothing.
	 */
	public final int clearRange(int start, int end) {
		int count = 0;
		FileItem fileItem = null;
		if (start >= end || start < 0 || end > items.size()) {
			return -1;
		}
		for (int q = start; q < end; q++) {
			fileItem = (FileItem) items.elementAt(q);
			fileItem.icon = null;
			fileItem.queued = false;
			count++;
		}
		return count;
	}

	public final int getCount() {
		return items.size();
	}

	public final FileItem getItem(int index) {
		if (index < items.size() && index >= 0)
			return (FileItem) items.elementAt(index);
		else
			return null;
	}

	public final void uploadSelected(String uploadToken) {
		// The uploader must exist before tasks are queued, and startUpload runs only after every
		// selected file is in the queue.
		midlet.ensureUploader();

		for (int q = 0; q < items.size(); q++) {
			FileItem file = (FileItem) items.elementAt(q);
			if (file != null && file.selected) {
				midlet.enqueueTask(file);
			}
		}
		midlet.startUpload();
	}

	public final boolean markUploaded(FileItem file, boolean saveAfter) {
		if (file == null)
			return false;
		file.uploaded = true;
		file.selected = false;
		selectedCount--;
		// With saveAfter the file is marked only in the in-memory sentTable; saveSentFiles must
		// run later to write it to the record store.
		if (saveAfter)
			isSent(file, true);
		return true;
	}

	public final void setAllSelected(boolean flag) {
		for (int q = 0; q < items.size(); q++) {
			FileItem item = (FileItem) items.elementAt(q);
			if (item != null) {
				item.selected = flag;
			}
		}
		selectedCount = flag ? items.size() : 0;
	}

	public final boolean isSelected(int index) {
		if (index >= 0 && index < items.size()) {
			return ((FileItem) items.elementAt(index)).selected;
		}
		return false;
	}

	public final boolean toggleSelected(int index) {
		if (index >= 0 && index < items.size()) {
			FileItem file = (FileItem) items.elementAt(index);
			if (!file.selected) {
				file.selected = true;
				selectedCount++;
			} else {
				file.selected = false;
				selectedCount--;
			}
			return file.selected;
		}
		return false;
	}

	public final void deleteSelected() {
		FileConnection fc = null;
		int q = 0;
		while (q < items.size()) {
			FileItem item = (FileItem) items.elementAt(q);
			if (item != null && item.selected) {
				// A removed item shifts the next one into this index
				boolean removed = false;
				try {
					// A file that does not exist, or whose delete throws, stays in items and stays
					// selected, and q moves past it. A SecurityException also sets
					// midlet.accessError.
					fc = (FileConnection) Connector.open(item.label, Connector.READ_WRITE);
					if (fc.exists()) {
						fc.delete();
						items.removeElement(item);
						selectedCount--;
						removed = true;
					}
				} catch (SecurityException se) {
					midlet.accessError = true;
				} catch (Exception ex) {
				} finally {
					try {
						if (fc != null)
							fc.close();
					} catch (Exception ex) {
					}
				}
				if (!removed)
					q++;
			} else {
				q++;
			}
		}
	}

	public final void scanPaths(String[] paths) {
		try {
			for (int q = 0; q < paths.length; q++)
				if (paths[q] != null)
					scanFolder(paths[q]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		// The guard is needed because quickSort reads the middle element of its range before any
		// bounds check, which would fail on an empty vector.
		if (items.size() > 0)
			sortItems();
	}

	private void scanFolder(String folder) throws IOException {
		if (folder == null)
			return;
		FileConnection nextDir = null;
		FileConnection dir = null;
		Enumeration dirs = null;
		FileItem item = null;
		String entry = null;
		try {
			dir = (FileConnection) Connector.open(folder, Connector.READ);
			dirs = dir.list();
			while (dirs.hasMoreElements()) {
				entry = (String) dirs.nextElement();
				if (entry == null)
					continue;
				// A second connection per entry reads directory status, modification time and
				// size; it is closed at the end of each pass.
				nextDir = (FileConnection) Connector.open(folder + entry, Connector.READ);
				// JSR-75 list() returns directory names with a trailing slash, so folder + entry
				// is a valid folder URL for the recursive call.
				if (nextDir.isDirectory())
					scanFolder(folder + entry);
				else if (entry != null && entry.toLowerCase().indexOf(".jpg") > 0) {
					item = new FileItem(folder + entry);
					items.addElement(item);
					// The timestamp must be set before isSent runs, because the sent-table key is
					// built from it.
					item.timestamp = nextDir.lastModified();
					item.fileSize = nextDir.fileSize();
					item.uploaded = isSent(item, false);
				}
				if (nextDir != null)
					nextDir.close();
			}
		} catch (SecurityException se) {
			midlet.accessError = true;
		} catch (IOException e) {
		} catch (Exception ex) {
		} finally {
			if (dir != null)
				dir.close();
			if (nextDir != null)
				nextDir.close();
		}
	}

	private void sortItems() {
		quickSort(items, 0, items.size() - 1, true);
	}

	/**
	 * Sorts the vector in place. The middle element is the pivot; the two indexes move inward past
	 * items already on their side and swap the pair where both stop, and then each side is sorted
	 * recursively. All ordering comes from compareByTime with the reverse flag.
	 */
	private static void quickSort(Vector v, int low, int high, boolean reverse) {
		FileItem swap = null;
		int lowIndex = low;
		int highIndex = high;
		FileItem pivotItem = (FileItem) v.elementAt((low + high) / 2);
		for (;;) {
			while (((FileItem) v.elementAt(lowIndex)).compareByTime(pivotItem, reverse) < 0)
				lowIndex++;
			while (pivotItem.compareByTime((FileItem) v.elementAt(highIndex), reverse) < 0)
				highIndex--;

			if (lowIndex <= highIndex) {
				swap = (FileItem) v.elementAt(lowIndex);
				v.setElementAt(v.elementAt(highIndex), lowIndex);
				v.setElementAt(swap, highIndex);
				lowIndex++;
				highIndex--;
			}
			if (lowIndex >= highIndex)
				break;
		}
		if (low < highIndex)
			quickSort(v, low, highIndex, reverse);
		if (lowIndex < high)
			quickSort(v, lowIndex, high, reverse);
	}

	private Hashtable sentTable = null;
	public final boolean saveSentFiles(boolean unsetEmpties) {
		if (sentTable == null)
			return false;
		// Entries loaded from the store carry false, and only isSent(file, true) stores true. So
		// unsetEmpties keeps just the files marked since the table was loaded.
		if (unsetEmpties) {
			Enumeration all = sentTable.keys();
			while (all.hasMoreElements()) {
				String key = (String) all.nextElement();
				boolean value = ((Boolean) sentTable.get(key)).booleanValue();
				if (!value)
					sentTable.remove(key);
			}
		}
		try {
			storeSentFiles();
			System.out.println("FM: saved Sent Files");
			return true;
		} catch (Exception ex) {
			System.out.println("ERROR:");
			return false;
		}
	}

	private boolean isSent(FileItem file, boolean markAsSent) {
		if (sentTable == null) {
			loadSentFiles();
			if (sentTable == null)
				return false;
		}
		if (markAsSent)
			sentTable.put(file.label + (file.timestamp % (7 * 24 * 3600 * 1000)), new Boolean(true));
		if (sentTable.containsKey(file.label + (file.timestamp % (7 * 24 * 3600 * 1000))))
			return true;
		else
			return false;
	}

	private boolean loadSentFiles() {
		RecordStore store = null;
		try {
			if (sentTable == null) {
				store = RecordStore.openRecordStore("sentfiles", true);
				// For an empty store an empty table is installed first. getRecord(1) then throws,
				// so the method returns false, but sentTable stays that empty table.
				if (store.getNextRecordID() == 1) {
					sentTable = new Hashtable();
				}
				sentTable = parseSentFiles(store.getRecord(1));
			}
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	private void storeSentFiles() throws Exception {
		if (sentTable == null)
			return;
		RecordStore store = null;
		byte[] data;
		try {
			System.out.println("FM: Saving sent files");
			store = RecordStore.openRecordStore("sentfiles", true);
			data = serializeSent(sentTable);
			// Record 1 is the only record used: it is added on the first save and overwritten
			// afterwards.
			if (store.getNextRecordID() == 1) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			System.out.println("FM: Save files saved");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ERROR:" + e.toString());
			throw e;
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * The format is an int count followed by that many UTF strings, as written by serializeSent.
	 * Every key is read back with the value false.
	 */
	private static Hashtable parseSentFiles(byte[] b) throws IOException {
		Hashtable values = null;
		int elements = 0;
		ByteArrayInputStream byteInput = new ByteArrayInputStream(b);
		DataInputStream in = new DataInputStream(byteInput);
		elements = in.readInt();
		values = new Hashtable((elements * 3) / 4 + 1);
		while (elements-- > 0) {
			values.put(in.readUTF(), new Boolean(false));
		}
		in.close();
		return values;
	}

	private static byte[] serializeSent(Hashtable table) throws IOException {
		byte[] data;
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteOutput);
		// Store the number of elements
		out.writeInt(table.size());
		Enumeration keys = table.keys();
		Object key;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			out.writeUTF(key != null ? key.toString() : "");
		}
		out.close();
		data = byteOutput.toByteArray();
		return data;
	}
}
