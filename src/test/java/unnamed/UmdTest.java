/*
 * Builds UMD books byte by byte. umd writes the signature, the header tag with a type byte and a
 * title tag; tag and block add '#' tags and '$' blocks with little-endian numbers from le. textUmd
 * and pictureUmd finish them with zlib text chunks or PNG pictures taken from the shared TEXT,
 * FIRST and SECOND. The tests write these books into the phone's file system and open them from
 * the file manager, from history and through ChunkExtractor. UmdViewer's private fields are read
 * by reflection to check paging, fitting, moving, bookmarks, captions and extraction.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class UmdTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    static byte[] le(int v) {
        // The low byte comes first: le(0x3001) gives 01 30 00 00.
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** '#' tag: id (2 bytes), flag, length counting the 5 header bytes, payload. */
    static void tag(ByteArrayOutputStream out, int id, byte... payload) {
        out.write('#');
        out.write(id);
        out.write(0);
        // Ids above 0x80 get flag 1. The length goes out as one byte, because write(int) keeps
        // only the low 8 bits, so a payload must stay at most 250 bytes; a 4-byte payload gives
        // length 9.
        out.write(id > 0x80 ? 1 : 0);
        out.write(payload.length + 5);
        out.write(payload, 0, payload.length);
    }

    /** '$' block: id, length counting the 9 header bytes, data. */
    static void block(ByteArrayOutputStream out, int id, byte[] data) {
        out.write('$');
        out.write(le(id), 0, 4);
        // The length counts the '$', the id and the length itself, e.g. 5 data bytes give 14.
        out.write(le(data.length + 9), 0, 4);
        out.write(data, 0, data.length);
    }

    /** The signature, the header tag with the type byte, a title. */
    static ByteArrayOutputStream umd(int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, (byte) 0x9b, (byte) 0x9a, (byte) 0xde}, 0, 4);
        // After the 4-byte signature, '#' sits at index 4, the id at 5, the length at 8 and the
        // type byte at 9, which are the bytes the error test changes.
        tag(out, 1, (byte) type, (byte) 0, (byte) 0);
        tag(out, 2, (byte) 'T', (byte) 0);
        return out;
    }

    static byte[] zlib(byte[] data, int off, int len) {
        Deflater d = new Deflater();
        d.setInput(data, off, len);
        d.finish();
        // The output buffer is len + 64 bytes and deflate is called once, so the compressed stream
        // must fit in it; copyOf trims it to the returned size.
        byte[] buf = new byte[len + 64];
        return java.util.Arrays.copyOf(buf, d.deflate(buf));
    }

    static final String TEXT;
    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < 20000; i++) {
            sb.append("Line ").append(i).append(" of the book\u2029");
        }
        TEXT = sb.toString();
    }

    /** A text UMD: chapter offsets and titles, then the UTF-16LE text in two zlib chunks. */
    static byte[] textUmd() throws Exception {
        byte[] t = TEXT.getBytes("UTF-16LE");
        ByteArrayOutputStream out = umd(1);
        // Tag 0x0b carries the whole text's byte length. Tags 0x83 and 0x84 name block 0x3001,
        // holding the one chapter offset 0, and block 0x3002, holding a length byte 4 and "On" in
        // UTF-16LE.
        tag(out, 0x0b, le(t.length));
        tag(out, 0x83, le(0x3001));
        block(out, 0x3001, le(0));
        tag(out, 0x84, le(0x3002));
        block(out, 0x3002, new byte[] {4, 'O', 0, 'n', 0});
        block(out, 0x4000, zlib(t, 0, 32768));
        // A 16-byte 0xf1 tag and the 0x0a tag naming 0x4001 sit between the two zlib chunks, and
        // block 0x3003, named by tag 0x81, lists 0x4000.
        tag(out, 0xf1, new byte[16]);
        tag(out, 0x0a, le(0x4001));
        block(out, 0x4001, zlib(t, 32768, t.length - 32768));
        tag(out, 0x81, le(0x3003));
        block(out, 0x3003, le(0x4000));
        // The final tag is 9 bytes, 5 of header and 4 of payload, so out.size() + 9 equals the
        // finished file's length.
        tag(out, 0x0c, le(out.size() + 9));
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The XOR pattern keeps the pictures from being one flat colour; FIRST is 300 by 100 and
        // SECOND is 60 by 40.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb ^ (x * 31 + y * 17) % 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static final byte[] FIRST, SECOND;
    static {
        try {
            FIRST = png(300, 100, 0xff0000);
            SECOND = png(60, 40, 0x0000ff);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A picture UMD: two pictures, then the content index that tag 0x81 names. */
    static byte[] pictureUmd() {
        ByteArrayOutputStream out = umd(2);
        tag(out, 0x0e, (byte) 1);
        block(out, 0x5001, FIRST);
        block(out, 0x5002, SECOND);
        tag(out, 0x81, le(0x3003));
        // Block 0x3003 lists only 0x5001.
        block(out, 0x3003, le(0x5001));
        tag(out, 0x0c, le(out.size() + 9));
        return out.toByteArray();
    }

    static Object get(UmdViewer v, String name) {
        try {
            Field f = UmdViewer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(v);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Image page(UmdViewer v) {
        return (Image) get(v, "pageImage");
    }

    static String line(TextPageViewer v) {
        // Each chapter entry here holds one line of TEXT, and cursor indexes the current one.
        return v.chapters[v.cursor].text;
    }

    @Test
    public void aTextUmdOpensFromTheFileManagerAndPagesAcrossItsChunks() throws Exception {
        Phone.write("c/books/t.umd", textUmd());
        UmdTextViewer v = (UmdTextViewer) ImageViewerTest.openFromFileManager("c/books/", "t.umd");
        Phone.waitFor(() -> v.chapters != null);
        assertEquals("Line 0 of the book", line(v));
        int last = 0;
        // Key -4 is pressed until the current line's offset reaches 36000. Each press must land on
        // a higher line number, and after key -3 a whole line must still be shown.
        while (v.chapters[v.cursor].offset < 36000) {
            Phone.keys(-4);
            int n = Integer.parseInt(line(v).replaceAll("Line (\\d+) of the book", "$1"));
            assertTrue(n > last);
            last = n;
        }
        Phone.keys(-3);
        assertTrue(line(v).matches("Line \\d+ of the book"));
    }

    @Test
    public void historyReopensUmdsInTheirViewerWithBookmarksAndTheSavedPosition() throws Exception {
        Phone.write("c/books/h.umd", textUmd());
        Phone.serially(() -> HistoryScreen.openEntry(new FileRecord("c/books/h.umd", 0L, (byte) 0)));
        Phone.waitFor(() -> Phone.top() instanceof UmdTextViewer && ((UmdTextViewer) Phone.top()).chapters != null);
        UmdTextViewer v = (UmdTextViewer) Phone.top();
        // After 90 presses, the bookmark added must start with the current line, and a second
        // opening from history must come back to that same line in a new viewer.
        for (int i = 0; i < 90; i++) {
            Phone.keys(-4);
        }
        String line = line(v);
        ImageViewerTest.menu(v, "Add");
        assertTrue(BookmarkManager.getInstance().findBookmark("c/books/h.umd").getEntries()[0].text.startsWith(line));
        ImageViewerTest.menu(v, "Close");
        Phone.serially(() -> HistoryScreen.openEntry(new FileRecord("c/books/h.umd", 0L, (byte) 0)));
        Phone.waitFor(() -> Phone.top() instanceof UmdTextViewer && Phone.top() != v);
        UmdTextViewer w = (UmdTextViewer) Phone.top();
        Phone.waitFor(() -> w.chapters != null && line.equals(line(w)));

        Phone.write("c/comics/h.umd", pictureUmd());
        // A picture UMD opened from history must show in a UmdViewer.
        Phone.serially(() -> HistoryScreen.openEntry(new FileRecord("c/comics/h.umd", 0L, (byte) 0)));
        Phone.waitFor(() -> Phone.top() instanceof UmdViewer);
    }

    @Test
    public void aPictureUmdShowsItsPicturesPageByPageAndFitsThem() throws Exception {
        Phone.write("c/comics/p.umd", pictureUmd());
        UmdViewer v = (UmdViewer) ImageViewerTest.openFromFileManager("c/comics/", "p.umd");
        // The 300-wide first picture is centred: with a 240-wide screen, imageX is (240 - 300) >>
        // 1 = -30.
        assertEquals((v.width - 300) >> 1, get(v, "imageX"));
        int[] widths = new int[5];
        for (int i = 0; i < 4; i++) {
            widths[i] = page(v).getWidth();
            // Each width is taken before the key is pressed. Two -4 presses go to the second
            // picture and stay there, and two -3 presses come back, giving 300, 60, 60, 300. Key
            // 49 then fits the picture to the screen width, and a second 49 restores 300.
            Phone.keys(i < 2 ? -4 : -3);
        }
        Phone.keys(49);
        widths[4] = page(v).getWidth();
        Phone.keys(49);
        assertArrayEquals(new int[] {300, 60, 60, 300, v.width}, widths);
        assertEquals(300, page(v).getWidth());
    }

    @Test
    public void autoPagingMovingAndExtract() throws Exception {
        Phone.write("c/auto/a.umd", pictureUmd());
        UmdViewer v = (UmdViewer) ImageViewerTest.openFromFileManager("c/auto/", "a.umd");
        // With a delay of 2, key 51 must move on to the 60-wide second picture by itself.
        SettingsStore.pageScrollDelay = 2;
        Phone.keys(51);
        Phone.waitFor(() -> page(v).getWidth() == 60);
        Phone.keys(51);

        Phone.keys(-3, 42);
        Image image = page(v);
        int x = (Integer) get(v, "imageX"), y = (Integer) get(v, "imageY");
        // After -3 and key 42, keys -4 and -2 keep the same Image and lower imageX and imageY each
        // by imageMoveStep.
        Phone.keys(-4, -2);
        assertTrue(image == page(v));
        assertEquals(x - SettingsStore.imageMoveStep, get(v, "imageX"));
        assertEquals(y - SettingsStore.imageMoveStep, get(v, "imageY"));

        ImageViewerTest.menu(v, "Extract");
        // Extract must write exactly one file ending in _1.png into the folder, with bytes equal
        // to FIRST.
        File[] files = new File(Phone.fs, "c/auto").listFiles((dir, name) -> name.endsWith("_1.png"));
        assertEquals(1, files.length);
        assertArrayEquals(FIRST, Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void lockedAndUnrecognisedUmdsShowTheirMessage() throws Exception {
        byte[] umd = pictureUmd();
        FileRecord locked = new FileRecord("c/bad/locked.umd", 0L, (byte) 0);
        // locked.umd gets a bookmark record, visited and labelled "1234", before it is opened.
        // sign.umd has its first signature byte zeroed, and kind.umd has the header tag's length
        // byte set to 7.
        locked.visited = true;
        locked.label = "1234";
        BookmarkManager.getInstance().addBookmark(locked);
        Phone.write("c/bad/locked.umd", umd);
        umd[0] = 0;
        Phone.write("c/bad/sign.umd", umd);
        umd[0] = (byte) 0x89;
        umd[8] = 7;
        Phone.write("c/bad/kind.umd", umd);
        String[] captions = new String[3];
        String[] names = {"locked", "sign", "kind"};
        for (int i = 0; i < 3; i++) {
            int k = i;
            Phone.serially(() -> HistoryScreen.openEntry(new FileRecord("c/bad/" + names[k] + ".umd", 0L, (byte) 0)));
            Phone.waitFor(() -> Phone.top() instanceof UmdViewer && ((UmdViewer) Phone.top()).bookFileName.endsWith(names[k] + ".umd"));
            assertFalse(((UmdViewer) Phone.top()).showContent);
            captions[i] = ((UmdViewer) Phone.top()).caption;
        }
        assertArrayEquals(new String[] {"无法打开带有密码保护的文件！", "不可识别的UMD格式！", "不支持的UMD格式！"}, captions);
        Phone.keys(49, 49);

        // umd still has its length byte at 7, and now its type byte is 7 too; opened from the file
        // manager, it gives the "unknow umd file!" message instead of a caption.
        umd[9] = 7;
        Phone.write("c/bad/other.umd", umd);
        ImageViewerTest.openFromFileManager("c/bad/", "other.umd");
        assertEquals("unknow umd file!", ImageViewerTest.message());
    }

    @Test
    public void extractingATextUmdKeepsTheTextAfterTheChapterTitles() throws Exception {
        Phone.write("c/books/x.umd", textUmd());
        new ChunkExtractor().extract("c/books/x.umd", "c/books/x.txt");
        byte[] text = Files.readAllBytes(new File(Phone.fs, "c/books/x.txt").toPath());
        assertEquals(TEXT.replace('\u2029', '\n'), new String(text, 2, text.length - 2, "UTF-16LE"));
    }
}
