/*
 * stripHeader returns a new array holding all bytes after the first four.
 */
package unnamed;

public final class PacketReader {

	public byte[] data = null;

	public PacketReader(byte[] data) {
		this.data = data;
	}

	public final byte[] stripHeader() {
		byte[] newData = new byte[data.length - 4];
		System.arraycopy(data, 4, newData, 0, newData.length);
		return newData;
	}

}
