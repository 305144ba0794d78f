/*
 * Builds PalmDoc books in memory and reads them through PdbTextView. palmDoc compresses each
 * 4096-byte slice, pdb lays out the database header, record list, record 0 and the compressed
 * records, and open writes the file and opens it from history. line() checks that the chapter
 * under the cursor shows exactly the source text at its offset, so each key press is also a
 * decoding check across record boundaries. Tests cover paging, zoom and inversion, the saved
 * position, font size, a one-record book and a refused type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class PdbTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    /** PalmDoc compression: back references of 3 to 10 bytes, space + letter pairs, literals. */
    static byte[] palmDoc(byte[] in, int off, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = off; i < end;) {
            int best = 0, dist = 0;
            // The search reaches back at most 2047 bytes, the largest distance 11 bits hold, and
            // never before off, so each record decodes on its own.
            for (int j = Math.max(off, i - 2047); j < i; j++) {
                int n = 0;
                while (n < 10 && i + n < end && in[j + n] == in[i + n]) n++;
                if (n > best) {
                    best = n;
                    dist = i - j;
                }
            }
            if (best >= 3) {
                // Two bytes: top bits 10, an 11-bit distance and the length minus 3 in 3 bits;
                // distance 100 and length 5 give 0x83 and 0x22, the low byte of 0x322.
                out.write(0x80 | dist >> 5);
                out.write(dist << 3 | best - 3);
                i += best;
            } else if (in[i] == ' ' && i + 1 < end && in[i + 1] >= 0x40 && in[i + 1] < 0x80) {
                // A space followed by a byte from 0x40 to 0x7f becomes that byte with its top bit
                // set, 0xc0 to 0xff, in one byte.
                out.write(in[i + 1] ^ 0x80);
                i += 2;
            } else {
                out.write(in[i++]);
            }
        }
        return out.toByteArray();
    }

    /** A PDB of that type and creator: record 0 (PalmDoc compression, 4096-byte records), then the text. */
    static byte[] pdb(String typeCreator, byte[] text) throws Exception {
        // Rounds up: 10000 bytes need 3 records of 4096.
        int records = (text.length + 4095) / 4096;
        byte[][] data = new byte[records + 1][];
        ByteArrayOutputStream r0 = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(r0);
        // Record 0 holds compression 2 (PalmDoc), a zero short, the text length, the record count,
        // the record size 4096 and a zero int.
        d.writeShort(2);
        d.writeShort(0);
        d.writeInt(text.length);
        d.writeShort(records);
        d.writeShort(4096);
        d.writeInt(0);
        data[0] = r0.toByteArray();
        for (int i = 0; i < records; i++) {
            data[i + 1] = palmDoc(text, i * 4096, Math.min(text.length, i * 4096 + 4096));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // 60 zero bytes lead to the 8-byte type and creator at offset 60, and 8 more zero bytes to
        // the record count at 76.
        o.write(new byte[60]);
        o.write(typeCreator.getBytes());
        o.write(new byte[8]);
        o.writeShort(data.length);
        // The record list starts at 78 with 8 bytes per record, then 2 padding bytes, so with 4
        // records the first data starts at 78 + 32 + 2 = 112.
        int offset = 78 + 8 * data.length + 2;
        for (int i = 0; i < data.length; i++) {
            o.writeInt(offset);
            // The second int holds the attributes and unique id; each record gets its index.
            o.writeInt(i);
            offset += data[i].length;
        }
        o.writeShort(0);
        for (byte[] r : data) {
            o.write(r);
        }
        return out.toByteArray();
    }

    static byte[] text(int length) {
        StringBuilder sb = new StringBuilder();
        // Whole lines are added until the length is reached, so the result can run up to a line
        // past it.
        for (int i = 0; sb.length() < length; i++) {
            sb.append("Line ").append(i).append(" of the palm book, wrapped on screen\n");
        }
        return sb.toString().getBytes();
    }

    /**
     * line() compares against this text, so it fits only books built from it.
     */
    static final byte[] TEXT = text(10000);

    static PdbTextView open(String path, byte[] text) throws Exception {
        Phone.write(path, pdb("TEXtREAd", text));
        Phone.serially(() -> HistoryScreen.openEntry(new FileRecord(path, 0L, (byte) 0)));
        // Matching the file name keeps the wait from taking a view left open by an earlier test.
        Phone.waitFor(() -> Phone.top() instanceof PdbTextView && ((PdbTextView) Phone.top()).bookFileName.equals(path));
        return (PdbTextView) Phone.top();
    }

    /** The top line as shown, checked against the book's text at its offset. */
    static int line(PdbTextView v) {
        Chapter c = v.chapters[v.cursor];
        // data holds the loaded text starting at chapters[0].offset, so the chapter is indexed
        // relative to that start.
        assertEquals(new String(TEXT, c.offset, c.length), new String(v.data, c.offset - v.chapters[0].offset, c.length));
        return c.offset;
    }

    @Test
    public void aPalmDocBookReadsLinesAndPagesForwardAndBackAcrossRecords() throws Exception {
        Phone.write("c/pdba/a.pdb", pdb("TEXtREAd", TEXT));
        PdbTextView v = (PdbTextView) ImageViewerTest.openFromFileManager("c/pdba/", "a.pdb");
        assertEquals(0, line(v));
        // -2 moves one line on, to chapter 1, and -1 moves back.
        Phone.keys(-2);
        assertEquals(1, v.cursor);
        line(v);
        Phone.keys(-1);
        assertEquals(0, line(v));
        Phone.keys(-1, -3); // up and back on the first page stay on its first line
        assertEquals(0, line(v));
        int last = -1;
        // Pages on with -4 until the top line stops advancing; the last chapter must then end
        // exactly at the end of the text.
        while (line(v) > last) {
            last = line(v);
            Phone.keys(-4);
        }
        Chapter end = v.chapters[v.chapters.length - 1];
        assertEquals(TEXT.length, end.offset + end.length);
        // Up to 200 presses of -3 page back to the start, and one more press stays there.
        for (int i = 0; i < 200 && line(v) > 0; i++) {
            Phone.keys(-3);
        }
        assertEquals(0, line(v));
        Phone.keys(-3);
        assertEquals(0, line(v));
    }

    @Test
    public void starZoomsZeroInvertsAndTheBackgroundImageSwitches() throws Exception {
        PdbTextView v = open("c/pdb/b.pdb", TEXT);
        int lines = v.lineCount;
        // Key 42, '*', hides the title bar, which leaves room for more lines; key 48, '0', inverts
        // the background colour.
        Phone.keys(42);
        assertFalse(v.showTitleBar);
        assertTrue(v.lineCount > lines);
        int background = SettingsStore.backgroundColor;
        Phone.keys(48);
        assertEquals(0xffffff - background, SettingsStore.backgroundColor);

        SettingsStore.systemPath = "c/Anyview/";
        new File(Phone.fs, "c/Anyview").mkdirs();
        // A 1 x 1 background file: width, height, then one green pixel; Enable loads it into the
        // shared cache and Disable clears it.
        DataOutputStream bg = new DataOutputStream(new FileOutputStream(new File(Phone.fs, "c/Anyview/background.bg")));
        bg.writeInt(1);
        bg.writeInt(1);
        bg.writeInt(0xff00ff00);
        bg.close();
        ImageViewerTest.menu(v, "Enable");
        assertNotNull(ReaderCanvas.backgroundCache);
        ImageViewerTest.menu(v, "Disable");
        assertNull(ReaderCanvas.backgroundCache);
    }

    @Test
    public void thePositionIsSavedOnCloseAndRestoredFromHistory() throws Exception {
        PdbTextView v = open("c/pdb/c.pdb", TEXT);
        for (int i = 0; i < 50; i++) {
            Phone.keys(-4);
        }
        int offset = line(v);
        // Fifty pages on put the saved offset beyond the first 4096-byte record.
        assertTrue(offset > 4096);
        ImageViewerTest.menu(v, "Close");
        assertEquals(offset, line(open("c/pdb/c.pdb", TEXT)));
    }

    @Test
    public void theFontChoiceMapsAsInTheReader() throws Exception {
        SettingsStore.fontIndex = 1;
        int small = open("c/pdb/f1.pdb", TEXT).chapters[0].length;
        SettingsStore.fontIndex = 3;
        int large = open("c/pdb/f3.pdb", TEXT).chapters[0].length;
        // The index is reset before asserting so that a failure does not leave the large font to
        // later tests.
        SettingsStore.fontIndex = 0;
        // The first chapter holds more text with index 1 than with index 3.
        assertTrue(small > large);
    }

    @Test
    public void aOneRecordBookEndsAndAnotherKindOfPdbCannotBeOpened() throws Exception {
        // text(4000) stays under 4096 bytes, so the book has one record, and 40 pages reach its
        // end.
        byte[] text = text(4000);
        PdbTextView v = open("c/pdb/one.pdb", text);
        for (int i = 0; i < 40; i++) {
            Phone.keys(-4);
        }
        Chapter end = v.chapters[v.chapters.length - 1];
        assertEquals(text.length, end.offset + end.length);

        // The same layout with type BOOK and creator MOBI is refused, and the caption names the
        // pair.
        Phone.write("c/pdb/mobi.pdb", pdb("BOOKMOBI", TEXT));
        PdbTextView mobi = (PdbTextView) ImageViewerTest.openFromFileManager("c/pdb/", "mobi.pdb");
        assertFalse(mobi.showContent);
        assertEquals(Localizer.translateWithArgs("can't open % format file!", new String[] {"BOOK/MOBI"}), mobi.caption);
    }
}
