/*
 * Keeps a list of file records that is read once from the record store "avbookmark" and then
 * written back in full by a background thread every five minutes or on request. One lazily created
 * instance owns the list, and its methods are synchronized on that instance. Each save first asks
 * the current reader view to store its reading position.
 */
package unnamed;

import java.util.Vector;

public final class BookmarkManager implements Runnable {
	public Vector bookmarks = new Vector();
	private boolean running = true;
	// Set once the stored list has been read; a list that failed to load is never saved over it.
	private boolean loaded = false;
	private static BookmarkManager instance = null;
	private Thread thread;

	/**
	 * If loading throws, loaded stays false: the saver thread still starts, but saveBookmarks will
	 * not rewrite the store.
	 */
	private BookmarkManager() {
		try {
			loadBookmarks();
			loaded = true;
		} catch (Throwable t) {
		}
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		Thread myThread = Thread.currentThread();
		// periodically persist the bookmarks every five minutes
		while (myThread == thread && running) {
			try {
				Thread.sleep(300000L);
			} catch (InterruptedException ie) {
			}
			// Runs after every sleep, even an interrupted one, so an interrupt brings the next
			// save forward.
			saveBookmarks();
		}
	}

	public static BookmarkManager getInstance() {
		if (instance == null) {
			instance = new BookmarkManager();
		}

		return instance;

	}


	private synchronized void loadBookmarks() throws Exception {
		RecordStoreHelper store = new RecordStoreHelper("avbookmark");
		store.open();
		int count = store.getRecordCount();

		if (count < 1) {
			store.close();
			return;
		}

		for (int i = 0; i < count; i++) {
			// Records are read with ids 1 to count. The first record that fails to parse ends
			// loading and keeps the ones read before it.
			byte[] array = store.getRecord(i + 1);
			try {
				FileRecord fr = FileRecord.fromBytes(array);
				bookmarks.addElement(fr);
			} catch (Throwable t) {
				break;
			}

		}
		store.close();
	}

	public final synchronized void addBookmark(FileRecord record) {
		if (record == null)	return;
		int index = -1;
		int size = bookmarks.size();
		// Only the first record with the same name is replaced, and the new record goes to the
		// end. For example, [a, b, c] plus a new b gives [a, c, b].
		for (int i = 0; i < size && index == -1; i++) {
			FileRecord fr = (FileRecord) bookmarks.elementAt(i);
			if (fr.sameName(record)) {
				index = i;
			}
		}
		if (index > -1) {
			bookmarks.removeElementAt(index);
		}
		bookmarks.addElement(record);
	}

	public final synchronized void saveBookmarks() {
		if (ReaderCanvas.view != null) {
			ReaderCanvas.view.saveReadingPosition();
		}
		if (!loaded) return;
		// The old store is deleted before the records are added again in list order.
		RecordStoreHelper.deleteStore("avbookmark");
		RecordStoreHelper store = new RecordStoreHelper("avbookmark");
		store.open();
		int size = bookmarks.size();
		for (int i = 0; i < size; i++) {
			byte[] array = ((FileRecord) bookmarks.elementAt(i)).toBytes();
			store.addRecord(array);
		}
		store.close();
	}

	public final synchronized void clearBookmarks(boolean clearAll) {
		if (clearAll) {
			bookmarks.removeAllElements();
		} else {
			// Keeps only visited records, in their original order.
			Vector kept = new Vector();
			for (int i = 0; i < bookmarks.size(); i++) {
				FileRecord rec = (FileRecord) bookmarks.elementAt(i);
				if (rec.visited) {
					kept.addElement(rec);
				}
			}
			bookmarks.removeAllElements();
			for (int i = 0; i < kept.size(); i++) {
				FileRecord rec = (FileRecord) kept.elementAt(i);
				bookmarks.addElement(rec);
			}
			kept.removeAllElements();
		}
	}

	public final synchronized FileRecord findBookmark(String bookmarkName) {
		if (bookmarkName == null) return null;
		FileRecord fr = null;
		int size = bookmarks.size();
		// Returns the first record whose name equals the argument, or null if there is none.
		for (int i = 0; i < size && fr == null; i++) {
			FileRecord candidate = (FileRecord) bookmarks.elementAt(i);
			if (candidate.name.equals(bookmarkName))
				fr = candidate;
		}
		return fr;
	}

	public final synchronized FileRecord[] getBookmarks() {
		int size = bookmarks.size();
		// An empty list gives null, not an empty array.
		if (size < 1) return null;
		FileRecord[] bm = new FileRecord[size];
		for (int i = 0; i < size; i++) {
			bm[i] = (FileRecord) bookmarks.elementAt(i);
		}
		return bm;
	}

	public final synchronized boolean removeBookmark(FileRecord record) {
		boolean result=false;
		if (bookmarks==null)
			return result;
		// Visited records are never removed here. The result is true only when an unvisited record
		// equal to the argument was removed.
		if (!record.visited) {
			result = bookmarks.removeElement(record);
		}
		return result;
	}

}
