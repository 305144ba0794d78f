package unnamed;

/**
 * The header of a .font bitmap font file: 13 magic bytes, the half-width (single byte) and full-width
 * (double byte) glyph widths, the glyph height, the sizes of the two glyph blocks and the encoding
 * (0 GB2312 rows of 94, 1 GBK rows of 190).
 */
public final class FontHeader {

    /**
     * Compared as text against the first bytes of the file; 13 characters, so magic must hold
     * exactly 13 bytes.
     */
    private static final String MAGIC = "DOT FONT FILE";

    public byte[] magic;
    public int halfWidth;
    public int fullWidth;
    public int height;
    public int halfDataSize;
    public int fullDataSize;
    public int encoding;

    /** Bytes of one half-width glyph: a row of (halfWidth + 7) / 8 bytes per pixel row. */
    public final int halfGlyphBytes() {
        // Each pixel row is padded to whole bytes: halfWidth 12, height 16 gives 2 bytes per row,
        // 32 in all.
        return height * ((halfWidth + 7) / 8);
    }

    /** Bytes of one full-width glyph. */
    public final int fullGlyphBytes() {
        return height * ((fullWidth + 7) / 8);
    }

    public final boolean isValid() {
        // Valid only when magic, decoded with the platform default charset, spells MAGIC exactly;
        // a null magic is invalid.
        return magic != null && MAGIC.equals(new String(magic));
    }
}
