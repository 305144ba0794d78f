/*
 * Drives the text reader through the headless phone in Phone. A class-wide setup starts the
 * MIDlet, reaches the main screen, turns off screen animation, and writes the same numbered text
 * in three encodings plus a few odd files into the phone's file system. Each test opens a book
 * through the main menu's file manager with open, focus and reader, which poll Phone.top() until
 * the expected panel is on top. Tests then press keys, tap or pick menu entries, and check the
 * viewer's fields. After each test, home closes any reader, sets a fresh main screen and clears
 * bookmarks, so every test starts from the main screen of the one running phone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text reader (TextPageViewer), opened from the file manager on books the test writes. */
public class ReaderTest {

    /**
     * Five tiny bodies: empty, one byte, three bytes, a UTF-8 byte order mark alone, and a
     * UTF-16LE mark followed by one byte. Each is written as c/small/<index>.txt and opened in
     * turn, and the reader must show content for every one.
     */
    static final byte[][] SMALL = {{}, {'a'}, {'a', 'b', 'c'}, {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, {(byte) 0xff, (byte) 0xfe, 'a'}};

    @BeforeClass
    public static void start() throws Exception {
        // startMidlet must run first: toMainScreen casts the current display to the key map list
        // that the first start shows.
        Phone.startMidlet();
        Phone.toMainScreen();
        SettingsStore.animateScreens = false; // no push animations, which hold keys back
        StringBuffer t = new StringBuffer();
        for (int i = 1; i < 300; i++) {
            t.append("\u7b2c" + i + "\u884c \u4e2d\u6587 Line " + i + " hello\r\n");
        }
        String text = t.toString();
        // The GBK copy has no byte order mark, while the UTF-8 and UTF-16LE copies get one through
        // bom. The reader is expected to report bookFormat 1, 3 and 2 for these three files.
        Phone.write("c/books/gbk.txt", text.getBytes("GBK"));
        Phone.write("c/books/utf8.txt", bom(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, text.getBytes("UTF-8")));
        Phone.write("c/books/utf16.txt", bom(new byte[] {(byte) 0xff, (byte) 0xfe}, text.getBytes("UTF-16LE")));
        // No byte order mark, so the test opens this file with the explicit "UTF-8" menu entry.
        // Its text has a two-byte letter, a four-byte emoji and a second two-byte letter.
        Phone.write("c/books/plain8.txt", "caf\u00e9 \ud83d\ude00 na\u00efve".getBytes("UTF-8"));
        // The page goes to HelpBrowser when opened. The two pictures sit among the books so that
        // neighbour and backKeyOpensTheNeighbourInItsOwnViewer must leave them out. zz.txt is
        // deleted later while it is still listed.
        Phone.write("c/books/a.htm", "<p>a</p>".getBytes());
        Phone.write("c/books/b.png", new byte[8]);
        Phone.write("c/books/c.png", new byte[8]);
        Phone.write("c/books/zz.txt", "z".getBytes());
        for (int i = 0; i < SMALL.length; i++) {
            Phone.write("c/small/" + i + ".txt", SMALL[i]);
        }
    }

    static byte[] bom(byte[] mark, byte[] b) {
        // The result is the mark followed by the body: a 3-byte mark and a 10-byte body give a
        // 13-byte array, with the body starting at index 3.
        byte[] r = new byte[mark.length + b.length];
        System.arraycopy(mark, 0, r, 0, mark.length);
        System.arraycopy(b, 0, r, mark.length, b.length);
        return r;
    }

    @After
    public void home() {
        // Puts back the shared state a test may leave behind: an unpaused canvas and an upright
        // screen. A reader still open (the static ReaderCanvas.view) is closed through its own
        // Close entry, so it takes its normal closing path.
        Panel.setPaused(false);
        SettingsStore.screenRotation = 0;
        if (ReaderCanvas.view != null) {
            menu(ReaderCanvas.view, "Close");
        }
        // A new MainScreen replaces whatever is on top, so the next open starts from the main
        // menu. Bookmarks are cleared so counts in the bookmark test start from none.
        Panel.display.setScreen(new MainScreen());
        BookmarkManager.getInstance().clearBookmarks(true);
    }

    /** A menu entry (or a reply of a sub-screen) as PopupMenu hands it to its owner. */
    static void menu(Panel p, String label) {
        // Builds a Command from the translated label with type OK and priority 1, sent through the
        // panel's left menu. The args are null here, whereas the font and profile entries below
        // pass their submenu's name.
        p.onItemCommandWithArgs(p.leftMenu, new Command(Localizer.translate(label), Command.OK, 1), null);
    }

    /** The busy screen (MainCanvas paused) that holds keys back. */
    static boolean paused() {
        try {
            // Reads MainCanvas's private static "paused" field; getBoolean(null) works because the
            // field is static.
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("paused");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void cmd(Panel p, String label) {
        // For a panel's own commands (Search, Jump, OK, next, Open, Save), as opposed to the
        // popup-menu entries that menu sends.
        p.handleCommand(new Command(Localizer.translate(label), Command.OK, 1), null);
    }

    static void focus(Panel p, String name) {
        // The list may fill after the panel shows, so this waits until the entry exists. index is
        // then computed again to find the position to focus.
        Phone.waitFor(() -> index(p, name) > -1);
        p.setFocusIndex(index(p, name));
    }

    static int index(Panel p, String name) {
        // Looks only at ScrollingTextItem hotspots, with an exact text match; the first match
        // wins, and -1 means the entry is not shown.
        for (int i = 0; i < p.hotspots.size(); i++) {
            Object o = p.hotspots.elementAt(i);
            if (o instanceof ScrollingTextItem && ((ScrollingTextItem) o).text.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Main menu Open (the file manager at the last folder), the book focused, then Fire or an "Open" entry. */
    static TextPageViewer open(String name, String openAs) {
        return open("c/books/", name, openAs);
    }

    static TextPageViewer open(String dir, String name, String openAs) {
        // The file manager opens at SettingsStore.lastPath, so setting it first makes it list this
        // folder.
        SettingsStore.lastPath = dir;
        menu(Phone.top(), "Open");
        Phone.waitFor(() -> Phone.top() instanceof FileManager);
        FileManager fm = (FileManager) Phone.top();
        focus(fm, name);
        if (openAs == null) {
            // -5 is the Fire key. The other branch picks an "Open as" entry such as "UTF-8" from
            // the file manager's menu.
            Phone.keys(-5);
        } else {
            menu(fm, openAs);
        }
        // The path is dir + name, e.g. "c/books/gbk.txt", which is the form bookFileName is
        // compared in.
        return reader(dir + name);
    }

    static TextPageViewer reader(String path) {
        // Both checks are needed: a reader of another book could still be on top while the new one
        // loads.
        Phone.waitFor(() -> Phone.top() instanceof TextPageViewer && ((TextPageViewer) Phone.top()).bookFileName.equals(path));
        return (TextPageViewer) Phone.top();
    }

    static int top(TextPageViewer v) {
        // The byte offset of the line at the cursor, or -1 while the viewer has no lines yet.
        return v.chapters == null ? -1 : v.chapters[v.cursor].offset;
    }

    static String message() {
        Phone.waitFor(() -> Phone.top() instanceof AlertPanel);
        // The alert's text is the second child of its first child form. The alert is popped before
        // returning, so the caller's next step sees the screen beneath it.
        Form2 f = (Form2) Phone.top().children.elementAt(0);
        String s = ((TextItem) f.children.elementAt(1)).text;
        Panel.display.popScreen();
        return s;
    }

    @Test
    public void opensEachEncodingAndResumesWhereItWasClosed() {
        String[] names = {"gbk.txt", "utf8.txt", "utf16.txt"};
        for (int i = 0; i < names.length; i++) {
            TextPageViewer v = open(names[i], null);
            // One assertion per file name: 1 for gbk.txt, 3 for utf8.txt and 2 for utf16.txt.
            assertEquals(new int[] {1, 3, 2}[i], v.bookFormat);
            // The first source line may be wrapped over two screen lines, so the first two are
            // joined before the check.
            assertTrue((v.chapters[0].text + v.chapters[1].text).startsWith("\u7b2c1\u884c \u4e2d\u6587 Line 1 hello"));
            for (int k = 0; k < 50; k++) {
                Phone.keys(54); // 6: next page, across a chunk
            }
            int at = top(v);
            // Past 4096, the chunk size that readerSettingsAreSavedAndObeyed puts back, so the
            // reading position lies in a later chunk.
            assertTrue(at > 4096);
            menu(v, "Close");
            // the main screen's recent entry opens it again where it was
            Phone.waitFor(() -> Phone.top() instanceof MainScreen);
            // The main screen lists the closed book by name; Fire on that entry opens it again.
            focus(Phone.top(), names[i]);
            Phone.keys(-5);
            TextPageViewer again = reader(v.bookFileName);
            // The resume position loads after the reader shows, so this waits for the offset
            // rather than asserting it at once.
            Phone.waitFor(() -> top(again) == at);
            assertTrue(again.chapters[again.cursor].text.startsWith(v.chapters[v.cursor].text));
        }
    }

    @Test
    public void pagingBackIntoAUtf8ChunkAndOnPastItsEndSkipsNoText() throws Exception {
        // The raw file, byte order mark included, so each line's offset and length can be decoded
        // straight from it.
        byte[] file = java.nio.file.Files.readAllBytes(new java.io.File(Phone.fs, "c/books/utf8.txt").toPath());
        TextPageViewer v = open("utf8.txt", null);
        // Pages forward until the first line on screen lies past 4096, then back until it lies
        // before that start again. The forward loop then checks every line of each page, for 300
        // bytes past the start.
        while (v.chapters[0].offset <= 4096) {
            Phone.keys(54);
        }
        int start = v.chapters[0].offset;
        while (v.chapters[0].offset >= start) {
            Phone.keys(52); // 4: back, into the chunk before, read from its middle
        }
        while (top(v) < start + 300) {
            Phone.keys(54);
            for (Chapter c : v.chapters) {
                // Trim drops the line breaks and padding, which the decoded byte slice and the
                // shown text do not share.
                assertEquals(new String(file, c.offset, c.length, "UTF-8").trim(), c.text.trim());
            }
        }
    }

    @Test
    public void opensAsTheChosenEncodingAndOddSmallFiles() throws Exception {
        TextPageViewer v = open("plain8.txt", "UTF-8");
        assertEquals(3, v.bookFormat);
        assertEquals("caf\u00e9 \ud83d\ude00 na\u00efve", v.chapters[0].text.trim());
        // length counts bytes: c, a and f are 1 each, é is 2, the spaces 1 each, the emoji 4, n
        // and a 1 each, ï 2, v and e 1 each, giving 3+2+1+4+1+2+2+2 = 17.
        assertEquals(17, v.chapters[0].length);
        for (int i = 0; i < SMALL.length; i++) {
            // Each small file is opened from a fresh main screen, because open uses the main
            // menu's Open entry.
            Panel.display.setScreen(new MainScreen());
            TextPageViewer s = open("c/small/", i + ".txt", null);
            assertTrue(s.showContent);
        }
    }

    @Test
    public void pagesByKeysAndTapsAndOffersTheNextBookAtTheEnd() {
        TextPageViewer v = open("gbk.txt", null);
        // cursor counts lines, so a page step moves it by lineCount. Each pair of keys then checks
        // one forward and one backward move: by a page twice, back to 0, by one line twice, back
        // to 0.
        int page = v.lineCount;
        Phone.keys(-4, -4);
        assertEquals(2 * page, v.cursor);
        Phone.keys(-3, 52);
        assertEquals(0, v.cursor);
        Phone.keys(-2, 56);
        assertEquals(2, v.cursor);
        Phone.keys(-1, 50);
        assertEquals(0, v.cursor);
        // A tap 40 pixels above the bottom pages forward; one just under the title bar pages back.
        tap(v.height - 40);
        assertEquals(page, v.cursor);
        tap(v.getTitleHeight() + 10);
        assertEquals(0, v.cursor);
        // Press at x 10 and release at x 170 is a 160-pixel drag, not a tap, and is expected to
        // bring up the PopupMenu.
        Phone.serially(() -> {
            MainCanvas.getInstance().pointerPressed(10, 100);
            MainCanvas.getInstance().pointerReleased(170, 100); // a drag opens the menu there
        });
        assertTrue(Phone.top() instanceof PopupMenu);
        Panel.display.popScreen();
        // At most 200 pages; reaching the end brings up the FileBrowser offering the next book.
        for (int i = 0; i < 200 && !(Phone.top() instanceof FileBrowser); i++) {
            Phone.keys(54);
        }
        assertTrue(v.getProgressPercent() > 95);
        FileBrowser b = (FileBrowser) Phone.top();
        assertEquals(neighbour(v), b.dirPath + "/" + b.nameField.text);
    }

    /** The next book after the open one in its folder's list, pictures left out. */
    static String neighbour(TextPageViewer v) {
        // Pictures are skipped, then the book after the open one is taken modulo the count. If the
        // open book is last of four, (3 + 1) % 4 = 0 wraps to the first.
        java.util.Vector<Object> books = new java.util.Vector<>();
        for (int i = 0; i < v.fileList.count; i++) {
            if (!((String) v.fileList.get(i)).endsWith(".png")) {
                books.add(v.fileList.get(i));
            }
        }
        return (String) books.get((books.indexOf(v.bookFileName) + 1) % books.size());
    }

    /** Back (C) in the reader (unless the browser shows), then Next in the browser until it shows the name. */
    static FileBrowser browse(String name) {
        // C is pressed only from the reader; calling this again with the browser already up must
        // not press it twice.
        if (!(Phone.top() instanceof FileBrowser)) {
            Phone.keys(-8);
        }
        Phone.waitFor(() -> Phone.top() instanceof FileBrowser);
        FileBrowser b = (FileBrowser) Phone.top();
        // At most 9 "next" commands; if the name is not reached by then, the assertion below
        // fails.
        for (int i = 0; i < 9 && !b.nameField.text.equals(name); i++) {
            cmd(b, "next");
        }
        assertEquals(name, b.nameField.text);
        return b;
    }

    static void tap(int y) {
        Phone.serially(() -> {
            // Press and release at the same point make a tap, unlike the drag in the paging test.
            MainCanvas.getInstance().pointerPressed(50, y);
            MainCanvas.getInstance().pointerReleased(50, y);
        });
    }

    @Test
    public void rotatesAndScrollsByItself() {
        TextPageViewer v = open("utf16.txt", null);
        // Moves a page on and down before rotating, so the top line is not the book's first.
        Phone.keys(-4, -2);
        int at = top(v);
        Phone.keys(-5); // Fire: 90 degrees, the same line on top
        assertEquals(1, SettingsStore.screenRotation);
        // The offset read before rotating must fall inside the line now on top.
        assertTrue(top(v) <= at && at < top(v) + v.chapters[v.cursor].length);
        menu(v, "0");
        assertEquals(0, SettingsStore.screenRotation);
        // Back upright, the offset must lie within the top two lines.
        assertTrue(top(v) <= at && at < v.chapters[v.cursor + 2].offset);

        SettingsStore.autoScrollMode = 2;
        SettingsStore.lineScrollDelay = 1;
        // Mode 2 with a one-unit line delay starts scrolling at once, so the wait below ends
        // quickly.
        Phone.keys(51); // 3: auto-scroll by line
        Phone.waitFor(() -> top(v) > at);
        Phone.keys(50); // 2: slower
        // One press of 2 raises the line delay from 1 to 6.
        assertEquals(6, SettingsStore.lineScrollDelay);
        // Pressing 3 again stops the scrolling, so the mode reads 0.
        Phone.keys(51);
        assertEquals(0, v.autoScrollMode);
        SettingsStore.lineScrollDelay = 100000; // the line delay, which the wave must not wait for
        SettingsStore.waveScrollDelay = 1;
        menu(v, "by Wave");
        assertEquals(4, SettingsStore.autoScrollMode);
        int page = top(v);
        // Only the wave delay is short, so movement here shows the wave does not use the line
        // delay.
        Phone.waitFor(() -> top(v) > page);
        tap(100); // a tap stops it
        assertEquals(0, v.autoScrollMode);
        // Puts back a short line delay after the test raised it to 100000.
        SettingsStore.lineScrollDelay = 10;
    }

    @Test
    public void hidesTheBarsTogglesTheLightShowsTheStatusAndFindsGbkText() {
        TextPageViewer v = open("gbk.txt", null);
        Phone.keys(42); // *
        assertFalse(v.showTitleBar);
        Phone.keys(42);
        assertTrue(v.showTitleBar);
        // The right soft key switches the backlight to 0 and back to the level read here.
        byte light = SettingsStore.backlightLevel;
        Phone.keys(-7); // the right soft key has no command
        assertEquals(0, SettingsStore.backlightLevel);
        Phone.keys(-7);
        assertEquals(light, SettingsStore.backlightLevel);
        // With percent and memory shown, the right label reads like "0% ...k"; memory is switched
        // off again before searching.
        SettingsStore.showPercent = true;
        SettingsStore.showMemory = true;
        Phone.waitFor(() -> v.rightLabel != null && v.rightLabel.startsWith("0% ") && v.rightLabel.endsWith("k"));
        SettingsStore.showMemory = false;
        search(v, "\u7b2c99\u884c", true, true); // the GBK bytes come from /uc2gb.map
        Phone.waitFor(() -> v.chapters[v.cursor].text.startsWith("\u7b2c99\u884c"));
    }

    @Test
    public void jumpsAndSearches() {
        TextPageViewer v = open("utf8.txt", null);
        // 7 opens JumpScreen. Setting its slider to 50 and choosing Jump must bring the reader
        // back at 50 percent.
        Phone.keys(55); // 7
        Phone.waitFor(() -> Phone.top() instanceof JumpScreen);
        JumpScreen j = (JumpScreen) Phone.top();
        j.slider.value = 50;
        cmd(j, "Jump");
        Phone.waitFor(() -> Phone.top() == v && v.getProgressPercent() == 50);

        // Upper-case keyword, not case-sensitive, from the start: found.
        search(v, "LINE 250", true, false);
        Phone.waitFor(() -> v.chapters[v.cursor].text.indexOf("Line 250") > -1);
        search(v, "Line 249", false, true); // from the page on: the line above is not searched
        assertEquals(Localizer.translate("Not Found"), message());
        search(v, "LINE 260", false, true);
        assertEquals(Localizer.translate("Not Found"), message());
        search(v, "line 260", false, false);
        Phone.waitFor(() -> v.chapters[v.cursor].text.indexOf("Line 260") > -1);
        // An empty keyword is also reported as not found.
        search(v, "", false, true);
        assertEquals(Localizer.translate("Not Found"), message());
        int at = v.cursor;
        Phone.keys(56); // keys still work: the search let the screen go
        assertEquals(at + 1, v.cursor);
    }

    static void search(TextPageViewer v, String s, boolean fromStart, boolean caseSensitive) {
        // A search pauses MainCanvas, which holds keys back, so the 9 key would be lost if pressed
        // before it lets go.
        Phone.waitFor(() -> !paused());
        Phone.keys(57); // 9
        Phone.waitFor(() -> Phone.top() instanceof SearchForm);
        SearchForm f = (SearchForm) Phone.top();
        f.keywordField.text = s;
        f.fromStartBox.checked = fromStart;
        f.caseSensitiveBox.checked = caseSensitive;
        Panel.display.popScreen(); // the form stays up to search again; closed first, a message comes over the reader
        cmd(f, "Search");
    }

    @Test
    public void backKeyOpensTheNeighbourInItsOwnViewer() {
        // a book listed after a picture: the browser counts its place among the books only
        String[] names = new java.io.File(Phone.fs, "c/books").list();
        String book = "utf8.txt";
        for (int i = 1; i < names.length; i++) {
            if (names[i - 1].endsWith(".png") && names[i].endsWith(".txt") && !names[i].equals("zz.txt")) {
                book = names[i];
            }
        }
        TextPageViewer v = open(book, null);
        Phone.keys(-8); // Back (C)
        Phone.waitFor(() -> Phone.top() instanceof FileBrowser);
        FileBrowser b = (FileBrowser) Phone.top();
        assertEquals(neighbour(v), b.dirPath + "/" + b.nameField.text);
        b = browse("zz.txt");
        // Deleted after the browser already shows it, so Open must report "Failed".
        new java.io.File(Phone.fs, "c/books/zz.txt").delete();
        cmd(b, "Open");
        assertEquals(Localizer.translate("Failed"), message());
        cmd(browse("a.htm"), "Open");
        assertTrue(Phone.top() instanceof HelpBrowser);

        // the file manager's list still has the book that is gone
        Panel.display.setScreen(new MainScreen());
        // Opened from the file manager, which still lists the deleted file: the reader shows no
        // content and an error caption.
        v = open("zz.txt", null);
        assertFalse(v.showContent);
        assertEquals(Localizer.translate("open file error!"), v.caption);
    }

    @Test
    public void menuSetsColoursFontsProfileAndBackground() throws Throwable {
        // Font files are found under systemPath, here in c/av/font/.
        SettingsStore.systemPath = "c/av/";
        byte[] font = new byte[30]; // a font file with no glyphs
        font[15] = font[17] = 1;
        Phone.write("c/av/font/my.font", font);
        // A 2 by 2 background is saved, so enabling the background later gives a cache 2 pixels
        // wide.
        ReaderCanvas.saveBackground(2, 2, new int[4]);
        TextPageViewer v = open("gbk.txt", null);
        menu(v, "Background Color");
        ColorSelector c = (ColorSelector) Phone.top();
        // Moves the selector off its colour before OK, so the stored background is the one picked
        // there.
        Phone.keys(-4);
        cmd(c, "OK");
        assertEquals(ColorSelector.selectedColor, SettingsStore.backgroundColor);
        int fore = SettingsStore.foregroundColor;
        menu(v, "Invert Color");
        // Inverting subtracts from white: a foreground of 0x123456 becomes 0xEDCBA9.
        assertEquals(0xffffff - fore, SettingsStore.foregroundColor);

        font(v, "Dot Font");
        assertEquals(0, SettingsStore.fontIndex);
        assertTrue(TextRenderer.isLoaded());
        int lines = v.chapters.length;
        // Switching to the large font unloads the dot font renderer and wraps the text again, so
        // the line count changes.
        font(v, "Large Font");
        assertEquals(3, SettingsStore.fontIndex);
        assertFalse(TextRenderer.isLoaded());
        assertNotEquals(lines, v.chapters.length); // wrapped again
        font(v, "my.font");
        assertEquals("my.font", SettingsStore.fontFile);
        // Puts back the built-in font, so later readers do not load the test font.
        SettingsStore.fontFile = "";

        menu(v, "Enable");
        assertEquals(2, ReaderCanvas.backgroundCache.getWidth());
        menu(v, "Disable");
        assertNull(ReaderCanvas.backgroundCache);

        SettingsStore.saveNewProfile("Night");
        // Only a reader made after the profile exists lists it; the entry goes through the
        // "Profile" submenu.
        v = open("gbk.txt", null); // a new reader lists the new profile
        v.onItemCommandWithArgs(v.leftMenu, new Command("Night", Command.OK, 1), new Object[] {"Profile"});
        assertEquals(1, SettingsStore.currentProfile);
        // With two profiles, 0 steps from profile 1 to profile 0.
        Phone.keys(48); // 0: the next profile
        assertEquals(0, SettingsStore.currentProfile);
        SettingsStore.deleteProfile(1);
    }

    static void font(TextPageViewer v, String name) {
        v.onItemCommandWithArgs(v.leftMenu, new Command(Localizer.translate(name), Command.OK, 1), new Object[] {"Font"});
    }

    @Test
    public void readerSettingsAreSavedAndObeyed() {
        // Reaches the reader settings from the main menu's "Reader" entry.
        menu(Phone.top(), "Reader");
        ReaderScreen r = (ReaderScreen) Phone.top();
        // A 2048-byte chunk size, checked at the end through the reader's data buffer.
        r.bufferSizeField.value = 2048;
        pick(r, 1);
        r.paddingFields[0].text = "5";
        r.paddingFields[1].text = "6";
        r.historyField.text = "7";
        r.autoExitField.text = "3";
        r.smartBreakBox.checked = true;
        cmd(r, "Save");
        SettingsStore.margins = 0;
        SettingsStore.loadSettings(); // as a restart reads them
        // The two paddings are packed one per byte: 5 << 8 | 6 = 0x0506.
        assertEquals(0x0506, SettingsStore.margins);
        assertEquals(1, SettingsStore.fontIndex);
        assertEquals(7, SettingsStore.historyCount);
        // An auto-exit of "3" is stored as 3 minutes: 3 × 60000 = 180000 ms.
        assertEquals(180000L, SettingsStore.idleExitTime);
        assertTrue(SettingsStore.smartBreakLine);

        TextPageViewer v = open("utf16.txt", null);
        assertEquals(5, v.leftMargin);
        // The content width is the screen width less both paddings: 5 + 6 = 11.
        assertEquals(v.width - 11, v.contentWidth);
        assertFalse(TextRenderer.isLoaded());
        assertTrue(v.data.length < 2050); // a chunk of 2048 bytes after the pending ones
        // Puts back font 0, no auto-exit and a 4096-byte chunk for later tests.
        r = new ReaderScreen();
        pick(r, 0);
        r.autoExitField.text = "0";
        cmd(r, "Save");
        ReaderCanvas.chunkSize = 4096;
    }

    static void pick(ReaderScreen r, int font) {
        // Selecting the radio item alone is not enough: accept must be told of the group for the
        // choice to take effect.
        r.fontGroup.selectIndex(font);
        r.accept(r.fontGroup);
    }

    @Test
    public void bookmarksAreAddedListedOpenedDeletedAndKept() throws Exception {
        TextPageViewer v = open("utf8.txt", null);
        Phone.keys(54);
        int first = top(v);
        // Key 1 adds a bookmark at the current line; the menu's "Add" adds a second one two pages
        // later.
        Phone.keys(49); // 1
        assertEquals(Localizer.translate("Add Bookmark Success!"), message());
        Phone.keys(54, 54);
        menu(v, "Add");
        message();
        int second = top(v);
        String line = v.chapters[v.cursor].text;
        Phone.keys(54);

        menu(v, "Management");
        BookmarkScreen s = (BookmarkScreen) Phone.top();
        // The list shows the newest first while entries keeps the order of adding, so hotspot 0 is
        // the second bookmark (entries[1]) and hotspot 1 is the first.
        assertEquals(2, s.hotspots.size()); // newest first
        assertEquals(second, s.entries[1].offset);
        assertTrue(((TextItem) s.hotspots.elementAt(0)).text.startsWith(line));
        s.setFocusIndex(1);
        menu(s, "Open");
        // Opening the focused entry at index 1 returns to the first bookmark's offset.
        Phone.waitFor(() -> Phone.top() == v && top(v) == first);

        // kept in the "avbookmark" store, read again as a restart does
        BookmarkManager.getInstance().saveBookmarks();
        // Clearing the private singleton makes the next getInstance read the saved store again, as
        // a restart would.
        java.lang.reflect.Field f = BookmarkManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        menu(v, "Management");
        s = (BookmarkScreen) Phone.top();
        // Index 0 is the newest, the second bookmark, so only the first stays after Delete.
        s.setFocusIndex(0);
        menu(s, "Delete");
        assertEquals(1, s.hotspots.size());
        assertEquals(first, s.entries[0].offset);
        menu(s, "Empty");
        assertEquals(0, s.hotspots.size());
        // After Empty, the book's bookmark record has no entries left.
        assertNull(BookmarkManager.getInstance().findBookmark(v.bookFileName).getEntries());
    }
}
