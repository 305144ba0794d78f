/*
 * Exercises the file editor and its text box on files written into the phone's file system.
 * Helpers open the file manager in a folder, start Edit or the reader's Estreat, wait for loading,
 * feed text through key 1's box, read and close dialogs, and read back the saved bytes. Each test
 * starts from a fresh MainScreen set by home(). Editor state is read by reflection through
 * MainScreenTest.field, so the checks follow the private text, state and linesPerPage fields.
 * Settings such as lastPath and systemPath are set before the screen that uses them is opened.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MainScreenTest.choose;
import static unnamed.MainScreenTest.idle;
import static unnamed.MainScreenTest.index;
import static unnamed.MainScreenTest.menu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veltenia.anyview.Anyview;

/** The text editor (the file manager's Edit and New) and its text box TextEditor2 (also the reader's Estreat). */
public class TextEditorTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    /** The main screen as the root, shown. */
    @Before
    public void home() {
        // The root is replaced with a new MainScreen, so panels an earlier test left open are not
        // on top; the display is switched back only when another screen is current.
        idle();
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.setScreen(new MainScreen());
        if (Phone.current() != canvas) {
            DeviceHelper.getDisplay().setCurrent(canvas);
        }
        Phone.waitFor(() -> Phone.current() == canvas);
    }

    /** The main screen's Open: the file manager in this folder (a new one each time, so that it is listed anew). */
    static void fileManager(String folder) {
        // The folder is created and made the last path so that Open lists it; the wait compares
        // the title with the folder string, so callers pass it with its trailing slash.
        new File(Phone.fs, folder).mkdirs();
        SettingsStore.lastPath = folder;
        menu("Open");
        Phone.waitFor(() -> Phone.top() instanceof FileManager && folder.equals(Phone.top().title));
    }

    static TextEditor loaded() {
        // The state field is read by reflection; waiting for the value 1 is what separates
        // loaded() from startEdit, which returns while the file may still be being read.
        Phone.waitFor(() -> Phone.top() instanceof TextEditor && ((Byte) MainScreenTest.field(Phone.top(), "state")) == 1);
        return (TextEditor) Phone.top();
    }

    /** The file manager's Edit on this file. */
    static TextEditor edit(String folder, String name) {
        startEdit(folder, name);
        return loaded();
    }

    /** The same, returning while the editor may still be reading the file. */
    static void startEdit(String folder, String name) {
        fileManager(folder);
        // The listing may appear after Open returns, and index(name) stays negative until the file
        // is listed, so focusing has to wait.
        Phone.waitFor(() -> index(name) >= 0);
        Phone.top().setFocusIndex(index(name));
        menu("Edit");
    }

    /** The file manager's Edit on r.txt with the rows "l1" to "ln", each ending CR LF. */
    static TextEditor editRows(String folder, int n) throws Exception {
        StringBuffer s = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            // Rows are joined with CR LF and encoded in GBK; the editor's text shows each break as
            // a single \n, e.g. three rows read as "l1\nl2\nl3\n".
            s.append("l").append(i).append("\r\n");
        }
        Phone.write(folder + "r.txt", bytes(s.toString(), "GBK"));
        return edit(folder, "r.txt");
    }

    /** The reader on this file, then its Edit > Estreat: the text box with the lines. */
    static TextEditor2 excerpt(String folder, String name) {
        fileManager(folder);
        choose(name);
        Phone.waitFor(() -> Phone.top() instanceof TextPageViewer);
        menu("Edit", "Estreat");
        Phone.waitFor(() -> Phone.current() instanceof TextEditor2);
        return (TextEditor2) Phone.current();
    }

    static String text(TextEditor e) {
        return MainScreenTest.field(e, "text").toString();
    }

    /** Key 1: the text box; its OK hands the text back to the editor. */
    static void insert(String s) {
        // setString replaces the whole box content, so s is exactly what OK hands back; callers
        // read the text only after the canvas is back.
        Phone.keys(SettingsStore.key1);
        Phone.waitFor(() -> Phone.current() instanceof TextEditor2);
        ((TextBox) Phone.current()).setString(s);
        Phone.command(Phone.current(), "OK");
        Phone.waitFor(() -> Phone.current() == MainCanvas.getInstance());
    }

    /** The message of the dialog on top; the right soft key closes it. */
    static String message() {
        Phone.waitFor(() -> Phone.top() instanceof AlertPanel);
        // The dialog's Form2 holds the message as its second child; it is read before the soft key
        // closes the dialog.
        String s = MainScreenTest.text(((Form2) Phone.top().children.elementAt(0)).children.elementAt(1));
        Phone.keys(SettingsStore.keySoftRight);
        return s;
    }

    /** The lcdui Alert shown (TextEditor2's result). */
    static Alert alert() {
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        return (Alert) Phone.current();
    }

    /** The Alert's Done: back to the screen before it. */
    static void dismiss() throws Exception {
        // Alert's private static defaultListener is fetched by reflection and called with
        // DISMISS_COMMAND, as the Done command would be; the wait ends once another displayable
        // replaces the alert.
        Field f = Alert.class.getDeclaredField("defaultListener");
        f.setAccessible(true);
        Displayable alert = Phone.current();
        ((CommandListener) f.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
        Phone.waitFor(() -> Phone.current() != alert);
    }

    static void saveAs(String name) {
        menu("Save As");
        Phone.waitFor(() -> Phone.top() instanceof InputScreen);
        ((InputScreen) Phone.top()).field.text = name;
        Phone.keys(SettingsStore.keySoftLeft);
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(Phone.fs, path).toPath());
    }

    static byte[] bytes(String s, String encoding) throws Exception {
        return s.getBytes(encoding);
    }

    @Test
    public void aGbkFileIsEditedByKeysSavedWithCrLfAndClosed() throws Exception {
        Phone.write("c/gbk/a.txt", bytes("中文\r\nab", "GBK"));
        TextEditor e = edit("c/gbk/", "a.txt");
        assertEquals("中文\nab", text(e));
        // after "a", Back deletes it, then the line break
        Phone.keys(SettingsStore.keyDown, SettingsStore.keyRight, SettingsStore.keyDelete, SettingsStore.keyDelete);
        assertEquals("中文b", text(e));
        // The box's CR LF becomes one \n in the text; Save then writes each \n back as CR LF,
        // still in GBK.
        insert("X\r\nY");
        assertEquals("中文X\nYb", text(e));
        menu("Save");
        assertEquals("save success!", message());
        assertArrayEquals(bytes("中文X\r\nYb", "GBK"), read("c/gbk/a.txt"));
        menu("Close");
        assertTrue(Phone.top() instanceof MainScreen);
    }

    @Test
    public void aUtf16FileKeepsItsLastCharAndIsSavedAsWithItsBomOverALongerFile() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A UTF-16LE byte order mark precedes the text, so the file is 2 + 5 × 2 = 12 bytes.
        // old.txt holds 100 zero bytes, and the equal arrays show the save left no tail of them.
        b.write(new byte[] {-1, -2});
        b.write(bytes("ab\r\nc", "UTF-16LE"));
        Phone.write("c/u16/u.txt", b.toByteArray());
        Phone.write("c/u16/old.txt", new byte[100]);
        TextEditor e = edit("c/u16/", "u.txt");
        assertEquals("ab\nc", text(e));
        saveAs("old.txt");
        assertEquals("save success!", message());
        assertArrayEquals(b.toByteArray(), read("c/u16/old.txt"));
    }

    @Test
    public void aNewUtf8FileStartsEmptyAndKeepsCharsBeyondTheBmp() throws Exception {
        fileManager("c/new/");
        menu("Management", "New");
        Phone.waitFor(() -> Phone.top() instanceof NewItemScreen);
        ((NewItemScreen) Phone.top()).field.text = "n.txt";
        // choose picks the UTF-8 encoding on the New screen before the left soft key creates the
        // file and opens the editor.
        choose("UTF-8");
        Phone.keys(SettingsStore.keySoftLeft);
        TextEditor e = loaded();
        assertEquals("", text(e));
        insert("\ud83d\ude00é\nz");
        menu("Save");
        assertEquals("save success!", message());
        assertArrayEquals(bytes("\ud83d\ude00é\r\nz", "UTF-8"), read("c/new/n.txt"));
    }

    @Test
    public void scrollingUpAndDeletingAtThePageTopStartTheRowAfterTheLineBreak() throws Exception {
        TextEditor e = editRows("c/up/", 20);
        int rows = (Integer) MainScreenTest.field(e, "linesPerPage");
        // down past the page's last row three times, back up to its top and one row more: the page starts at "l3"
        for (int i = 0; i < 2 * rows + 2; i++) {
            Phone.keys(i < rows + 2 ? SettingsStore.keyDown : SettingsStore.keyUp);
        }
        insert("X");
        assertTrue(text(e), text(e).startsWith("l1\nl2\nXl3\n"));
        // Back at the page's top joins "l2" and "Xl3"; the cursor stays before "X"
        Phone.keys(SettingsStore.keyDelete);
        insert("Y");
        assertTrue(text(e), text(e).startsWith("l1\nl2YXl3\n"));
    }

    @Test
    public void scrollingDownKeepsTheCursorWithinTheNewLastRow() throws Exception {
        StringBuffer s = new StringBuffer();
        // Ten rows of eight 'a' come first, then "b" and "c". The one-char row "b" has no column
        // 5, so the cursor is held at its end, and the single Left puts it before "b".
        for (int i = 0; i < 10; i++) {
            s.append("aaaaaaaa\r\n");
        }
        Phone.write("c/down/d.txt", bytes(s + "b\r\nc", "GBK"));
        TextEditor e = edit("c/down/", "d.txt");
        int rows = (Integer) MainScreenTest.field(e, "linesPerPage");
        // column 5, down to the last row and one row more, where "b" is the last row; Left then goes before "b"
        for (int i = 0; i < 5 + rows + 1; i++) {
            Phone.keys(i < 5 ? SettingsStore.keyRight : i < 5 + rows ? SettingsStore.keyDown : SettingsStore.keyLeft);
        }
        insert("X");
        assertTrue(text(e), text(e).endsWith("\nXb\nc"));
    }

    @Test
    public void cuttingOrDeletingASelectionThatStartsAboveThePageShowsThePageFromItsStart() throws Exception {
        TextEditor e = editRows("c/cut/", 40);
        // from the text's start to a row after three rows of scrolling; the cursor then sits where the range was
        for (String remove : new String[] {"Cut", "Delete"}) {
            // Start is set at the text's start each round, and twelve Downs pass twelve rows. Cut
            // takes l1 to l12 and X goes before l13; in the next round the range is "Xl13" to l24,
            // and Delete removes it, leaving "Xl25".
            menu("Edit", "Start");
            for (int i = 0; i < 12; i++) {
                Phone.keys(SettingsStore.keyDown);
            }
            menu("Edit", "End");
            menu("Edit", remove);
            if (remove.equals("Cut")) {
                // Only Cut reports the copied bytes in a dialog, which is closed here before key 1
                // is pressed.
                message();
            }
            insert("X");
        }
        assertTrue(text(e), text(e).startsWith("Xl25\nl26\n"));
    }

    @Test
    public void aNewUnnamedFileIsTypedInAndSavedInTheSystemPath() throws Exception {
        new File(Phone.fs, "c/sys2").mkdirs();
        SettingsStore.systemPath = "c/sys2/";
        // The editor is built with no file and the byte 1 and set as the screen through
        // Phone.serially; a new editor's cursor sits one pixel below the title.
        Phone.serially(() -> MainCanvas.getInstance().setScreen(new TextEditor(null, (byte) 1)));
        TextEditor e = loaded();
        assertEquals(e.getTitleHeight() + 1, e.cursorY);
        Phone.keys(SettingsStore.keyRight, SettingsStore.keyDown);
        insert("ab\ncd");
        menu("Save");
        // Save on an unnamed file asks for a name with an empty field. The right soft key leaves
        // that prompt, and Save As then stores n.txt in the system path, in GBK with CR LF.
        Phone.waitFor(() -> Phone.top() instanceof InputScreen);
        assertEquals("", ((InputScreen) Phone.top()).field.text);
        Phone.keys(SettingsStore.keySoftRight);
        saveAs("n.txt");
        assertEquals("save success!", message());
        assertArrayEquals(bytes("ab\r\ncd", "GBK"), read("c/sys2/n.txt"));
    }

    @Test
    public void softKeysAndTapsSelectAndTheMenuCopiesCutsPastesAndDeletes() throws Exception {
        Phone.write("c/sel/s.txt", bytes("abcdef", "GBK"));
        TextEditor e = edit("c/sel/", "s.txt");
        // Fire puts Start on the right soft key; Start, End, Copy follow there
        Phone.keys(SettingsStore.keyRight, SettingsStore.keyFire, SettingsStore.keySoftRight);
        // Right, Fire and soft right set Start after "a". Two Rights and soft right set End after
        // "c", and the next soft right copies "bc", which is two GBK bytes.
        Phone.keys(SettingsStore.keyRight, SettingsStore.keyRight, SettingsStore.keySoftRight, SettingsStore.keySoftRight);
        assertEquals(Localizer.translateWithArgs("%1 byte(s) copied!", new String[] {"2"}), message());
        Phone.keys(SettingsStore.keyRight, SettingsStore.keyRight, SettingsStore.keyRight);
        menu("Edit", "Paste");
        assertEquals("abcdefbc", text(e));

        // a press after "a", a drag, a release after "c": Cut takes "bc"
        int y = e.getTitleHeight() + 2;
        int w = TextRenderer.getCharWidth('a');
        Phone.serially(() -> {
            MainCanvas.getInstance().pointerPressed(w, y);
            MainCanvas.getInstance().pointerDragged(2 * w, y);
            MainCanvas.getInstance().pointerReleased(w + TextRenderer.getStringWidth("bc"), y);
        });
        menu("Edit", "Cut");
        assertEquals(Localizer.translateWithArgs("%1 byte(s) copied!", new String[] {"2"}), message());
        assertEquals("adefbc", text(e));
        Phone.keys(SettingsStore.keyRight, SettingsStore.keyRight);
        menu("Edit", "Delete");
        assertEquals("aefbc", text(e));

        // with only the start set there is no selection: Copy and Cut take nothing
        menu("Edit", "Start");
        menu("Edit", "Copy");
        menu("Edit", "Cut");
        assertEquals("aefbc", text(e));
    }

    @Test
    public void keysTapsAndSaveWhileALongFileIsReadLeaveTheFileWhole() throws Exception {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 10000; i++) {
            // 10000 GBK rows are written, and keys, taps and Save are sent before loaded() is
            // awaited. The checks that the top stays a TextEditor, that the text matches with CRs
            // dropped, and that the file's bytes are unchanged show this input left the file
            // whole.
            s.append("第").append(i).append("行，一二三四五六七八九十abc\r\n");
        }
        byte[] book = bytes(s.toString(), "GBK");
        Phone.write("c/long/l.txt", book);
        startEdit("c/long/", "l.txt");
        Phone.keys(SettingsStore.keyRight, SettingsStore.keyDelete);
        Phone.serially(() -> {
            MainCanvas.getInstance().pointerPressed(10, 30);
            MainCanvas.getInstance().pointerDragged(20, 30);
            MainCanvas.getInstance().pointerReleased(20, 30);
        });
        menu("Save");
        assertTrue(Phone.top() instanceof TextEditor);
        TextEditor e = loaded();
        assertEquals(s.toString().replace("\r", ""), text(e));
        assertArrayEquals(book, read("c/long/l.txt"));
    }

    @Test
    public void withThePhonesMediumFontATouchBelowTheLastRowIsIgnored() throws Exception {
        SettingsStore.fontIndex = 2;
        // Font index 2 is applied for this test only; finally sets 0 back and reapplies it, so
        // later tests keep their layout even if this one fails.
        Anyview.applySettings();
        try {
            Phone.write("c/tap/t.txt", bytes("a\r\nb", "GBK"));
            TextEditor e = edit("c/tap/", "t.txt");
            // bottom is the first y of the bottom bar, below the last text row. Neither a tap
            // there nor a press on the first row released there moves the cursor off the top row.
            int bottom = e.height - e.getBottomBarHeight();
            Phone.serially(() -> {
                MainCanvas.getInstance().pointerPressed(1, bottom);
                MainCanvas.getInstance().pointerReleased(1, bottom);
                MainCanvas.getInstance().pointerPressed(1, e.getTitleHeight() + 2);
                MainCanvas.getInstance().pointerReleased(1, bottom);
            });
            assertEquals(e.getTitleHeight() + 1, e.cursorY);
        } finally {
            SettingsStore.fontIndex = 0;
            Anyview.applySettings();
        }
    }

    @Test
    public void aSaveThatFailsIsReportedAsAFailure() throws Exception {
        Phone.write("c/fail/f.txt", bytes("x", "GBK"));
        new File(Phone.fs, "c/fail/dir").mkdirs();
        edit("c/fail/", "f.txt");
        // Saving over an existing folder reports Failed, while a name inside a missing folder
        // reports that the file can't be created; Localizer gives the texts in the active
        // language.
        saveAs("dir");
        assertEquals(Localizer.translate("Failed"), message());
        saveAs("none/x.txt");
        assertEquals(Localizer.translate("save error, can't create file!"), message());
    }

    @Test
    public void estreatAppendsTheStampedTextToTheExcerptFileAndOkGoesBackToTheReader() throws Exception {
        new File(Phone.fs, "c/sys").mkdirs();
        // Estreat appends to excerpt.txt in the system path, so the folder is created first.
        SettingsStore.systemPath = "c/sys/";
        Phone.write("c/rd/r.txt", bytes("first line\r\nsecond", "GBK"));
        TextEditor2 box = excerpt("c/rd/", "r.txt");
        Panel reader = Phone.top();
        String copied = box.getString();
        // The copied lines may or may not keep a CR before the break, so both forms are accepted.
        assertTrue(copied, copied.matches("first line\r?\nsecond"));
        for (int i = 0; i < 2; i++) {
            Phone.command(box, "Estreat");
            assertEquals("Success!", alert().getString());
            dismiss();
        }
        String s = new String(read("c/sys/excerpt.txt"), "UTF-8");
        assertTrue(s, s.matches("\ufeff(\\S.*\r\n\r\n" + Pattern.quote(copied) + "\r\n\r\n){2}"));

        Phone.command(box, "OK");
        Phone.waitFor(() -> Phone.current() == MainCanvas.getInstance());
        // OK hands control back to the canvas, with the same reader panel still on top.
        assertSame(reader, Phone.top());
    }

    @Test
    public void anExcerptThatCannotBeWrittenIsReportedAsAFailure() throws Exception {
        // c/nowhere/ is never created, so writing the excerpt fails and the alert has type ERROR.
        SettingsStore.systemPath = "c/nowhere/";
        Phone.write("c/rd2/r.txt", bytes("line", "GBK"));
        Phone.command(excerpt("c/rd2/", "r.txt"), "Estreat");
        assertSame(AlertType.ERROR, alert().getType());
        dismiss();
    }
}
