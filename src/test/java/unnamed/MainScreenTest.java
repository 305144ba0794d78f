/*
 * Tests the main screen as a user reaches it: keys and pen events go to MainCanvas, while private
 * state such as the root screen, the canvas's visibility and transition image, and the help page's
 * URL is read through reflection. A dynamic proxy over MicroEmulator is installed once so that
 * platformRequest calls are recorded in requests rather than passed on, and notifyDestroyed calls
 * are counted in destroyed. Before each test home() waits out any transition, puts a fresh
 * MainScreen back as the root when needed, makes the canvas current and clears requests. choose
 * and menu find items by translated label, focus them and press fire; restart exits through the
 * menu and builds a new MIDlet to check what a new start keeps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.veltenia.anyview.Anyview;

/** The main screen, its menu, About, System Info, search and languages, as a user reaches them. */
public class MainScreenTest {

    /** What the program asked the platform to open (platformRequest). */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
        // The real emulator is kept so that every call except platformRequest is passed on to it.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, m, args) -> {
                // Every call passes through here; notifyDestroyed is counted and still forwarded
                // to the real emulator.
                destroyed += m.getName().equals("notifyDestroyed") ? 1 : 0;
                if (m.getName().equals("platformRequest")) {
                    requests.addElement(args[0]);
                    // In MIDP, false from platformRequest means the MIDlet need not exit for the
                    // request.
                    return false;
                }
                return m.invoke(real, args);
            }));
    }

    /** Back to the main screen as the root with nothing over it. */
    @Before
    public void home() {
        idle();
        MainCanvas canvas = MainCanvas.getInstance();
        // A new MainScreen is set when something covers the root or the root is another screen,
        // such as the help browser a test leaves behind.
        if (Phone.top() != root() || !(root() instanceof MainScreen)) {
            Phone.serially(() -> canvas.setScreen(new MainScreen()));
        }
        if (Phone.current() != canvas) {
            DeviceHelper.getDisplay().setCurrent(canvas);
            // Waits until the canvas's private visible flag is set before the test starts.
            Phone.waitFor(() -> (Boolean) field(canvas, "visible"));
        }
        requests.clear();
    }

    static Panel root() {
        return (Panel) field(MainCanvas.getInstance(), "rootScreen");
    }

    static Object field(Object o, String name) {
        try {
            // With a Class the field is looked up on that class and read as a static; with an
            // object, on its runtime class. getDeclaredField does not search superclasses, so the
            // field must be declared on that exact class.
            Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** Waits until no transition plays (keys are ignored meanwhile). */
    static void idle() {
        Phone.waitFor(() -> {
            // The static instance is null before the MIDlet creates the canvas, which counts as
            // idle.
            Object canvas = field(MainCanvas.class, "instance");
            return canvas == null || field(canvas, "transitionImage") == null;
        });
    }

    static String text(Object item) {
        // Gives the shown label of the three item kinds; any other item gives null, which never
        // matches.
        return item instanceof TextItem ? ((TextItem) item).text : item instanceof CheckBoxItem ? ((CheckBoxItem) item).label
            : item instanceof ScrollingTextItem ? ((ScrollingTextItem) item).text : null;
    }

    /** The item of the top panel shown with this (translated) label, or null. */
    static Component item(String label) {
        int i = index(label);
        return i < 0 ? null : (Component) Phone.top().hotspots.elementAt(i);
    }

    /** Its index among the focusable items, or -1. */
    static int index(String label) {
        String l = Localizer.translate(label);
        Vector items = Phone.top().hotspots;
        for (int i = 0; i < items.size(); i++) {
            Component item = (Component) items.elementAt(i);
            // A label matches as it stands, with " >" appended, or as the label of the item's
            // command.
            if (l.equals(text(item)) || (l + " >").equals(text(item))
                || item.command != null && l.equals(item.command.getLabel())) {
                return i;
            }
        }
        return -1;
    }

    /** Focuses the item with this label on the top panel and presses fire. */
    static void choose(String label) {
        // Waiting for idle before and after keeps the fire key from arriving during a transition,
        // when keys are ignored.
        idle();
        // Waits for the item first, since the panel may still be filling in.
        Phone.waitFor(() -> index(label) >= 0);
        Phone.top().setFocusIndex(index(label));
        Phone.keys(SettingsStore.keyFire);
        idle();
    }

    /** Opens the left soft key's menu and chooses the entries. */
    static void menu(String... labels) {
        idle();
        // Each label is chosen on whatever panel is then on top, so a list walks into submenus,
        // e.g. Language then Chinese; with no labels the menu is only opened.
        Phone.keys(SettingsStore.keySoftLeft);
        Phone.waitFor(() -> Phone.top() instanceof PopupMenu);
        for (String l : labels) {
            choose(l);
        }
    }

    /** Whether an item of the top panel shows this text. */
    static boolean shows(String text) {
        for (int i = 0; i < Phone.top().children.size(); i++) {
            // Takes every child of the top panel as a Form2 and matches substrings of the item
            // texts.
            Vector items = ((Form2) Phone.top().children.elementAt(i)).children;
            for (int j = 0; j < items.size(); j++) {
                String t = text(items.elementAt(j));
                if (t != null && t.indexOf(text) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Exit from the menu, then a new start as the host does it. */
    static void restart() {
        Panel old = Phone.top();
        menu("Exit");
        // Constructing the MIDlet class again stands for the host's new start after Exit.
        new Anyview();
        started(old);
    }

    /** Waits for the main screen of a new start (not the old one); asks for no canvas before the start makes it. */
    static void started(Panel old) {
        // The old panel is excluded so the wait cannot end on the screen from before Exit.
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas && Phone.top() instanceof MainScreen && Phone.top() != old);
    }

    @Test
    public void recentBooksOpenAtTheirPositionsAndMoreOpensHistory() throws Exception {
        byte[] book = new byte[4000];
        Arrays.fill(book, (byte) 'a');
        for (String n : new String[] {"a", "b", "c"}) {
            Phone.write("c/books/" + n + ".txt", book);
            // Each bookmark has priority 1000, the offset the book later opens at; only c is
            // marked visited.
            FileRecord r = new FileRecord("c/books/" + n + ".txt", 0, (byte) 1);
            r.priority = 1000;
            r.visited = n.equals("c");
            BookmarkManager.getInstance().addBookmark(r);
        }
        // Only two recent entries are shown, so a.txt is left out.
        SettingsStore.historyCount = 2;
        Phone.serially(() -> Phone.top().onShow());
        assertNull(item("a.txt"));
        // The visited book carries the lock icon, the other the text icon.
        assertSame(FileManager.lockIcon, ((ScrollingTextItem) item("c.txt")).icon);
        assertSame(FileManager.txtIcon, ((ScrollingTextItem) item("b.txt")).icon);
        choose("b.txt");
        Phone.waitFor(() -> Phone.top() instanceof TextPageViewer);
        // The reader opens b.txt at offset 1000.
        assertEquals(1000, ((ReaderCanvas) Phone.top()).offset);
        home();
        choose("More");
        assertTrue(Phone.top() instanceof HistoryScreen);
    }

    @Test
    public void systemPathPicksAFolderThenOpenBrowsesTheLastFolder() throws Exception {
        Phone.write("c/books/n.txt", "hello".getBytes());
        // An empty system path makes the main screen offer System Path; lastPath is the folder
        // Open browses later.
        SettingsStore.systemPath = "";
        SettingsStore.lastPath = "c/books/";
        SettingsStore.historyCount = 0;
        Phone.serially(() -> Phone.top().onShow());
        choose("System Path");
        FileManager picker = (FileManager) Phone.top();
        assertEquals("Setup", picker.leftCommand.getLabel());
        Phone.waitFor(() -> item("c/") != null);
        choose("c/");
        Phone.waitFor(() -> item("books/") != null);
        picker.setFocusIndex(index("books/"));
        // The left soft key (Setup) takes the focused folder as the system path.
        Phone.keys(SettingsStore.keySoftLeft);
        assertEquals("c/books/", SettingsStore.systemPath);
        // Two right soft key presses leave the picker; back on the main screen System Path is no
        // longer offered.
        Phone.keys(SettingsStore.keySoftRight, SettingsStore.keySoftRight);
        idle();
        assertTrue(Phone.top() instanceof MainScreen);
        assertNull(item("System Path"));
        int books = SettingsStore.booksRead;
        long bytes = SettingsStore.bytesRead;
        choose("Open");
        assertEquals("Menu", Phone.top().leftCommand.getLabel());
        Phone.waitFor(() -> item("n.txt") != null);
        choose("n.txt");
        Phone.waitFor(() -> Phone.top() instanceof TextPageViewer);
        // Opening the 5-byte book adds one to booksRead and 5 to bytesRead.
        assertEquals(books + 1, SettingsStore.booksRead);
        assertEquals(bytes + 5, SettingsStore.bytesRead);
    }

    @Test
    public void helpFromTheListAndTheMenuShowsTheHelpPage() {
        // With no last folder the list offers get help, which loads readme.htm from the jar into
        // the help browser.
        SettingsStore.lastPath = "";
        Phone.serially(() -> Phone.top().onShow());
        choose("get help");
        assertEquals("jar:///readme.htm", field(root(), "currentUrl"));
        home();
        menu("Help");
        assertTrue(root() instanceof HelpBrowser);
    }

    @Test
    public void autoSetupMakesTheFoldersThenTheTipAndBackgroundComeFromThere() throws Exception {
        SettingsStore.systemPath = "";
        Phone.serially(() -> Phone.top().onShow());
        // Auto Setup sets c/Anyview/ as the system and music folder and c/Anyview/download/ for
        // downloads, and makes the font, theme, lrc and download folders.
        choose("Auto Setup");
        Phone.waitFor(() -> Phone.top() instanceof AlertPanel);
        assertEquals("c/Anyview/", SettingsStore.systemPath);
        assertEquals("c/Anyview/download/", SettingsStore.downloadPath);
        assertEquals("c/Anyview/", SettingsStore.musicPath);
        for (String d : new String[] {"font", "theme", "lrc", "download"}) {
            assertTrue(d, new File(Phone.fs, "c/Anyview/" + d).isDirectory());
        }
        StringBuffer tips = new StringBuffer();
        // One tip per key 0-9, a-z and A-Z, 62 lines with the same text, so any one of them shown
        // matches.
        for (char c : "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) {
            tips.append(c).append("=Tip of the user\n");
        }
        Phone.write("c/Anyview/dictum.rc", tips.toString().getBytes());
        byte[] png = new byte[3000];
        // The bundled folder.png resource is written as bg.png, cut to the bytes a single read
        // returned.
        Phone.write("c/Anyview/bg.png", Arrays.copyOf(png, getClass().getResourceAsStream("/res/folder.png").read(png)));
        Phone.keys(SettingsStore.keySoftRight);
        // After the restart the tip, the background and the missing Auto Setup item must all
        // follow from the files and settings made above.
        restart();
        assertTrue(shows("Tip of the user"));
        assertNotNull(Phone.top().background);
        assertNull(item("Auto Setup"));
    }

    @Test
    public void changeThemeLoadsABuiltInTheme() {
        // "none" is not a theme name, so the assertion shows that Change Theme picked a built-in
        // theme and applied its back colour.
        SettingsStore.backgroundPath = "none";
        choose("Change Theme");
        assertTrue(Arrays.asList(Theme.themeNames).contains(SettingsStore.backgroundPath));
        assertEquals(Theme.backColor, Phone.top().color);
    }

    @Test
    public void languagesChangeTheLabelsAtOnceAndAreKeptWithTheBookmarks() {
        menu("Language", "Chinese");
        assertEquals("菜单", Phone.top().leftCommand.getLabel());
        // In Chinese the screen shows Anyview.status, which is hidden again once English is back.
        assertTrue(shows(Anyview.status));
        choose("AnyviewID");
        assertTrue(Phone.top() instanceof FeedbackPlanForm);
        home();
        menu("Language", "Chinese_TW");
        assertEquals("選單", Phone.top().leftCommand.getLabel());
        menu("Language", "Russian");
        assertEquals("Меню", Phone.top().leftCommand.getLabel());
        BookmarkManager.getInstance().addBookmark(new FileRecord("c/kept.txt", 0, (byte) 1));
        // Exit must call notifyDestroyed exactly once.
        int exits = destroyed;
        restart();
        assertEquals(exits + 1, destroyed);
        // The language file survives the restart, and the bookmark is read back as the record
        // whose id equals the store's record count.
        assertEquals("ru.rc", SettingsStore.languageFile);
        assertEquals("Меню", Phone.top().leftCommand.getLabel());
        RecordStoreHelper store = new RecordStoreHelper("avbookmark");
        store.open();
        assertTrue(FileRecord.fromBytes(store.getRecord(store.getRecordCount())).name.equals("c/kept.txt"));
        store.close();
        // Switching back to English leaves later tests with English labels.
        menu("Language", "English");
        assertEquals("Menu", Phone.top().leftCommand.getLabel());
        assertFalse(shows(Anyview.status));
    }

    @Test
    public void searchHandsThePercentEncodedKeywordToThePlatform() {
        menu("Search");
        // The item with an empty label opens a TextBox for the keyword.
        choose("");
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("a b\n\u4e2d");
        Phone.command(Phone.current(), "OK");
        Phone.waitFor(() -> Phone.current() == MainCanvas.getInstance());
        choose("Search");
        // Every UTF-8 byte of the keyword is sent as lowercase %xx, letters included: 'a' as %61,
        // the space as %20, the newline as %0a and the CJK character as its three bytes %e4%b8%ad.
        assertEquals("[http://www.google.com/search?q=%61%20%62%0a%e4%b8%ad]", requests.toString());
    }

    @Test
    public void aboutShowsTheStatisticsAndOpensTheUpdateLinkTheFormAndSystemInfo() {
        // bytesRead is shown with thousands commas, 1,234,567.
        SettingsStore.bytesRead = 1234567;
        menu("About");
        assertTrue(shows("Anyview " + SettingsStore.version));
        assertTrue(shows("Read Books:" + SettingsStore.booksRead));
        assertTrue(shows("Total Bytes:1,234,567"));
        choose("http://www.reader-site.example");
        // The site entry yields exactly one platform request for its page.
        assertEquals("[http://www.reader-site.example/anyview.asp]", requests.toString());
        choose("AnyviewID");
        assertTrue(Phone.top() instanceof FeedbackPlanForm);
        // AnyviewID opens the form without making another request.
        assertEquals(1, requests.size());
        Phone.keys(SettingsStore.keySoftRight);
        idle();
        // The right then the left soft key must end on SystemInfoScreen, which reports the canvas
        // width.
        Phone.keys(SettingsStore.keySoftLeft);
        idle();
        assertTrue(Phone.top() instanceof SystemInfoScreen);
        assertTrue(shows("Canvas Width: " + MainCanvas.getInstance().getScreenWidth()));
    }

    @Test
    public void aDragOnTheMenuLeavesTheScreenBehindIt() {
        MainCanvas canvas = MainCanvas.getInstance();
        // A tap two pixels from the right edge at y 60; afterwards the root must be scrollable.
        int x = canvas.getScreenWidth() - 2;
        Phone.serially(() -> {
            canvas.pointerPressed(x, 60);
            canvas.pointerReleased(x, 60);
        });
        assertTrue(root().scrollable);
        int offset = root().scrollOffset;
        // With the menu open, a 100-pixel downward drag must not scroll the screen behind it.
        menu();
        Phone.serially(() -> {
            canvas.pointerPressed(20, 60);
            canvas.pointerDragged(20, 160);
        });
        assertEquals(offset, root().scrollOffset);
    }

    @Test
    public void aLongMessageScrollsToItsLastLine() {
        MainCanvas canvas = MainCanvas.getInstance();
        StringBuffer message = new StringBuffer();
        // Forty "line i" words make a message too long for the dialog.
        for (int i = 0; i < 40; i++) {
            message.append("line ").append(i).append(' ');
        }
        Phone.serially(() -> Phone.top().showError(message.toString()));
        Panel dialog = Phone.top();
        int x = canvas.getScreenWidth() - 2;
        Phone.serially(() -> {
            // Dragging at the right edge from near the dialog's top down to the screen bottom must
            // scroll it to its end.
            canvas.pointerPressed(x, dialog.absY + 30);
            canvas.pointerDragged(x, canvas.getScreenHeight());
        });
        Form2 rows = (Form2) dialog.children.lastElement();
        int bottom = dialog.absY + dialog.height - dialog.getBottomBarHeight();
        // At the end the last row's bottom, absY + height, lies scrollOffset below the top of the
        // dialog's bottom bar.
        assertEquals(bottom + dialog.scrollOffset, rows.absY + rows.height);
    }

    /**
     * Counts notifyDestroyed calls seen by the proxy; static so the handler set up once in start()
     * can update it.
     */
    static int destroyed;
}
