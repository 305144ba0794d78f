/*
 * Draws and measures text, either from a bitmap font file loaded at runtime or, when no font is
 * loaded or the font fails its checks, by handing every call to TextRenderer. load reads a header
 * and the whole glyph table into shared static state. useBitmap turns on only after the metrics
 * pass their checks, and every public method branches on that flag. Text is first encoded to bytes
 * by TextRenderer, where a byte of 128 or more starts a two-byte character. renderImage paints
 * each glyph into one ARGB pixel array row by row, using the single-byte, GB2312 or GBK lookup for
 * each character, and draw blits the resulting image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont{
    /**
     * Master switch: while it is false, every public method falls back to TextRenderer; load sets
     * it only at the very end, after all metrics are copied.
     */
    private static boolean useBitmap = false;
    /**
     * Whole glyph table, with the single-byte glyphs first and the double-byte glyphs starting at
     * fontOffset.
     */
    private static byte[] glyphData = null;
    private static FontHeader header = new FontHeader();
    /**
     * These defaults hold until a load succeeds; they are overwritten from the header before
     * useBitmap can turn on.
     */
    private static int wideCharWidth = 16;
    private static int charWidth = 8;
    private static int glyphRows = 16;
    /**
     * Start of the double-byte glyphs within glyphData; load recomputes it from the header.
     */
    private static int fontOffset = 4096;
    private static int halfGlyphBytes = 16;
    private static int fullGlyphBytes = 32;
    /**
     * True when the header's encoding byte is 1, which selects the GBK index math instead of the
     * GB2312 one.
     */
    private static boolean gbkLayout = false;
    /**
     * One ARGB color per glyph row, so glyphRows may not exceed its 24 entries; setColor fills
     * every entry with the same color.
     */
    private static int[] palette = new int[24];
    /**
     * bitMasks[i] picks pixel column i within a byte, most significant bit first.
     */
    private static final int[] bitMasks = {128, 64, 32, 16, 8, 4, 2, 1};

    public static boolean isBitmap(){
        return useBitmap;
    }
    public static void load(String fname) {
        // Reset first so that any early return below leaves the class in TextRenderer fallback
        // with no stale glyph table.
        useBitmap = false;
        glyphData = null;
        byte[] d = null;
        // An empty name or a bare root means no bitmap font.
        if (fname.equals("") || fname.equals("/")) {
            return;
        }
        FileFacade fs = new FileFacade(fname);
        if (!fs.exists() || fs.isDirectory()) {
            useBitmap = false;
            fs.close();
            return;
        }
        // Header fields are read strictly in file order: 13 magic bytes, one dropped byte, then a
        // name and a description, each preceded by a one-byte length. Reordering any read shifts
        // every field after it.
        header.magic = fs.readBytes(13);
        d = fs.readBytes(1);
        d = fs.readBytes(1);
        d = fs.readBytes(d[0] & 255);
        try {
            String fontName = new String(d, "UTF-8");
        } catch (Exception e) {
        }
        d = fs.readBytes(1);
        d = fs.readBytes(d[0] & 255);
        try {
            String desription = new String(d, "UTF-8");
        } catch (Exception e) {
        }
        d = fs.readBytes(1);
        // Bytes are masked with 255 so that values 128..255 are read as unsigned widths instead of
        // negatives.
        header.halfWidth = d[0] & 255;
        d = fs.readBytes(1);
        header.fullWidth = d[0] & 255;
        d = fs.readBytes(1);
        header.height = d[0] & 255;
        d = fs.readBytes(4);
        header.halfDataSize = Util.bytesToInt(d);
        d = fs.readBytes(4);
        header.fullDataSize = Util.bytesToInt(d);
        d = fs.readBytes(1);
        header.encoding = d[0] & 255;
        // The glyph table can be large; an OutOfMemoryError or any other Throwable while reading
        // leaves glyphData null and keeps the fallback active.
        try {
            glyphData = fs.readBytes(header.halfDataSize + header.fullDataSize);
        } catch (Throwable t) {
            fs.close();
            return;
        }
        fs.close();
        // A short read, as when the file ends before both declared sizes are covered, also keeps
        // the fallback.
        if (glyphData == null
                || glyphData.length != header.halfDataSize + header.fullDataSize) {
            return;
        }
        wideCharWidth = header.fullWidth;
        charWidth = header.halfWidth;
        glyphRows = header.height;
        halfGlyphBytes = header.halfGlyphBytes();
        fullGlyphBytes = header.fullGlyphBytes();
        // Double-byte glyphs follow 255 single-byte slots; with 16 bytes per half glyph that is
        // 4080.
        fontOffset = halfGlyphBytes * 255;
        gbkLayout = header.encoding == 1;
        // Both the header's own check and the metric limits must pass, and only then do the
        // drawing paths index glyphData.
        useBitmap = header.isValid() && hasUsableMetrics();
    }

    /**
     * Rejects metrics the renderers cannot draw: half glyphs wider than 16 pixels (two mask
     * bytes), full glyphs wider than 24 (three), and more rows than the palette holds. It also
     * requires each glyph's byte count to cover one or two bytes per row for half glyphs and two
     * or three for full ones; for example, 12 by 16 half glyphs need at least 32 bytes.
     */
    private static boolean hasUsableMetrics() {
        if (charWidth < 1 || charWidth > bitMasks.length * 2
                || wideCharWidth < 1 || wideCharWidth > bitMasks.length * 3
                || glyphRows < 1 || glyphRows > palette.length) {
            return false;
        }
        return halfGlyphBytes >= glyphRows * (charWidth > 8 ? 2 : 1)
                && fullGlyphBytes >= glyphRows * (wideCharWidth > 16 ? 3 : 2);
    }

    public static int measure(String s) {
        if (!useBitmap) {
            return TextRenderer.getStringWidth(s);
        }
        // Bitmap widths depend only on whether each encoded byte stands alone or starts a pair.
        return BitmapFont.measureBytes(TextRenderer.encode(s));
    }

    /**
     * Sums per-character widths: a byte of 128 or more counts as one wide character and its trail
     * byte is skipped. With 8 and 16 pixel widths, "A" followed by one two-byte character gives 8
     * + 16 = 24. A lone lead byte at the end still counts as wide.
     */
    private static int measureBytes(byte[] d) {
        int w = 0;
        if (d == null || d.length == 0) {
            return 0;
        }
        for (int i = 0; i < d.length; ++i) {
            if ((d[i] & 255) >= 128) {
                w += wideCharWidth;
                ++i;
                continue;
            }
            w += charWidth;
        }
        return w;
    }

    public static void draw(Graphics g, String s, int x, int y) {
        if (!useBitmap) {
            TextRenderer.drawString(g, s, x, y);
            return;
        }
        // An empty encoding draws nothing.
        byte[] d = BitmapFont.getGlyphs(s);
        if (d == null || d.length == 0) {
            return;
        }
        BitmapFont.drawBytes(g, d, x, y);
    }

    public static final void drawBytes(Graphics g, byte[] d, int x, int y) {
        if (!useBitmap) {
            TextRenderer.drawBytes(g, d, x, y);
            return;
        }
        // The glyphs are painted into a fresh image, which is then drawn with its top left corner
        // at x, y.
        Image i = BitmapFont.renderImage(d, x, y);
        if (i == null) {
            return;
        }
        g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static Image renderImage(byte[] d, int x, int y) {
        if (!useBitmap) {
            return TextRenderer.createImage(d, x, y);
        }
        Image img = null;
        if (d == null || d.length == 0) {
            return null;
        }
        // Each byte gets room for the wider of a half glyph or half a full glyph, so a two-byte
        // character always fits. With 8 and 16 pixel widths that is max(8, 8) = 8 per byte, so 3
        // bytes make a buffer 24 pixels wide.
        int width = Math.max(charWidth,
                (Math.max(8, wideCharWidth) + 1) / 2) * d.length;
        // Untouched entries stay 0, a fully transparent pixel, which is how spaces and unknown
        // bytes appear.
        int[] imgData = new int[width * glyphRows];
        int offset = 0;
        int pos = 0;
        // Stopping one short of the end guarantees that every lead byte has a trail byte to pass
        // along.
        while (pos < d.length - 1) {
            if ((d[pos] & 255) > 127) {
                int step = gbkLayout ? BitmapFont.renderGbkPair(d[pos],
                        d[pos + 1], imgData, offset, width) : BitmapFont.renderGb2312Pair(d[pos],
                        d[pos + 1], imgData, offset, width);
                // A step of 1 means the pair's glyph lies past the table. Only the lead byte is
                // consumed and a half-width gap is left, so the trail byte is drawn next as its
                // own character.
                if (step == 1) {
                    offset += charWidth;
                } else {
                    offset += wideCharWidth;
                }
                pos += step;
                continue;
            }
            BitmapFont.renderHalf(d[pos], imgData, offset, width);
            offset += charWidth;
            ++pos;
        }
        // A single leftover final byte is drawn as a half glyph; renderHalf skips it if it is not
        // printable ASCII.
        if (pos == d.length - 1) {
            BitmapFont.renderHalf(d[d.length - 1], imgData, offset, width);
        }
        try {
            // With processAlpha true, the alpha byte of each pixel decides its transparency.
            img = Image.createRGBImage(imgData, width, glyphRows, true);
        } catch (Exception e) {
            return null;
        }
        return img;
    }

    /**
     * Paints one single-byte glyph at column pos of a buffer whose rows are width pixels apart.
     * Each glyph row takes one byte, or two when the glyph is wider than 8.
     */
    private static void renderHalf(byte c, int[] imgData, int pos, int width) {
        int half = c & 255;
        // Only printable ASCII 33..126 has a glyph; space and control bytes leave their cells
        // transparent.
        if (half < 33 || half > 126) {
            return;
        }
        // Glyph slots are indexed by the byte value itself, so 'A' (65) with 16-byte glyphs starts
        // at 1040.
        int start = half * halfGlyphBytes;
        // Makes sure the whole glyph lies inside the table before reading it.
        if (start < 0 || start > glyphData.length - halfGlyphBytes) {
            return;
        }
        int offset = pos;
        // Wide half glyphs use a second byte per row for columns 8 and up, and only the first
        // charWidth - 8 bits of that byte are drawn.
        if (charWidth > 8) {
            for (int j = 0; j < glyphRows; ++j) {
                byte chunk = glyphData[start++];
                int i = 0;
                while (i < 8) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        // OR-ing in 0xFF000000 makes the pixel fully opaque in the row's palette
                        // color.
                        imgData[offset + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + i] = 0;
                    }
                    ++i;
                }
                chunk = glyphData[start++];
                i = 0;
                while (i < charWidth - 8) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + 8 + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + 8 + i] = 0;
                    }
                    ++i;
                }
                offset += width;
            }
        } else {
            for (int j = 0; j < glyphRows; ++j) {
                byte chunk = glyphData[start++];
                int i = 0;
                while (i < charWidth) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + i] = 0;
                    }
                    ++i;
                }
                offset += width;
            }
        }
    }

    // Draws a double-byte character; returns how many bytes of input it consumed.
    private static int renderGb2312Pair(byte c1, byte c2, int[] imgData, int pos,
            int width) {
        int lead = c1 & 255;
        int trail = c2 & 255;
        // Rows of 94 characters, with both bytes based at 161. Bytes 0xB0 0xA1 give (15 * 94 + 0)
        // * fullGlyphBytes.
        int sectionOffset = 94 * (lead - 161);
        // This is the glyph's byte index relative to fontOffset.
        int idx = (sectionOffset + (trail - 161)) * fullGlyphBytes;
        // If the glyph would run past the table, nothing is drawn and 1 is returned so that the
        // caller consumes only the lead byte.
        if (idx + fontOffset > glyphData.length - fullGlyphBytes - 1) {
            return 1;
        }
        // Lead or trail bytes below 161 can give a negative index; the pair is then consumed but
        // nothing is drawn.
        if (idx + fontOffset < 0) {
            return 2;
        }
        int dataOffset = idx + fontOffset;
        int offset = pos;
        // Glyphs wider than 16 take three bytes per row. Narrower ones take two, and only the
        // first wideCharWidth - 8 bits of the second byte are drawn.
        if (wideCharWidth > 16) {
            for (int j = 0; j < glyphRows; ++j) {
                byte chunk = glyphData[dataOffset++];
                int i = 0;
                while (i < 8) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + i] = 0;
                    }
                    ++i;
                }
                chunk = glyphData[dataOffset++];
                i = 0;
                while (i < 8) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + 8 + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + 8 + i] = 0;
                    }
                    ++i;
                }
                chunk = glyphData[dataOffset++];
                i = 0;
                while (i < wideCharWidth - 16) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + 16 + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + 16 + i] = 0;
                    }
                    ++i;
                }
                offset += width;
            }
            return 2;
        }
        for (int j = 0; j < glyphRows; ++j) {
            byte chunk = glyphData[dataOffset++];
            int i = 0;
            while (i < 8) {
                if ((chunk & bitMasks[i]) == bitMasks[i]) {
                    imgData[offset + i] = -16777216 | palette[j];
                } else {
                    imgData[offset + i] = 0;
                }
                ++i;
            }
            chunk = glyphData[dataOffset++];
            i = 0;
            while (i < wideCharWidth - 8) {
                if ((chunk & bitMasks[i]) == bitMasks[i]) {
                    imgData[offset + 8 + i] = -16777216 | palette[j];
                } else {
                    imgData[offset + 8 + i] = 0;
                }
                ++i;
            }
            offset += width;
        }
        return 2;
    }

    // Same as renderGb2312Pair for the alternative double-byte table layout.
    private static int renderGbkPair(byte c1, byte c2, int[] imgData, int pos,
            int width) {
        int lead = c1 & 255;
        int trail = c2 & 255;
        // Rows hold 190 characters, with lead bytes based at 129. Trail bytes 64..126 map to 0..62
        // and bytes from 128 up map to 63 onward, so trail 127 has no slot. For example, lead 0x81
        // with trail 0x80 gives (0 + 63) * fullGlyphBytes.
        int sectionOffset = 190 * (lead - 129);
        sectionOffset = trail >= 128 ? (sectionOffset + (trail - 65)) * fullGlyphBytes
                : (sectionOffset + (trail - 64)) * fullGlyphBytes;
        // Returns follow the GB2312 path: 1 when the glyph is past the end of the table, 2 for a
        // negative index, with nothing drawn.
        if (sectionOffset + fontOffset > glyphData.length - fullGlyphBytes) {
            return 1;
        }
        if (sectionOffset + fontOffset < 0) {
            return 2;
        }
        int dataOffset = sectionOffset + fontOffset;
        int offset = pos;
        if (wideCharWidth > 16) {
            for (int j = 0; j < glyphRows; ++j) {
                byte chunk = glyphData[dataOffset++];
                int i = 0;
                while (i < 8) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + i] = 0;
                    }
                    ++i;
                }
                chunk = glyphData[dataOffset++];
                i = 0;
                while (i < 8) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + 8 + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + 8 + i] = 0;
                    }
                    ++i;
                }
                chunk = glyphData[dataOffset++];
                i = 0;
                while (i < wideCharWidth - 16) {
                    if ((chunk & bitMasks[i]) == bitMasks[i]) {
                        imgData[offset + 16 + i] = -16777216 | palette[j];
                    } else {
                        imgData[offset + 16 + i] = 0;
                    }
                    ++i;
                }
                offset += width;
            }
            return 2;
        }
        for (int j = 0; j < glyphRows; ++j) {
            byte chunk = glyphData[dataOffset++];
            int i = 0;
            while (i < 8) {
                if ((chunk & bitMasks[i]) == bitMasks[i]) {
                    imgData[offset + i] = -16777216 | palette[j];
                } else {
                    imgData[offset + i] = 0;
                }
                ++i;
            }
            chunk = glyphData[dataOffset++];
            i = 0;
            while (i < wideCharWidth - 8) {
                if ((chunk & bitMasks[i]) == bitMasks[i]) {
                    imgData[offset + 8 + i] = -16777216 | palette[j];
                } else {
                    imgData[offset + 8 + i] = 0;
                }
                ++i;
            }
            offset += width;
        }
        return 2;
    }

    /**
     * Encoding goes to TextRenderer in both modes, so its byte convention must match the lead-byte
     * test used by the measuring and rendering code.
     */
    public static final byte[] getGlyphs(String s) {
        return TextRenderer.encode(s);
    }

    public static int getLineHeight() {
        if (!useBitmap) {
            return TextRenderer.getLineHeight();
        }
        // In bitmap mode each text line is exactly one glyph tall.
        return glyphRows;
    }

    public static synchronized void setColor(int c) {
        if (!useBitmap) {
            TextRenderer.setAllColors(c);
            return;
        }
        // Every palette row gets the same color, so bitmap glyphs are drawn in one solid color.
        for (int j = 0; j < palette.length; ++j) {
            palette[j] = c;
        }
    }

    public static final String bytesToString(byte[] d) {
        return TextRenderer.decode(d);
    }

    /**
     * In bitmap mode this is the half-glyph width, the advance of one single-byte character.
     */
    public static final int getCharWidth() {
        if (!useBitmap) {
            return TextRenderer.getDefaultCharWidth();
        }
        return charWidth;
    }
}
