package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface ByteSource {
	public abstract OutputStream openOutputStream();

	public abstract byte[] readBytes(int i);

	public abstract void skipBytes(int i);

	public abstract void seek(int i);

	public abstract long getSize();

	public abstract boolean exists2();

	public abstract boolean isOpen();

	public abstract void close();

	public abstract Enumeration list2(String[] strings, byte b, boolean bool);

	public abstract boolean makeDirectory();

	public abstract int getPosition();

	public abstract DataInputStream openDataInput();

	public abstract long getLastModified();

	public abstract String getPath();
}
