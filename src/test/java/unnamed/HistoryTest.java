/*
 * Tests the history list and the option to open the last book at start, on top of ReaderTest's
 * phone and its helpers for opening, paging and closing books. Every test starts on the main
 * screen with auto-open off; read opens, pages and closes books in order and returns the top
 * position of each at closing, which later opens must restore.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The history (HistoryScreen) and "auto open last book". */
public class HistoryTest {

    @BeforeClass
    public static void start() throws Exception {
        ReaderTest.start();
    }

    @Before
    public void home() {
        new ReaderTest().home();
        // Auto-open is switched off before each test because theLastBookOpensAtStart saves it on,
        // and a restart would otherwise open a book.
        SettingsStore.autoOpenLast = false;
    }

    /** Each book opened, paged and closed, in this order; returns where each was closed. */
    static int[] read(String... names) {
        int[] at = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            TextPageViewer v = ReaderTest.open(names[i], null);
            Phone.keys(54, 54);
            at[i] = ReaderTest.top(v);
            ReaderTest.menu(v, "Close");
            Phone.waitFor(() -> Phone.top() instanceof MainScreen);
        }
        return at;
    }

    static HistoryScreen history() {
        ReaderTest.menu(Phone.top(), "History");
        return (HistoryScreen) Phone.top();
    }

    static String name(Panel p, int i) {
        return ((ScrollingTextItem) p.hotspots.elementAt(i)).text;
    }

    @Test
    public void listsOpensLocksDeletesEmptiesExportsAndImports() {
        int[] at = read("gbk.txt", "utf8.txt", "utf16.txt");
        HistoryScreen h = history();
        // The last book read is listed first, so the first read is at index 2.
        assertEquals("utf16.txt", name(h, 0)); // newest first
        assertEquals("gbk.txt", name(h, 2));
        h.setFocusIndex(2);
        ReaderTest.menu(h, "Open");
        TextPageViewer v = ReaderTest.reader("c/books/gbk.txt");
        // Opening from history must bring the book back to the position it was closed at.
        Phone.waitFor(() -> ReaderTest.top(v) == at[0]);
        ReaderTest.menu(v, "Close");

        h = history(); // gbk.txt now on top
        h.setFocusIndex(0);
        // onHide is called before the menu so its lock item follows the focused entry, as the
        // Unlock check further down also relies on.
        h.onHide();
        ReaderTest.menu(h, "Lock");
        assertTrue(BookmarkManager.getInstance().findBookmark("c/books/gbk.txt").visited);
        h.setFocusIndex(1);
        ReaderTest.menu(h, "Delete");
        assertEquals(2, h.hotspots.size());
        h.setFocusIndex(0);
        // Delete leaves a locked entry in place, so the count stays at 2.
        ReaderTest.menu(h, "Delete"); // a locked one stays
        assertEquals(2, h.hotspots.size());

        // Export writes into the system folder, which is set and created on the phone's file
        // system first.
        SettingsStore.systemPath = "c/av/"; // the system folder
        new java.io.File(Phone.fs, "c/av").mkdirs();
        ReaderTest.menu(h, "Export");
        assertEquals(Localizer.translate("Export Success!"), ReaderTest.message());
        ReaderTest.menu(h, "Empty");
        // Empty removes every entry but the locked one.
        assertEquals(1, h.hotspots.size());
        h.setFocusIndex(0);
        h.onHide(); // the menu shows Unlock for a locked entry
        assertEquals(Localizer.translate("Unlock"), h.lockItem.name);
        ReaderTest.menu(h, "Unlock");
        ReaderTest.menu(h, "Empty");
        assertEquals(0, h.hotspots.size());
        ReaderTest.menu(h, "Import");
        // Import restores both exported entries, and the locked one comes back locked.
        assertEquals(Localizer.translateWithArgs("import %1 history success!", new String[] {"2"}), ReaderTest.message());
        assertEquals(2, h.hotspots.size());
        assertTrue(BookmarkManager.getInstance().findBookmark("c/books/gbk.txt").visited); // exported locked
    }

    @Test
    public void theLastBookOpensAtStart() {
        int[] at = read("gbk.txt", "utf8.txt");
        SettingsStore.autoOpenLast = true; // "Auto Open Last Reader"
        SettingsStore.saveSettings();
        // With auto-open saved, the restart must open utf8.txt, the last book read, at the
        // position it was closed at.
        new com.veltenia.anyview.Anyview(); // a restart
        TextPageViewer v = ReaderTest.reader("c/books/utf8.txt");
        Phone.waitFor(() -> ReaderTest.top(v) == at[1]);
    }
}
