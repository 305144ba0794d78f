package unnamed;

/**
 * What the reader takes from a PalmDOC book's record 0: offset is the record's file offset, length
 * the compression (2 for PalmDOC compression) and flags the size of a text record.
 */
public final class IndexEntry
{
	public int offset;
	public short length;
	public short flags;
}
