package unnamed;

/**
 * Plain record of file metadata.
 */
public final class FileInfo
{
	public String name;
	public int size;
	public long modifiedTime;
	public long accessTime;
	public int attributes;
}
