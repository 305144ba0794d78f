/*
 * Reaches the browser only as a user does, through keys and menu commands on the main screen and
 * the file manager, then checks the built page by reading its items and private fields.
 * openFromFileManager and waitForPage hold each test until the wanted URL is loaded, its state is
 * above 3 and the canvas is idle, because key presses sent earlier would be lost or reach the
 * wrong screen. items collects items of one class across all Form2 children of the browser, in
 * page order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help and HTML browser: HelpBrowser showing the pages HtmlParser builds, reached as a user reaches them. */
public class HelpBrowserTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    @Test
    public void helpFromTheMainScreenOpensTheReadmeOfTheLanguage() {
        SettingsStore.lastPath = "";
        // Closing the browser first makes the main screen the top panel, so the key goes to its
        // list.
        close();
        Phone.keys(-5); // "get help", the first item while no books folder is set
        HelpBrowser help = waitForPage("jar:///readme.htm");
        assertEquals("Help", help.title);
        assertEquals("Close", help.rightCommand.getLabel());
        ThumbnailItem logo = (ThumbnailItem) items(ThumbnailItem.class).elementAt(0);
        assertEquals(100, logo.width); // /res/logo.png, loaded
        // Focus starts on the readme's "#keys" link, an anchor in the same page; following it
        // scrolls down and adds a history entry, which turns the right command into Backward.
        assertEquals("#keys", ((TextItem) help.getFocusedItem()).label);
        Phone.keys(-5);
        Phone.waitFor(() -> help.scrollOffset > 0);
        assertEquals("Backward", help.rightCommand.getLabel());

        close();
        Panel main = Phone.top();
        // Switching the language makes Help load readme_tw.htm; English is set again at the end so
        // later tests and helpers find English labels.
        command(main, "Chinese_TW");
        command(main, "Help");
        assertEquals("\u8aaa\u660e", waitForPage("jar:///readme_tw.htm").title);
        assertEquals(Localizer.translate("Close"), help.rightCommand.getLabel());
        command(main, "English");
    }

    @Test
    public void pagesFromTheFileManagerShowTheirTextColoursRulesAndBreaksInTheirEncoding() throws Exception {
        // This page declares no charset and is written in GBK; the test expects it to decode as
        // such.
        Phone.write("c/enc/g.htm", ("<title>T</title><body bgcolor=#00ff00>a<font color=#ff0000>\u7ea2</font>"
                + "<hr size=3 color=#0000ff><img alt=x>b<br>c").getBytes("GBK"));
        Phone.write("c/enc/u.htm", "<meta charset=\"utf-8\"><p>\u7ea2</p>".getBytes("UTF-8"));
        Phone.write("c/enc/w.htm", "\ufeff<meta charset=unicode><b>\u7ea2</b>".getBytes("UTF-16LE"));
        // getBytes() uses the platform charset, but the text is all ASCII, so the bytes are the
        // same under any ASCII-compatible one.
        Phone.write("c/enc/x.htm", "<title>T &#xZZ; x</title>a &#xZZ; b &#x41;".getBytes());
        byte[] page = "<?xml encoding=\"utf-8\"?>zip\u7ea2".getBytes("UTF-8");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        ZipEntry entry = new ZipEntry("z.htm");
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // refuses it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(page.length);
        CRC32 crc = new CRC32();
        crc.update(page);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(page);
        out.close();
        Phone.write("c/enc/z.zip", zip.toByteArray());

        HelpBrowser b = openFromFileManager("c/enc/", "g.htm");
        assertEquals("T", b.title);
        // br becomes a newline, while the hr and the img with its alt add no text items.
        assertEquals("a\u7ea2b\nc", text());
        Vector texts = items(TextItem.class);
        // Text outside the font tag takes the theme's border colour; the character inside takes
        // the tag's red.
        assertEquals(Theme.borderColor, colorOf(texts.elementAt(0)));
        assertEquals(0xff0000, colorOf(texts.elementAt(1)));
        Separator rule = (Separator) items(Separator.class).lastElement();
        assertEquals(3, rule.length);
        assertEquals(0x0000ff, rule.color.intValue());
        // The body's bgcolor is held as the cached colour of the page's first form.
        assertEquals(0x00ff00, ((Form2) b.children.elementAt(0)).cachedColor.intValue());

        openFromFileManager("c/enc/", "u.htm");
        assertEquals("\u7ea2", text());
        assertEquals("u.htm", b.title); // not the title and colour of the page before
        // The background falls back to the theme's colour once a page without bgcolor replaces the
        // green one.
        assertEquals(Theme.backColor, b.color);
        openFromFileManager("c/enc/", "w.htm");
        assertEquals("\u7ea2", text());
        openFromFileManager("c/enc/", "x.htm"); // what is not a hex entity stays as it is, one at the end is read
        assertEquals("T &#xZZ; x", b.title);
        assertEquals("a &#xZZ; b A", text());
        openFromFileManager("c/enc/z.zip", "z.htm");
        assertEquals("zip\u7ea2", text());
    }

    @Test
    public void linksOpenPagesOrAnchorsAndBackwardReturnsToTheScrollPosition() throws Exception {
        String lines = "";
        // Thirty numbered lines put the link in a.htm, and the anchor in b.htm, below the first
        // screen.
        for (int i = 0; i < 30; i++) {
            lines += i + "<br>";
        }
        Phone.write("c/links/a.htm", (lines + "<a href=\"sub/b.htm#x\">b</a>").getBytes());
        Phone.write("c/links/sub/b.htm", (lines + "<a name=\"x\"></a>x<br>" + lines).getBytes());
        HelpBrowser b = openFromFileManager("c/links/", "a.htm");
        assertEquals("Close", b.rightCommand.getLabel());
        Phone.keys(-2, -2, -2); // the link is the only item: Down scrolls a line
        int scrolled = b.scrollOffset;
        assertTrue(scrolled > 0);
        Phone.keys(-5);
        waitForPage("file://c/links/sub/b.htm");
        assertTrue(b.scrollOffset > scrolled); // at the anchor, below 30 lines
        // The anchor's offset is kept under "#x" in the page's properties; the view scrolls so the
        // anchor sits just below the title bar.
        assertEquals(((Integer) b.properties.get("#x")).intValue() - b.getTitleHeight(), b.scrollOffset);
        assertEquals("Backward", b.rightCommand.getLabel());

        Phone.keys(-7);
        waitForPage("file://c/links/a.htm");
        // Backward restores the offset a.htm had when its link was followed, not the top of the
        // page.
        assertEquals(scrolled, b.scrollOffset);
        assertEquals("Close", b.rightCommand.getLabel());

        // Menu > Close forgets the pages: the browser comes back with Close
        Phone.keys(-5);
        waitForPage("file://c/links/sub/b.htm");
        // openFromFileManager closes the browser first, so the b.htm entry in history must be
        // forgotten and the right command must read Close again.
        openFromFileManager("c/links/", "a.htm");
        assertEquals("Close", b.rightCommand.getLabel());

        // 32 links in a row fill the history: the oldest page goes, and Backward still goes one back
        Phone.write("c/walk/c.htm", "<a href=\"d.htm\">d</a>".getBytes());
        Phone.write("c/walk/d.htm", "<a href=\"c.htm\">c</a>".getBytes());
        openFromFileManager("c/walk/", "c.htm");
        // The links alternate: odd hops land on d.htm and even hops on c.htm, so 32 hops end on
        // c.htm and one Backward must lead to d.htm.
        for (int i = 1; i <= 32; i++) {
            Phone.keys(-5);
            waitForPage("file://c/walk/" + (i % 2 == 0 ? "c" : "d") + ".htm");
        }
        Phone.keys(-7);
        waitForPage("file://c/walk/d.htm");
    }

    @Test
    public void quotedAttributeValuesAreReadWholeWithTheirSpacesAndQuotes() throws Exception {
        Phone.write("c/quote/p.htm", ("<card title=\"Tom's book\"><a href='b c.htm'>b</a><a href=\"b c.htm\">b</a>"
                + "<input type=submit value=\"Two words\">").getBytes());
        Phone.write("c/quote/b c.htm", "page b".getBytes());
        HelpBrowser b = openFromFileManager("c/quote/", "p.htm");
        assertEquals("Tom's book", b.title);
        Vector links = items(TextItem.class);
        // A link item's label holds its href, quoted with single or double quotes, space included.
        assertEquals("b c.htm", ((TextItem) links.elementAt(0)).label);
        assertEquals("b c.htm", ((TextItem) links.elementAt(1)).label);
        assertEquals("Two words", ((IconItem) items(IconItem.class).elementAt(0)).text);
        Phone.keys(-5);
        waitForPage("file://c/quote/b c.htm");
        assertEquals("page b", text());
    }

    @Test
    public void imagesOfAPageAreLoadedFromItsFolderAndCached() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is written as a real 20x10 PNG so the item's size can be checked against known
        // dimensions.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        Phone.write("c/img/pics/i.png", png.toByteArray());
        Phone.write("c/img/p.htm", "<img src=\"pics/i.png\">".getBytes());
        HelpBrowser b = openFromFileManager("c/img/", "p.htm");
        ThumbnailItem item = (ThumbnailItem) items(ThumbnailItem.class).elementAt(0);
        assertEquals(20, item.width);
        assertEquals(10, item.height);
        // The cache is keyed by the absolute URL resolved from the page's folder; a second lookup
        // must give the same Image instance, not a fresh decode.
        Image image = b.imageCache.getImage("file://c/img/pics/i.png", true);
        assertNotNull(image);
        assertSame(image, b.imageCache.getImage("file://c/img/pics/i.png", true));
    }

    @Test
    public void aFormFieldIsEditedAndGoOpensTheAddressInTheFieldNamedName() throws Exception {
        Phone.write("c/form/f.htm", "<form><input type=text name=name size=10><input type=submit value=GO></form>"
                .getBytes());
        HelpBrowser b = openFromFileManager("c/form/", "f.htm");
        // Fire on the text field opens a SettingTextBox; its OK writes the value back into the
        // field named "name".
        Phone.keys(-5);
        Phone.waitFor(() -> Phone.current() instanceof SettingTextBox);
        SettingTextBox box = (SettingTextBox) Phone.current();
        box.setString("example.com");
        Phone.command(box, "OK");
        assertEquals("example.com", ((TextField2) b.findItemByName("name")).text);
        Phone.keys(-2, -5);
        assertEquals("http://example.com", url());
    }

    @Test
    public void aMissingOrTooLargePageShowsItsMessage() throws Exception {
        Phone.write("c/err/a.htm", "<a href=\"none.htm\">none</a>".getBytes());
        RandomAccessFile big = new RandomAccessFile(Phone.write("c/err/big.htm", new byte[0]), "rw");
        big.setLength(Integer.MAX_VALUE); // sparse: no array can hold it
        big.close();
        openFromFileManager("c/err/", "big.htm");
        // waitForPage accepts any state above 3, so error states such as 5 and 4 count as a
        // finished load too.
        assertEquals(5, state()); // "file too large"
        openFromFileManager("c/err/", "a.htm");
        Phone.keys(-5);
        waitForPage("file://c/err/none.htm");
        assertEquals(4, state()); // "file not found"
    }

    /** Opens a page as the user does: Menu > Open on the main screen, down to the file, Fire. */
    static HelpBrowser openFromFileManager(String dir, String name) {
        SettingsStore.lastPath = dir;
        close();
        command((Panel) Phone.top(), "Open");
        Phone.waitFor(() -> Phone.top() instanceof FileManager && Phone.top().title.equals(dir) && idle());
        Panel fm = Phone.top();
        // The loop is bounded by the number of hotspots, so a missing name ends after one pass
        // instead of pressing Down forever.
        for (int i = 0; i < fm.hotspots.size() && !((ScrollingTextItem) fm.getFocusedItem()).text.equals(name); i++) {
            Phone.keys(-2);
        }
        Phone.keys(-5);
        return waitForPage("file://" + (dir.endsWith("/") ? dir : dir + "#") + name);
    }

    /** Menu > Close of the browser, which goes back to the main screen. */
    static void close() {
        command(HelpBrowser.getInstance(), "Close");
    }

    static void command(Panel screen, String label) {
        // The label goes through Localizer.translate because the screens carry translated labels,
        // as the Chinese help check shows, so the helper works in either language.
        Phone.serially(() -> screen.onItemCommandWithArgs(null, new Command(Localizer.translate(label), Command.OK, 1), null));
    }

    static HelpBrowser waitForPage(String url) {
        // All four conditions must hold at once; a matching URL alone can still be mid-load or
        // mid-transition.
        Phone.waitFor(() -> Phone.top() instanceof HelpBrowser && url().equals(url) && state() > 3 && idle());
        return (HelpBrowser) Phone.top();
    }

    /** The text of the page's text items. */
    static String text() {
        String text = "";
        Vector texts = items(TextItem.class);
        for (int i = 0; i < texts.size(); i++) {
            text += ((TextItem) texts.elementAt(i)).text;
        }
        return text;
    }

    static Vector items(Class kind) {
        Vector all = new Vector();
        Vector forms = HelpBrowser.getInstance().children;
        for (int i = 0; i < forms.size(); i++) {
            // Each Form2 holds its own children, so items of every form are joined into one list
            // in page order.
            Vector c = ((Form2) forms.elementAt(i)).children;
            for (int j = 0; j < c.size(); j++) {
                if (kind.isInstance(c.elementAt(j))) {
                    all.addElement(c.elementAt(j));
                }
            }
        }
        return all;
    }

    static int colorOf(Object text) throws Exception {
        // normalColor is private, so reflection reads it.
        Field f = TextItem.class.getDeclaredField("normalColor");
        f.setAccessible(true);
        return f.getInt(text);
    }

    static byte state() {
        // Field.get returns the private byte boxed as a Byte, which the cast unboxes.
        return (Byte) field(HelpBrowser.class, HelpBrowser.getInstance(), "state");
    }

    static String url() {
        return String.valueOf(field(HelpBrowser.class, HelpBrowser.getInstance(), "currentUrl"));
    }

    /** No transition plays and no busy sign (paused) shows: MainCanvas takes keys. */
    static boolean idle() {
        return field(MainCanvas.class, MainCanvas.getInstance(), "transitionImage") == null
                && !(Boolean) field(MainCanvas.class, null, "paused");
    }

    static Object field(Class c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // A failed reflective read becomes an AssertionError, so a renamed field fails the
            // test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}
