package unnamed;

public final class BookHeader {
	public  int  layoutMode;
	public  String language;
	public  String encoding;
	public  int  pageSize;
	
	private BookHeader(){}
	
	public BookHeader(final byte[] node2) {
		// Two-byte fields are read big-endian, e.g. bytes 0x01 0x02 give 258.
		layoutMode = (node2[32] & 0xff) << 8 | (node2[33] & 0xff);

		// Each byte is taken as one character, so these fields assume single-byte text.
		language = new StringBuffer().append((char) node2[60])
				           .append((char) node2[61])
				           .append((char) node2[62])
				           .append((char) node2[63]).toString();

		encoding = new StringBuffer().append((char) node2[64])
				           .append((char) node2[65])
				           .append((char) node2[66])
				           .append((char) node2[67]).toString();

		pageSize = (node2[76] & 0xff) << 8 | (node2[77] & 0xff);
	}
}
