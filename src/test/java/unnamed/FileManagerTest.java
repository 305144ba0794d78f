/*
 * Drives the file manager through the simulated phone and checks the outcome on the phone's files,
 * the settings, the bookmarks and the screen on top. The helpers open the manager from the main
 * screen, wait until a listing has settled, focus an entry by its shown name, press keys and pick
 * menu rows. The static field fm is set by open() and then read by names(), focus(), fire() and
 * await(), so each test calls open() before using them. start() runs once before all tests and
 * fills TEXT, which many tests write as file contents and compare against.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ReaderTest.cmd;
import static unnamed.ReaderTest.menu;
import static unnamed.ReaderTest.message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager (FileManager) as the main screen opens it, on files in the phone. */
public class FileManagerTest {

    /**
     * The file manager found on top by the latest open(); the listing helpers read its title,
     * hotspots and focus.
     */
    static FileManager fm;
    static final byte[] TEXT = new byte[10000];

    @BeforeClass
    public static void start() {
        // The midlet is started and the main screen brought up once, so each test can reach the
        // file manager through the main screen's menu.
        Phone.startMidlet();
        Phone.toMainScreen();
        SettingsStore.animateScreens = false;
        for (int i = 0; i < TEXT.length; i++) {
            // (i * 7) % 23 lies in 0..22, so every byte is a letter from 'a' to 'w'; for example i
            // = 4 gives 28 % 23 = 5, which is 'f'.
            TEXT[i] = (byte) ('a' + i * 7 % 23);
        }
    }

    /** Goes to the main screen, sets the last folder and gives the main screen's menu command Open. */
    static void open(String dir) {
        // The manager starts in the last stored folder, so setting it before Open decides which
        // folder is listed.
        SettingsStore.lastPath = dir;
        menu(home(), "Open");
        Phone.waitFor(() -> Phone.top() instanceof FileManager);
        fm = (FileManager) Phone.top();
        await(dir);
    }

    /** Waits until the file manager shows the folder ("": the roots) and is no longer busy. */
    static void await(String dir) {
        // At the roots the title is the translated root label and no ".." row exists. In a folder
        // the title is the path and ".." must already be the first row, which shows that the new
        // listing has begun. The manager must also not be paused and must have a focused row.
        Phone.waitFor(() -> (dir.isEmpty() ? Localizer.translate("Phone Root") : dir).equals(fm.title)
            && !ReaderTest.paused() && fm.getFocusedItem() != null && (dir.isEmpty() || names().indexOf("..") == 0));
    }

    /**
     * Collects the shown text of every row in display order, with folders carrying a trailing "/".
     */
    static Vector<String> names() {
        Vector<String> v = new Vector<>();
        for (Object o : new Vector<Object>(fm.hotspots)) { // a copy: the task thread may be listing
            v.add(((ScrollingTextItem) o).text);
        }
        return v;
    }

    static ScrollingTextItem focus(String name) {
        // The index in names() is also the focus index, because both come from the same hotspots
        // order.
        int i = names().indexOf(name);
        // When the row is missing, the failure message shows the name together with the rows that
        // were listed.
        assertTrue(name + " in " + names(), i >= 0);
        fm.setFocusIndex(i);
        return (ScrollingTextItem) fm.getFocusedItem();
    }

    /** Focuses the entry and presses fire on it; then waits for the folder given, else for a viewer. */
    static Panel fire(String name, String dir) {
        focus(name);
        // Key code -5 is the fire key.
        Phone.keys(-5);
        if (dir != null) {
            await(dir);
        } else {
            // Without a folder to wait for, opening is treated as done once neither the manager
            // nor the main screen is on top.
            Phone.waitFor(() -> !(Phone.top() instanceof FileManager || Phone.top() instanceof MainScreen));
        }
        return Phone.top();
    }

    /**
     * Paths are relative to the phone's file system root, Phone.fs.
     */
    static File file(String path) {
        return new File(Phone.fs, path);
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(file(path).toPath());
    }

    /** A zip as a common zip tool writes it: deflated entries with their sizes in the local headers. */
    static byte[] zip(Object... nameAndData) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The arguments alternate between a name and its data, so zip() with no arguments gives an
        // empty archive.
        for (int i = 0; i < nameAndData.length; i += 2) {
            byte[] data = (byte[]) nameAndData[i + 1];
            // The data is deflated raw, at the same level ZipOutputStream uses, only to learn the
            // compressed size. ZipOutputStream checks the stated size against what its own
            // deflater writes when the entry closes, so the two must match.
            Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            d.setInput(data);
            d.finish();
            int n = d.deflate(new byte[data.length + 64]);
            CRC32 crc = new CRC32();
            crc.update(data);
            ZipEntry e = new ZipEntry((String) nameAndData[i]);
            e.setSize(data.length);
            e.setCompressedSize(n);
            e.setCrc(crc.getValue());
            // With size, compressed size and CRC set before putNextEntry, the local header carries
            // them instead of a trailing data descriptor.
            zip.putNextEntry(e);
            zip.write(data);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * getDeclaredField looks only in class c itself, so c must be the class that declares the
     * field, not a subclass.
     */
    static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits until the HTML browser has shown its page. */
    static void shown() {
        Phone.waitFor(() -> {
            try {
                return (Byte) field(HelpBrowser.getInstance(), HelpBrowser.class, "state") == 9;
            } catch (Exception e) {
                // Reflection errors are wrapped in AssertionError because the wait condition
                // cannot throw checked exceptions.
                throw new AssertionError(e);
            }
        });
    }

    /** Opens the menu with the left soft key and chooses the entries (a sub-menu's, then its entry). */
    static void choose(String... labels) {
        // Key code -6 is the left soft key, which opens the menu; in the dialogs below it
        // confirms.
        Phone.keys(-6);
        for (String label : labels) {
            Panel menu = Phone.top();
            // The loop does not stop at the first match, so the last row whose text starts with
            // the translated label gets the focus.
            for (int i = 0; i < menu.hotspots.size(); i++) {
                if (((TextItem) menu.hotspots.elementAt(i)).text.startsWith(Localizer.translate(label))) {
                    menu.setFocusIndex(i);
                }
            }
            // a sub-menu's rows are where the sub-menu stands
            assertTrue(((Component) menu.hotspots.elementAt(0)).absX >= menu.absX);
            // Fire chooses the focused row; for a sub-menu entry this opens the sub-menu, which
            // the next label then searches.
            Phone.keys(-5);
        }
    }

    /**
     * The roots list only "c/". In a folder, ".." and then the sub-folder come first, followed by
     * the nine files in name order, each with the icon of its extension; ".." goes up and key 48
     * goes back to the roots.
     */
    @Test
    public void browseListsRootsThenFoldersFirstWithTheIconOfEachTypeAndGoesUp() throws Exception {
        String[] files = {"a.txt", "b.png", "c.htm", "d.umd", "e.pdb", "f.lrc", "g.mp3", "h.zip", "i.bin"};
        javax.microedition.lcdui.Image[] icons = {FileManager.txtIcon, FileManager.imageIcon, FileManager.htmlIcon,
            FileManager.umdIcon, FileManager.pdbIcon, FileManager.lrcIcon, FileManager.musicIcon, FileManager.zipIcon,
            FileManager.unknownIcon};
        for (String n : files) {
            Phone.write("c/br/" + n, new byte[] {1});
        }
        Phone.write("c/br/sub/x.txt", TEXT);
        // This replaces the one-byte h.zip written in the loop with a real archive, so the history
        // entry below can be opened.
        Phone.write("c/br/h.zip", zip("in.txt", TEXT));
        // a zip entry opened from the history leaves the shared zip extractor set
        assertTrue(HistoryScreen.openEntry(new FileRecord("c/br/h.zip#in.txt", 0, (byte) 0)));
        open("");
        assertEquals(Arrays.asList("c/"), names());
        fire("c/", "c/");
        fire("br/", "c/br/");
        assertEquals(Arrays.asList("..", "sub/"), names().subList(0, 2));
        assertEquals(2 + files.length, names().size());
        for (int i = 0; i < files.length; i++) {
            assertSame(files[i], icons[i], focus(files[i]).icon);
        }
        fire("..", "c/");
        Phone.keys(48);
        await("");
    }

    /**
     * Each case pairs a file name with the viewer class it must open. The manager is reopened for
     * every case because a viewer replaces it on top.
     */
    @Test
    public void eachTypeOpensInItsViewerAndAZipEntryOpensLikeAFile() throws Exception {
        Phone.write("c/ty/a.txt", TEXT);
        Phone.write("c/ty/b.png", new byte[] {1});
        Phone.write("c/ty/c.htm", "<b>x</b>".getBytes());
        Phone.write("c/ty/d.umd", UmdTest.textUmd());
        Phone.write("c/ty/e.umd", UmdTest.pictureUmd());
        Phone.write("c/ty/f.pdb", new byte[] {1});
        Phone.write("c/ty/g.bin", TEXT);
        Phone.write("c/ty/h.zip", zip("in.txt", TEXT, "p.htm", "<b>zip</b>".getBytes()));
        Object[] cases = {"a.txt", TextPageViewer.class, "b.png", ImageViewer.class, "c.htm", HelpBrowser.class,
            "d.umd", UmdTextViewer.class, "e.umd", UmdViewer.class, "f.pdb", PdbTextView.class,
            "g.bin", TextPageViewer.class};
        for (int i = 0; i < cases.length; i += 2) {
            open("c/ty/");
            assertEquals(cases[i + 1], fire((String) cases[i], null).getClass());
            if (Phone.top() instanceof HelpBrowser) {
                // Waiting for the page keeps the browser's loading from overlapping the next
                // open().
                shown();
            }
        }
        open("c/ty/");
        // A zip fires like a folder: its title becomes the zip's path and its entries are listed
        // after "..".
        fire("h.zip", "c/ty/h.zip");
        assertEquals(Arrays.asList("..", "in.txt", "p.htm"), names());
        fire("p.htm", null);
        shown();
        open("c/ty/h.zip");
        TextPageViewer v = (TextPageViewer) fire("in.txt", null);
        // A zip entry's book name is the zip path, then "#", then the entry name.
        assertEquals("c/ty/h.zip#in.txt", v.bookFileName);
        Phone.waitFor(() -> v.chapters != null);
        assertTrue(v.chapters[0].text.length() > 5 && new String(TEXT).startsWith(v.chapters[0].text));
    }

    /**
     * The page is painted, then a full repaint is requested and the screen painted again. Both
     * times the body rows are captured, skipping 30 pixels at the top and at the bottom. They must
     * be equal, showing that the main screen does not come back underneath the reader.
     */
    @Test
    public void aBookOpensInPlaceOfTheMainScreenWhichAFullRepaintLeavesUndrawn() throws Exception {
        Phone.write("c/pg/a.txt", TEXT);
        open("c/pg/");
        TextPageViewer v = (TextPageViewer) fire("a.txt", null);
        Phone.waitFor(() -> v.chapters != null);
        MainCanvas canvas = MainCanvas.getInstance();
        int w = canvas.getScreenWidth(), h = canvas.getScreenHeight() - 60;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(w, h + 60);
        int[] page = new int[w * h], after = new int[w * h];
        Phone.serially(() -> {
            v.onShow(); // the page is drawn in full
            canvas.paint(screen.getGraphics());
            screen.getRGB(page, 0, w, 0, 30, w, h);
            canvas.repaintAll(); // as showNotify does before the reader's onShow
            canvas.paint(screen.getGraphics());
            screen.getRGB(after, 0, w, 0, 30, w, h);
        });
        assertArrayEquals("the page's body, not the main screen", page, after);
    }

    /**
     * Each round adds a fresh bookmark for the file and opens it with one encoding, expecting
     * formats 3, 2 and 1 for UTF-8, UNICODE and TXT. Only the TXT round leaves the bookmark in
     * place.
     */
    @Test
    public void openSubmenuReadsTheFileWithTheChosenEncoding() throws Exception {
        Phone.write("c/en/a.txt", TEXT);
        String[] labels = {"UTF-8", "UNICODE", "TXT"};
        int[] formats = {3, 2, 1};
        for (int i = 0; i < labels.length; i++) {
            open("c/en/");
            FileRecord r = new FileRecord("c/en/a.txt", 1, (byte) 1);
            BookmarkManager.getInstance().addBookmark(r);
            focus("a.txt");
            choose("Open", labels[i]);
            Phone.waitFor(() -> Phone.top() instanceof TextPageViewer);
            assertEquals(formats[i], ((TextPageViewer) Phone.top()).bookFormat);
            // the stored record would bring back its own encoding
            assertEquals(i == 2, BookmarkManager.getInstance().bookmarks.contains(r));
        }
    }

    /**
     * With the folder box checked, New makes the directory "d" and lists it. For the second item,
     * type index 2 makes the file n.txt and opens it in the editor, whose private encoding field
     * must read 3.
     */
    @Test
    public void newMakesAFolderOrAFileThatOpensInTheEditor() throws Exception {
        file("c/nw").mkdirs();
        open("c/nw/");
        menu(fm, "New");
        NewItemScreen s = (NewItemScreen) Phone.top();
        s.field.text = "d";
        s.folderBox.checked = true;
        cmd(s, "OK");
        assertTrue(file("c/nw/d").isDirectory());
        assertEquals(Arrays.asList("..", "d/"), names());
        menu(fm, "New");
        s = (NewItemScreen) Phone.top();
        s.field.text = "n.txt";
        s.typeGroup.selectIndex(2);
        cmd(s, "OK");
        assertTrue(Phone.top() instanceof TextEditor);
        assertEquals((byte) 3, field(Phone.top(), TextEditor.class, "encoding"));
        assertTrue(file("c/nw/n.txt").isFile());
    }

    /**
     * Confirming with the left soft key deletes the file and removes its bookmark. The same steps
     * on a folder only show the refusal message and keep the folder.
     */
    @Test
    public void deleteAsksThenDeletesTheFileAndItsHistoryButRefusesFolders() throws Exception {
        Phone.write("c/de/a.txt", TEXT);
        file("c/de/sub").mkdirs();
        BookmarkManager.getInstance().addBookmark(new FileRecord("c/de/a.txt", 1, (byte) 0));
        open("c/de/");
        focus("a.txt");
        menu(fm, "Delete");
        assertTrue(Phone.top() instanceof ConfirmDialog);
        Phone.keys(-6);
        assertFalse(file("c/de/a.txt").exists());
        assertNull(BookmarkManager.getInstance().findBookmark("c/de/a.txt"));
        assertEquals(Arrays.asList("..", "sub/"), names());
        focus("sub/");
        menu(fm, "Delete");
        Phone.keys(-6);
        assertEquals(Localizer.translate("can't delete folder"), message());
        assertTrue(file("c/de/sub").isDirectory());
    }

    /**
     * Paste with nothing copied, or into the source folder, keeps the manager on top with no
     * dialog. Copy leaves the source in place, a second paste fails because the target exists, and
     * Cut removes the source after one paste and then empties the clipboard.
     */
    @Test
    public void renameCopyCutAndPaste() throws Exception {
        Phone.write("c/cp/a.txt", TEXT);
        Phone.write("c/cp/b.txt", new byte[] {2});
        file("c/cp/to").mkdirs();
        open("c/cp/");
        menu(fm, "Paste"); // nothing copied
        assertSame(fm, Phone.top());
        focus("a.txt");
        menu(fm, "Rename");
        ((InputScreen) Phone.top()).field.text = "r.txt";
        Phone.keys(-6);
        assertTrue(file("c/cp/r.txt").exists());
        assertTrue(names().contains("r.txt"));
        focus("r.txt");
        menu(fm, "Copy");
        menu(fm, "Paste"); // into the same folder: nothing to do
        assertSame(fm, Phone.top());
        fire("to/", "c/cp/to/");
        menu(fm, "Paste");
        assertArrayEquals(TEXT, read("c/cp/to/r.txt"));
        assertTrue(file("c/cp/r.txt").exists());
        menu(fm, "Paste"); // the copy is there already
        assertEquals(Localizer.translateWithArgs("can't create file %1", new String[] {"c/cp/to/r.txt"}), message());
        fire("..", "c/cp/");
        focus("b.txt");
        menu(fm, "Cut");
        fire("to/", "c/cp/to/");
        menu(fm, "Paste");
        assertArrayEquals(new byte[] {2}, read("c/cp/to/b.txt"));
        assertFalse(file("c/cp/b.txt").exists());
        menu(fm, "Paste"); // nothing copied
        assertSame(fm, Phone.top());
        // After the cut, the rows left are "..", "r.txt" and the unchanged "to/".
        assertEquals(3, names().size());
    }

    /**
     * For a plain file the info message is the path and the formatted size. For a zip entry it
     * names the zip and the entry, and it ends with the entry's uncompressed size in bytes.
     */
    @Test
    public void fileInfoShowsThePathAndSizeOrTheEntrySizes() throws Exception {
        Phone.write("c/fi/a.txt", TEXT);
        byte[] zip = zip("in.txt", TEXT);
        Phone.write("c/fi/h.zip", zip);
        open("c/fi/");
        focus("a.txt");
        menu(fm, "File Info");
        assertEquals("c/fi/a.txt\nSize: " + Util.formatSize(TEXT.length), message());
        fire("h.zip", "c/fi/h.zip");
        focus("in.txt");
        menu(fm, "File Info");
        String info = message();
        assertTrue(info, info.startsWith("Zip: c/fi/h.zip\nin.txt\nSize: "));
        assertTrue(info, info.endsWith(": " + TEXT.length));
    }

    @Test
    public void extractUnpacksZipsAndTheTextOfAUmd() throws Exception {
        byte[] big = new byte[40000];
        new java.util.Random(1).nextBytes(big);
        for (int i = 0; i < big.length; i++) {
            // The low three bits pick one of eight letters, shifted by 10 for positions 100 to 299
            // of each 300-byte stretch. For example, byte 0x0D at i = 150 gives 13 & 7 = 5 plus
            // 10, which is 'p'.
            big[i] = (byte) ('a' + (big[i] & 7) + (i % 300 < 100 ? 0 : 10));
        }
        byte[] small = "<b>x</b>".getBytes();
        Phone.write("c/ex/h.zip", zip("a.txt", big, "b.htm", small));
        Phone.write("c/ex/e.zip", zip());
        Phone.write("c/ex/t.umd", UmdTest.textUmd());
        byte[] broken = zip("a.txt", TEXT, "b.txt", TEXT);
        // The search starts after the first local header at offset 0, so it finds the header of
        // b.txt.
        int at = 4;
        while (broken[at] != 'P' || broken[at + 1] != 'K' || broken[at + 2] != 3) at++;
        // A local header is 30 bytes, and with an empty extra field the data follows the 5-byte
        // name "b.txt".
        broken[at + 30 + 5] = 7; // b.txt's data begins with a block type that doesn't exist
        Phone.write("c/ex/x.zip", broken);
        open("c/ex/");
        focus("h.zip");
        menu(fm, "Extract");
        assertEquals(Localizer.translate("Success"), message());
        assertArrayEquals(big, read("c/ex/h/a.txt"));
        assertArrayEquals(small, read("c/ex/h/b.htm"));
        await("c/ex/");
        assertTrue(names().contains("h.zip")); // the zip extractor is gone again
        focus("h.zip");
        // Extract(2) makes one numbered folder and names the entries by their position, keeping
        // each extension: 1.txt and 2.htm.
        menu(fm, "Extract(2)");
        assertEquals(Localizer.translate("Success"), message());
        File[] numbered = file("c/ex").listFiles(f -> f.getName().matches("\\d+"));
        assertEquals(1, numbered.length);
        assertArrayEquals(big, read("c/ex/" + numbered[0].getName() + "/1.txt"));
        assertArrayEquals(small, read("c/ex/" + numbered[0].getName() + "/2.htm"));
        focus("e.zip");
        menu(fm, "Extract");
        assertEquals(Localizer.translate("Success"), message());
        assertTrue(file("c/ex/e").isDirectory());
        focus("x.zip");
        menu(fm, "Extract");
        // The failure stops at b.txt, but a.txt, which comes first, is already written.
        assertTrue(message().startsWith("1081:"));
        await("c/ex/");
        assertTrue(names().contains("x/")); // the folder is listed and the zip is no longer taken as open
        assertArrayEquals(TEXT, read("c/ex/x/a.txt"));
        focus("t.umd");
        menu(fm, "Extract");
        message();
        // UMD text is written as UTF-16LE with a byte order mark, and each paragraph separator
        // becomes a newline.
        assertArrayEquals(("\ufeff" + UmdTest.TEXT.replace('\u2029', '\n')).getBytes("UTF-16LE"), read("c/ex/t.txt"));
        focus("t.umd");
        menu(fm, "Extract"); // the text file is there already
        assertEquals("please delete c/ex/t.txt first!", message());
        fire("h.zip", "c/ex/h.zip");
        focus("b.htm");
        // Extracting a single entry from inside a zip writes it into the folder that holds the
        // zip.
        menu(fm, "Extract");
        assertEquals(Localizer.translate("Success"), message());
        assertArrayEquals(small, read("c/ex/b.htm"));
    }

    /**
     * The timeout makes a read that never ends fail the test. A UMD cut to 50 bytes makes
     * extraction fail with a message. Skipping past an entry's end stops at its length, and
     * reading a missing file gives no bytes.
     */
    @Test(timeout = 60000)
    public void aCutOffUmdOrZipEntryOrAMissingFileEndsTheReadInsteadOfHanging() throws Exception {
        Phone.write("c/cu/u.umd", Arrays.copyOf(UmdTest.textUmd(), 50)); // ends before the text
        Phone.write("c/cu/h.zip", zip("in.txt", TEXT));
        open("c/cu/");
        focus("u.umd");
        menu(fm, "Extract");
        assertEquals("extract umd failed!", message());
        ZipExtractor z = new ZipExtractor("c/cu/h.zip");
        z.startEntry(z.findEntry("in.txt"));
        z.skipData(TEXT.length + 10);
        assertEquals(TEXT.length, z.getBytesRead());
        assertEquals(0, new FileFacade("c/cu/none.txt").readBytes(10).length);
    }

    /**
     * A focused folder becomes the system or music path, and a focused file sets the download path
     * to its folder. With an empty system path, the main screen's System Path opens a picker that
     * lists "books/" but not a.txt, and the left soft key stores the focused folder.
     */
    @Test
    public void setupStoresThePathsAndTheFolderPickerListsFoldersOnly() throws Exception {
        file("c/se/books").mkdirs();
        Phone.write("c/se/a.txt", TEXT);
        open("c/se/");
        focus("books/");
        menu(fm, "System Path");
        message();
        assertEquals("c/se/books/", SettingsStore.systemPath);
        menu(fm, "Music Path");
        message();
        assertEquals("c/se/books/", SettingsStore.musicPath);
        focus("a.txt");
        menu(fm, "Download Path");
        message();
        assertEquals("c/se/", SettingsStore.downloadPath);
        SettingsStore.systemPath = "";
        cmd(home(), "System Path");
        Phone.waitFor(() -> Phone.top() instanceof FileManager);
        Phone.waitFor(() -> !ReaderTest.paused() && names().equals(Arrays.asList("..", "books/")));
        focus("books/");
        Phone.keys(-6);
        message();
        assertEquals("c/se/books/", SettingsStore.systemPath);
        // a reader's Open brings back the file manager's menu
        Panel.display.pushScreen(new TextPageViewer(null, "c/se/a.txt", (byte) 0));
        menu(Phone.top(), "Open");
        Phone.waitFor(() -> Phone.top() == fm && !ReaderTest.paused() && names().contains("a.txt"));
        // Back on the manager, its left menu must again hold the Setup and Edit entries.
        assertNotNull(fm.leftMenu);
        Vector<String> top = new Vector<>();
        for (MenuEntry e : ((PopupMenu) fm.leftMenu).entries) {
            top.add(e.name);
        }
        assertTrue(top.toString(), top.contains(Localizer.translate("Setup")) && top.contains(Localizer.translate("Edit")));
    }

    /** A new main screen in place of whatever is open, as Close in a viewer brings. */
    static Panel home() {
        // MainScreenTest.home puts a new main screen on top, and its result is read back from the
        // phone's top screen.
        new MainScreenTest().home();
        return Phone.top();
    }

    /**
     * Edit on a folder does nothing visible, and on a zip entry it shows a refusal message. Only a
     * plain file opens the editor.
     */
    @Test
    public void editOpensTheFileInTheEditorButNotAFolderOrAZipEntry() throws Exception {
        Phone.write("c/ed/a.txt", TEXT);
        file("c/ed/sub").mkdirs();
        Phone.write("c/ed/h.zip", zip("in.txt", TEXT));
        open("c/ed/");
        focus("sub/");
        menu(fm, "Edit");
        assertSame(fm, Phone.top());
        fire("h.zip", "c/ed/h.zip");
        focus("in.txt");
        menu(fm, "Edit");
        assertEquals(Localizer.translate("can't edit in zip!"), message());
        fire("..", "c/ed/");
        focus("a.txt");
        menu(fm, "Edit");
        assertTrue(Phone.top() instanceof TextEditor);
    }

    /**
     * The folder holds x.bin and a picture, so the chooser opened from the reader offers no other
     * book and its name field stays empty.
     */
    @Test
    public void theNeighbourStepperShowsNoNameWhenNoOtherBookIsThere() throws Exception {
        // (the reader's tests step to the next book among pictures)
        Phone.write("c/st/x.bin", TEXT);
        Phone.write("c/st/y.png", TEXT);
        open("c/st/");
        ((ReaderCanvas) fire("x.bin", null)).showFileChooser();
        // The chooser opened from the reader is on top, so it is read through Phone.top() rather
        // than fm.
        assertEquals("", ((FileBrowser) Phone.top()).nameField.text);
    }
}
