package unnamed;

/**
 * One entry of a PDB record list: the record's file offset, read big-endian from bytes 0-3 of the
 * 8-byte entry, and its length, which the reader fills in.
 */
public final class RecordOffset
{
	public int offset;
	public int length;

	/**
	 * Only bytes 0-3 of the entry are read, so it needs at least four bytes.
	 */
	public RecordOffset(byte[] entry) {
		offset = Util.bytesToInt(entry);
	}
}
