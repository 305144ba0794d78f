/*
 * Reads a ZIP archive by walking its local file headers from the start of the file, keeping a
 * FileInfo for each file entry with its method, sizes and data offset. Entries can be written out
 * whole to a folder with extractEntry or extractAll. They can also be streamed with startEntry
 * followed by read, skipData and seekEntry, which share the buffer, remaining and bytesRead state
 * for one entry at a time. Stored entries are copied as they are; deflated ones pass through an
 * Inflater given a two-byte zlib header before the entry's data.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ZipExtractor {
	private String zipPath;
	private FileFacade file = null;
	private Vector entries = new Vector();
	/**
	 * Sum of the uncompressed sizes of every header scanned.
	 */
	public int totalSize = 0;
	/**
	 * Renumbered names start at 1 and keep growing across calls.
	 */
	private int entryCounter = 1;
	/**
	 * Compressed bytes of the current streamed entry not yet read from the file.
	 */
	private int remaining = 0;
	private FileInfo currentEntry = null;
	/**
	 * Decoded bytes that read has produced but not yet returned.
	 */
	private byte[] buffer = new byte[0];
	private Inflater inflater = null;
	/**
	 * True until the zlib header has been placed before the first input chunk.
	 */
	private boolean headerPending = true;
	/**
	 * Decoded position within the current entry.
	 */
	private int bytesRead = 0;

	/**
	 * Example: path /books/a.zip with prefix /out/ targets /out/a/; with renumber, the folder is
	 * named by the current milliseconds modulo 1000. With extractEntries false, only the folder is
	 * created.
	 */
	public final String extractAll(String prefix, boolean renumber, boolean extractEntries) throws Exception {
		String zipName = zipPath.substring(zipPath.lastIndexOf('/') + 1);
		String dir = new StringBuffer(String.valueOf(prefix)).append(zipName.substring(0, zipName.length() - 4)).append("/").toString();
		if (renumber) {
			dir = new StringBuffer(String.valueOf(prefix)).append(System.currentTimeMillis() % 1000L).append("/").toString();
		}
		if (!file.exists()) {
			throw new Exception("invalid zip file!");
		}
		if (!FileFacade.makeDirectory(dir)) {
			throw new Exception("can't create folder");
		}
		if (!extractEntries) {
			return dir;
		}
		Enumeration enumeration = entries();
		while (enumeration.hasMoreElements()) {
			extractEntry((FileInfo)enumeration.nextElement(), dir, renumber);
		}
		return dir;
	}

	/**
	 * Renumbering keeps the text from the first dot: ch1.part.txt with counter 3 becomes
	 * 3.part.txt. Names with a leading slash or a .. segment are skipped, and a target that cannot
	 * be created is closed and skipped without error.
	 */
	public final void extractEntry(FileInfo entry, String dir, boolean renumber) throws Exception {
		String name = entry.name;
		if (renumber) {
			int dot;
			if ((dot = name.indexOf('.')) == -1)
				name = new StringBuffer().append(entryCounter++).toString();
			else
				name = new StringBuffer(String.valueOf(entryCounter++)).append(name.substring(dot)).toString();
		}
		if (!isRelativeEntryName(name))
			return;
		FileFacade target = new FileFacade(new StringBuffer(String.valueOf(dir)).append(name).toString(), true);
		boolean ok = true;
		if (!target.exists())
			ok = target.create();
		if (!ok) {
			target.close();
			return;
		}
		OutputStream stream = target.openOutputStream();
		// offset points at the entry's data, just past its name and extra field.
		file.seek(entry.offset);
		int left = (int) entry.compressedSize;
		// Method 0 is stored data, copied in pieces of up to 4096 bytes.
		if (entry.method == 0) {
			while (left > 0) {
				int chunk;
				if (left > 4096)
					chunk = 4096;
				else
					chunk = left;
				left -= chunk;
				if (chunk > 0) {
					stream.write(file.readBytes(chunk));
				}
			}
		} else {
			Inflater decoder;
			(decoder = new Inflater()).nowrap = false;
			byte[] out = new byte[16384];
			int headerStep = 1;
			int n;
			do {
				// Feeds compressed input 2048 bytes at a time, only when the decoder asks for
				// more; the loop ends once the decoder finishes or produces nothing.
				if (decoder.needsInput() && left > 0) {
					int take;
					if (left > 2048)
						take = 2048;
					else
						take = left;
					left -= take;
					byte[] chunk = file.readBytes(take);
					if (headerStep != 0) {
						// prepend a zlib header to the raw deflate data
						byte[] wrapped;
						(wrapped = new byte[chunk.length + 2])[0] = 120;
						wrapped[1] = -100;
						System.arraycopy(chunk, 0, wrapped, 2, chunk.length);
						chunk = wrapped;
						headerStep = 0;
					}
					if (chunk == null || chunk.length < 1)
						throw new IOException("input file truncated");
					decoder.setInput(chunk, 0, chunk.length);
				}
				if ((n = decoder.inflate(out, 0, out.length)) != 0)
					stream.write(out, 0, n);
			} while (!decoder.finished() && n != 0);
		}
		stream.close();
		target.close();
	}

	/**
	 * Rejects a leading slash or backslash and any segment equal to "..": a/../b fails, a..b
	 * passes.
	 */
	private static boolean isRelativeEntryName(String name) {
		if (name.length() > 0 && (name.charAt(0) == '/' || name.charAt(0) == '\\'))
			return false;
		int start = 0;
		for (int i = 0; i <= name.length(); i++) {
			if (i == name.length() || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (name.substring(start, i).equals(".."))
					return false;
				start = i + 1;
			}
		}
		return true;
	}

	public final void extractEntryByName(String name, String dir, boolean renumber) throws Exception {
		FileInfo entry;
		if ((entry = findEntry(name)) != null)
			extractEntry(entry, dir, renumber);
	}

	/**
	 * Returns the first exact, case-sensitive name match, or null.
	 */
	public final FileInfo findEntry(String name) {
		for (int index = 0; index < entries.size(); index++) {
			FileInfo entry;
			if ((entry = (FileInfo) entries.elementAt(index)).name.equals(name))
				return entry;
		}
		return null;
	}

	/**
	 * Little-endian: the bytes 0x34 0x12 give 0x1234.
	 */
	private int readUnsignedShort() {
		byte[] bytes;
		return (((bytes = file.readBytes(2))[1] & 0xff) << 8) | bytes[0] & 0xff;
	}

	private int readInt() {
		byte[] bytes;
		return ((bytes = file.readBytes(4))[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | bytes[0] & 0xff;
	}

	private byte[] readRawBytes(int count) {
		return file.readBytes(count);
	}

	/**
	 * Only paths ending in .zip, in any case, are read; otherwise file stays null. Any exception
	 * while scanning is dropped, keeping the entries read so far.
	 */
	public ZipExtractor(String path) {
		if (!path.toLowerCase().endsWith(".zip"))
			return;
		this.entryCounter = 1;
		this.zipPath = path;
		try {
			readCentralDirectory();
		} catch (Exception e) {
		}
	}

	public final Enumeration entries() {
		return entries.elements();
	}

	public final boolean isOpen() {
		if (file != null && file.exists())
			return true;
		return false;
	}

	private void readCentralDirectory() throws Exception {
		file = new FileFacade(zipPath);
		entries = new Vector();
		if (!file.exists())
			return;
		// walk the local file headers
		for (int signature = readInt(); signature == 0x4034b50; signature = readInt()) {
			readUnsignedShort();
			int flags = readUnsignedShort();
			int method;
			// Only methods 0 (stored) and 8 (deflated) are accepted; any other method aborts the
			// scan.
			if ((method = readUnsignedShort()) != 8 && method != 0) {
				System.out.println(new StringBuffer("cmp = ").append(method).toString());
				System.err.println("validZipFile");
				throw new Exception("invalid zip file!");
			}
			FileInfo info;
			(info = new FileInfo()).method = method;
			// Skips the modification time and date, then the CRC.
			readUnsignedShort();
			readUnsignedShort();
			readInt();
			info.compressedSize = readInt();
			info.uncompressedSize = readInt();
			totalSize = (int) (totalSize + info.uncompressedSize);
			int nameLength = readUnsignedShort();
			int extraLength = readUnsignedShort();
			info.name = TextRenderer.decode(readRawBytes(nameLength));
			readRawBytes(extraLength);
			info.offset = file.getPosition();
			// Folder entries ending in "/" are not listed, but their data is still skipped.
			if (!info.name.endsWith("/"))
				entries.addElement(info);
			file.skipBytes((int) info.compressedSize);
			// General-purpose flag bit 3 means a 12-byte data descriptor follows the data.
			if ((flags & 8) == 8) {
				readInt();
				readInt();
				readInt();
			}
		}
	}

	public final long getAvailableSize() {
		if (file != null)
			return file.getAvailableSize();
		return -1L;
	}

	public final void close() {
		if (file != null)
			file.close();
	}

	/**
	 * Prepares one entry for streaming and seeks to its data; null clears all stream state.
	 */
	public final void startEntry(FileInfo entry) {
		if (entry == null) {
			remaining = 0;
			this.currentEntry = null;
			buffer = new byte[0];
			inflater = null;
			headerPending = true;
			bytesRead = 0;
			return;
		}
		this.currentEntry = entry;
		remaining = (int) this.currentEntry.compressedSize;
		inflater = new Inflater();
		inflater.nowrap = false;
		headerPending = true;
		bytesRead = 0;
		buffer = new byte[0];
		if (file != null)
			file.seek(this.currentEntry.offset);
	}

	/**
	 * Returns up to count decoded bytes, filling buffer until it holds count bytes or the input
	 * runs out; a shorter result means the entry is exhausted.
	 */
	public final byte[] read(int count) throws Exception {
		if (currentEntry.method == 0) {
			while (buffer.length < count && remaining > 0) {
				int chunk;
				if (remaining > 4096)
					chunk = 4096;
				else
					chunk = remaining;
				remaining -= chunk;
				if (chunk > 0) {
					byte[] bytes = file.readBytes(chunk);
					byte[] merged = new byte[buffer.length + bytes.length];
					System.arraycopy(buffer, 0, merged, 0, buffer.length);
					System.arraycopy(bytes, 0, merged, buffer.length, bytes.length);
					buffer = new byte[merged.length];
					System.arraycopy(merged, 0, buffer, 0, merged.length);
				}
			}
		} else {
			byte[] out = new byte[16384];
			if (buffer.length < count) {
				int produced;
				do {
					if (inflater.needsInput() && remaining > 0) {
						int take;
						if (remaining > 2048)
							take = 2048;
						else
							take = remaining;
						byte[] chunk = file.readBytes(take);
						if (headerPending) {
							// prepend a zlib header to the raw deflate data
							byte[] wrapped;
							(wrapped = new byte[chunk.length + 2])[0] = 120;
							wrapped[1] = -100;
							System.arraycopy(chunk, 0, wrapped, 2, chunk.length);
							chunk = wrapped;
							headerPending = false;
						}
						if (chunk == null || chunk.length < 1)
							throw new IOException("input file truncated");
						remaining -= take;
						inflater.setInput(chunk, 0, chunk.length);
					}
					if ((produced = inflater.inflate(out, 0, out.length)) > 0) {
						byte[] merged = new byte[buffer.length + produced];
						System.arraycopy(buffer, 0, merged, 0, buffer.length);
						System.arraycopy(out, 0, merged, buffer.length, produced);
						buffer = new byte[merged.length];
						System.arraycopy(merged, 0, buffer, 0, merged.length);
					}
				} while (!inflater.finished() && produced != 0 && buffer.length < count && remaining > 0);
			}
		}
		byte[] result;
		// Any bytes beyond count stay in buffer for the next call.
		if (buffer.length < count) {
			result = new byte[buffer.length];
			System.arraycopy(buffer, 0, result, 0, buffer.length);
			buffer = new byte[0];
		} else {
			result = new byte[count];
			System.arraycopy(buffer, 0, result, 0, count);
			byte[] rest = new byte[buffer.length - count];
			System.arraycopy(buffer, count, rest, 0, rest.length);
			buffer = new byte[rest.length];
			System.arraycopy(rest, 0, buffer, 0, rest.length);
		}
		bytesRead += result.length;
		return result;
	}

	/**
	 * Discards count bytes through read in steps of up to 4096, stopping early on an empty read.
	 */
	public final void skipData(int count) throws Exception {
		while (count > 0) {
			int chunk;
			if (count > 4096)
				chunk = 4096;
			else
				chunk = count;
			byte[] bytes;
			if ((bytes = read(chunk)) == null || bytes.length == 0)
				count = 0;
			else
				count -= bytes.length;
		}
	}

	/**
	 * Only forward skipping is possible, so a target at or before bytesRead restarts the entry and
	 * skips from 0. Example: at 5000, seeking to 3000 restarts the entry and skips 3000 bytes.
	 */
	public final void seekEntry(int position) throws Exception {
		if (currentEntry != null) {
			if (position > bytesRead) {
				skipData(position - bytesRead);
				return;
			}
			startEntry(currentEntry);
			skipData(position);
		}
	}

	public final int getBytesRead() {
		if (currentEntry != null)
			return bytesRead;
		return 0;
	}
}
