package unnamed;

/**
 * Plain record of an offset, a length and flags.
 */
public final class IndexEntry
{
	public int offset;
	public short length;
	public short flags;
}
