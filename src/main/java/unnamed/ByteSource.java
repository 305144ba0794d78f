/*
 * Declares a file handle that reads bytes at a movable position (read, skip, seek and report the
 * position), writes through an output stream, reports sizes and existence, lists directory
 * contents by extension, and creates the file or folder at its path.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface ByteSource {
	public abstract OutputStream openOutputStream();

	public abstract byte[] readBytes(int length);

	public abstract void skipBytes(int count);

	public abstract void seek(int position);

	public abstract long getSize();

	public abstract boolean exists();

	public abstract boolean isDirectory();

	public abstract void close();

	public abstract Enumeration list(String[] extensions, byte mode, boolean includeHidden);

	public abstract boolean create();

	public abstract int getPosition();

	public abstract DataInputStream openDataInput();

	public abstract long getAvailableSize();

	public abstract String getPath();
}
