package unnamed;

/**
 * An entry of a zip archive, as ZipExtractor reads it from its local header.
 */
public final class FileInfo
{
	public String name;
	public int offset;
	public long compressedSize;
	public long uncompressedSize;
	public int method;
}
