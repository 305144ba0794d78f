/*
 * Checks what the text renderers draw against the bytes of the fonts they draw from: the built-in
 * dot font for ASCII and GB2312, the three phone fonts, an external font file chosen in the
 * settings and loaded again at a restart, and the Simplified to Traditional conversion. The dot
 * font is read once to compute the expected glyphs; text is drawn into a small white image, and
 * glyph and image are both turned into rows of '#' and '.' so a mismatch shows as a picture.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.veltenia.anyview.Anyview;

public class FontTest {

    static byte[] dotFont;
    /** Where the glyphs start in dot.font: after the header with its name and description. */
    static int glyphs;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startMidlet();
        Phone.toMainScreen();
        InputStream in = FontTest.class.getResourceAsStream("/dot.font");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        dotFont = out.toByteArray();
        // Byte 14 holds the name's length and the name starts at byte 15; the byte after the name
        // holds the description's length, and 3 + 8 + 1 further header bytes follow it. For a name
        // of 4 bytes and a description of 10, nameEnd is 19 and glyphs is 19 + 1 + 10 + 12 = 42.
        int nameEnd = 15 + (dotFont[14] & 0xFF);
        glyphs = nameEnd + 1 + (dotFont[nameEnd] & 0xFF) + 3 + 8 + 1;
    }

    /** The 8x16 or 16x16 glyph at offset of font, as rows of '#' and '.'. */
    static String glyph(byte[] font, int offset, int width) {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < 16; row++) {
            for (int x = 0; x < width; x++) {
                // A row takes width / 8 bytes, most significant bit leftmost: in a 16-wide glyph,
                // pixel 9 of row 2 is bit 0x40 of the byte at offset + 2 * 2 + 1.
                int bits = font[offset + row * (width / 8) + x / 8];
                sb.append((bits & (0x80 >> (x % 8))) != 0 ? '#' : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The pixels drawn at x of image, as rows of '#' (black) and '.'. */
    static String drawn(Image image, int left, int width) {
        int[] rgb = new int[width * 16];
        image.getRGB(rgb, 0, width, left, 0, width, 16);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rgb.length; i++) {
            // Only pure black in the low 24 bits counts as drawn, whatever the alpha; a newline
            // closes each row of width pixels, matching glyph's output.
            sb.append((rgb[i] & 0xFFFFFF) == 0 ? '#' : '.').append(i % width == width - 1 ? "\n" : "");
        }
        return sb.toString();
    }

    static Image draw(String text, boolean bitmapFont) {
        Image image = Image.createImage(40, 16);
        Graphics g = image.getGraphics();
        // The white fill makes every pixel the text leaves untouched read as '.'.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 40, 16);
        if (bitmapFont) {
            BitmapFont.setColor(0);
            BitmapFont.draw(g, text, 0, 0);
        } else {
            TextRenderer.setAllColors(0);
            TextRenderer.drawString(g, text, 0, 0);
        }
        return image;
    }

    @Test
    public void theDotFontDrawsAsciiAndGb2312FromItsGlyphs() {
        SettingsStore.fontIndex = 0;
        Anyview.applySettings();
        assertTrue(TextRenderer.isLoaded());
        Image image = draw("A\u6c49", false);
        // ASCII glyphs are 16 bytes each, indexed by the character code from glyphs, so 'A' (65)
        // starts at glyphs + 1040.
        assertEquals(glyph(dotFont, glyphs + 'A' * 16, 8), drawn(image, 0, 8));
        // Both bytes of the character's GB2312 code are 0xBA; each minus 0xA1 gives row and cell
        // of a 94-cell table, so 25 * 94 + 25 = 2375. Its 32-byte 16x16 glyph follows 255 ASCII
        // slots of 16 bytes.
        int gb = (0xBA - 0xA1) * 94 + (0xBA - 0xA1);
        assertEquals(glyph(dotFont, glyphs + 255 * 16 + gb * 32, 16), drawn(image, 8, 16));
    }

    @Test
    public void thePhoneFontsServeSmallMediumAndLarge() {
        javax.microedition.lcdui.Font[] fonts = {Component.tinyFont, Component.plainFont,
            Component.largeFont};
        // Font indexes 1 to 3 pick the tiny, plain and large phone fonts, and none of them leaves
        // a bitmap font loaded.
        for (int i = 1; i <= 3; i++) {
            SettingsStore.fontIndex = (byte) i;
            Anyview.applySettings();
            assertTrue(!TextRenderer.isLoaded());
            assertSame(fonts[i - 1], TextRenderer.getFont());
        }
    }

    @Test
    public void anExternalFontIsDrawnAndKeptAfterARestart() throws Exception {
        byte[] font = dotFont.clone();
        for (int i = 0; i < 16; i++) {
            // 0x81 sets only the leftmost and rightmost pixel of each row of 'A', so the drawing
            // matches only if the external file, not the dot font, supplied the glyph.
            font[glyphs + 'A' * 16 + i] = (byte) 0x81;
        }
        Phone.write("c/Anyview/font/box.font", font);
        SettingsStore.systemPath = "c/Anyview/";
        SettingsStore.fontFile = "box.font";
        SettingsStore.saveSettings();
        BitmapFont.load("");

        new Anyview();
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas);
        assertTrue(BitmapFont.isBitmap());
        assertEquals(glyph(font, glyphs + 'A' * 16, 8), drawn(draw("A", true), 0, 8));
    }

    @Test
    public void traditionalDrawingConvertsSimplifiedCharacters() {
        // The ASCII tail passes through unchanged, since convertText skips characters below 0x80
        // without a table lookup.
        assertEquals("\u6f22\u5b57\u7c21\u9ad4 abc", Util.convertText("\u6c49\u5b57\u7b80\u4f53 abc"));
    }
}
