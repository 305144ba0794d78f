/*
 * Reads a fixed-layout header from a byte array: 16-bit big-endian numbers at offsets 32 and 76,
 * and four-character codes from bytes 60 to 63 and 64 to 67.
 */
package unnamed;

public final class BookHeader {
	public  int  attributes;
	public  String type;
	public  String creator;
	public  int  recordCount;
	
	private BookHeader(){}
	
	public BookHeader(final byte[] header) {
		// Masking stops sign extension, so bytes 0x01 and 0x80 give 384.
		attributes = (header[32] & 0xff) << 8 | (header[33] & 0xff);

		type = new StringBuffer().append((char) header[60])
				           .append((char) header[61])
				           .append((char) header[62])
				           .append((char) header[63]).toString();

		creator = new StringBuffer().append((char) header[64])
				           .append((char) header[65])
				           .append((char) header[66])
				           .append((char) header[67]).toString();

		recordCount = (header[76] & 0xff) << 8 | (header[77] & 0xff);
	}
}
