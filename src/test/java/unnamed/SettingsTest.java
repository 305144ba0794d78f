/*
 * Tests the settings screens, profiles, colours, key maps and rotation on the same headless phone
 * as MainScreenTest, and borrows its start, home and helper methods. start simulates a restart by
 * building a new Anyview and passing the panel on top before it to MainScreenTest.started. That
 * lets tests check that saved values come back and unsaved ones do not. Input goes through fire
 * and type, which focus a hotspot and press the configured fire key, filling lcdui text boxes as a
 * user would. After each test, upright clears the password and the rotation and saves the
 * settings, so later tests and starts do not meet them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MainScreenTest.choose;
import static unnamed.MainScreenTest.field;
import static unnamed.MainScreenTest.idle;
import static unnamed.MainScreenTest.index;
import static unnamed.MainScreenTest.menu;
import static unnamed.MainScreenTest.shows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veltenia.anyview.Anyview;

/** The settings screens, profiles, colours and key maps, as a user reaches them from the main screen. */
public class SettingsTest {

    @BeforeClass
    public static void phone() {
        MainScreenTest.start();
    }

    @Before
    public void home() {
        // A fresh MainScreenTest instance runs its own per-test reset.
        new MainScreenTest().home();
    }

    /** A new start as after the program was killed: only what was saved is read again. */
    static void start() {
        // MainCanvas's static instance is null before any start, and then there is no panel to
        // call Phone.top() on.
        Panel old = field(MainCanvas.class, "instance") == null ? null : Phone.top();
        new Anyview();
        MainScreenTest.started(old);
    }

    /** Fires this item of the top panel. */
    static void fire(Object item) {
        idle();
        // Hotspots are compared by identity, and the item is fired with whatever key is mapped to
        // fire. The method throws if the item is not on the top panel.
        for (int i = 0; i < Phone.top().hotspots.size(); i++) {
            if (Phone.top().hotspots.elementAt(i) == item) {
                Phone.top().setFocusIndex(i);
                Phone.keys(SettingsStore.keyFire);
                idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + item);
    }

    /** Types into a text field as a user does: its text box, then OK. */
    static void type(TextField2 field, String text) {
        fire(field);
        // Firing a text field opens a native TextBox; after OK the canvas must be current again
        // before the caller goes on.
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString(text);
        Phone.command(Phone.current(), "OK");
        Phone.waitFor(() -> Phone.current() == MainCanvas.getInstance());
    }

    /**
     * These labels line up index by index with options(). The first is shown with "Enable" in
     * front of it.
     */
    static final String[] OPTIONS = {"List Recycle", "Hidden Unknow Format File", "Auto Open Last Reader",
        "Show Hidden File", "Enable GC", "use STAR POUND key", "Service Repaints", "Background Play", "Animate",
        "Show Memory"};

    static boolean[] options() {
        return new boolean[] {SettingsStore.wrapLists, SettingsStore.hideUnknown, SettingsStore.autoOpenLast,
            SettingsStore.showHiddenFiles, SettingsStore.autoGc, SettingsStore.useStarPound, SettingsStore.serviceRepaints,
            SettingsStore.backgroundPlay, SettingsStore.animateScreens, SettingsStore.showMemory};
    }

    @Test
    public void systemSettingsAreSavedObeyedAndReadAgainAtTheNextStart() throws Exception {
        menu("Setup", "System");
        SetupForm form = (SetupForm) Phone.top();
        boolean[] before = options();
        for (String o : OPTIONS) {
            // == compares references, so only the first array element itself gets the "Enable"
            // prefix.
            choose(OPTIONS[0] == o ? "Enable" + o : o);
        }
        type(form.timeZoneField, "GMT+05:00");
        type(form.sensitivityField, "1");
        // An empty move step makes saving fail: an alert shows "1100:", and the options toggled
        // above are not applied.
        type(form.moveStepField, "");
        Phone.keys(SettingsStore.keySoftLeft);
        assertTrue(Phone.top() instanceof AlertPanel);
        assertTrue(shows("1100:"));
        assertEquals(before[0], SettingsStore.wrapLists);
        // The right soft key leaves the alert; with a valid step of 7 the form then saves and
        // returns to the main screen.
        Phone.keys(SettingsStore.keySoftRight);
        type(form.moveStepField, "7");
        Phone.keys(SettingsStore.keySoftLeft);
        assertTrue(Phone.top() instanceof MainScreen);
        start();
        boolean[] after = options();
        for (int i = 0; i < after.length; i++) {
            // Every option was toggled once, so after the restart each must be the opposite of its
            // value before.
            assertEquals(OPTIONS[i], !before[i], after[i]);
        }
        assertEquals("GMT+05:00", SettingsStore.timeZone);
        assertEquals(3, SettingsStore.sensitivity);
        assertEquals(7, SettingsStore.imageMoveStep);
        // obeyed: list recycle by the lists, animate by the screen changes
        menu("History");
        // The History list's focus wrapping follows the saved "List Recycle" option.
        assertEquals(SettingsStore.wrapLists, Phone.top().wrapFocus);
        home();
        menu();
        Phone.top().setFocusIndex(index("About"));
        Phone.keys(SettingsStore.keyFire);
        // With animation on, opening About leaves a transition image on the canvas.
        assertEquals(SettingsStore.animateScreens, field(MainCanvas.getInstance(), "transitionImage") != null);
        // Close keeps nothing
        home();
        menu("Setup", "System");
        // Toggling Show Memory and leaving by the right soft key must keep the value read after
        // the restart, index 9.
        choose("Show Memory");
        Phone.keys(SettingsStore.keySoftRight);
        idle();
        assertEquals(after[9], SettingsStore.showMemory);
    }

    @Test
    public void aNetworkModeIsRefusedUntilTheStatisticsFormIsFilledIn() {
        menu("Setup", "System");
        // Choosing CMWAP and saving opens the statistics form instead, leaving networkMode at 0.
        choose("CMWAP");
        Phone.keys(SettingsStore.keySoftLeft);
        assertTrue(Phone.top() instanceof FeedbackPlanForm);
        assertEquals(0, SettingsStore.networkMode);
        type((TextField2) Phone.top().hotspots.elementAt(0), "12345");
        Phone.keys(SettingsStore.keySoftLeft);
        idle();
        assertTrue(Phone.top() instanceof SetupForm);
        Phone.keys(SettingsStore.keySoftLeft);
        // Once an id is typed and the form accepted, saving the system form stores mode 1 and the
        // id.
        assertEquals(1, SettingsStore.networkMode);
        assertEquals("12345", SettingsStore.anyviewId);
    }

    @Test
    public void systemPathPickerStartsAtTheLastFolderAndTheFormShowsTheNewOne() throws Exception {
        Phone.write("c/books/a.txt", new byte[1]);
        // The picker starts at lastPath, so it lists c/ and its books/ folder.
        SettingsStore.lastPath = "c/";
        menu("Setup", "System");
        choose("System Path");
        Phone.waitFor(() -> index("books/") >= 0);
        Phone.top().setFocusIndex(index("books/"));
        Phone.keys(SettingsStore.keySoftLeft);
        assertEquals("c/books/", SettingsStore.systemPath);
        // Two presses of the right soft key leave the picker and return to the system form; its
        // path text must show the new folder.
        Phone.keys(SettingsStore.keySoftRight, SettingsStore.keySoftRight);
        idle();
        assertEquals("c/books/", ((SetupForm) Phone.top()).systemPathText.text);
        SettingsStore.systemPath = "";
    }

    @Test
    public void thePasswordSetHereIsAskedAtTheNextStart() {
        menu("Setup", "System");
        // A password of more than sixteen characters, to check it is asked for and accepted whole.
        type(((SetupForm) Phone.top()).passwordField, "longer than sixteen");
        Phone.keys(SettingsStore.keySoftLeft);
        // Clearing the in-memory password before the new start means the form can only come from
        // the saved one.
        SettingsStore.password = "";
        new Anyview();
        Phone.waitFor(() -> Phone.current() instanceof PasswordForm);
        Form form = (Form) Phone.current();
        ((TextField) form.get(0)).setString("longer than sixteen");
        // The panel on top before OK is handed to started, as in start.
        Panel old = Phone.top();
        Phone.command(form, "OK");
        MainScreenTest.started(old);
    }

    @Test
    public void coloursAreTypedOrPickedByKeysAndTaps() {
        menu("Setup", "Color");
        // The first field is typed; the assertions below show it sets the foreground to 0x123456.
        type((TextField2) Phone.top().hotspots.elementAt(0), "123456");
        choose("Background Color");
        // Right, down and fire in the selector give the background 0xCCCC00.
        Phone.keys(SettingsStore.keyRight, SettingsStore.keyDown, SettingsStore.keyFire);
        idle();
        choose("Underline Color");
        ColorSelector selector = (ColorSelector) Phone.top();
        // One pixel inside the selector's origin corner, so the tap lands on its first cell.
        int x = (Integer) field(selector, "originX") + 1;
        int y = (Integer) field(selector, "originY") + 1;
        Phone.serially(() -> {
            MainCanvas.getInstance().pointerPressed(x, y);
            MainCanvas.getInstance().pointerReleased(x, y);
        });
        Phone.keys(SettingsStore.keySoftLeft);
        idle();
        assertEquals("CCCC00", ((TextField2) Phone.top().hotspots.elementAt(4)).text.toUpperCase());
        Phone.keys(SettingsStore.keySoftLeft);
        assertEquals(0x123456, SettingsStore.foregroundColor);
        assertEquals(0xCCCC00, SettingsStore.backgroundColor);
        assertEquals(0x000000, SettingsStore.highlightColor);
    }

    @Test
    public void profilesAreMadeEditedLoadedAndDeleted() throws Exception {
        // Changed in memory only; making a new profile must not lose it.
        SettingsStore.indicatorColor = 0x112233; // an unsaved edit of the current profile
        String theme = SettingsStore.backgroundPath;
        SettingsStore.systemPath = "c/";
        // A theme file named Mine.png under systemPath c/, copied from the bundled Cyan.png.
        Phone.write("c/theme/Mine.png", Files.readAllBytes(Paths.get(Phone.class.getResource("/theme/Cyan.png").toURI())));
        menu("Setup", "Preference");
        menu("New");
        assertEquals(0x112233, SettingsStore.indicatorColor);
        // Index 1 is the new profile; editing it must not change the profile in use.
        Phone.top().setFocusIndex(1);
        menu("Edit");
        ProfileEditor editor = (ProfileEditor) Phone.top();
        type(editor.nameField, "Night");
        type(editor.lineSpaceField, "8");
        type(editor.pixelScrollField, "3");
        fire(editor.themeGroup.children.elementAt(11));
        fire(editor.reserveLineGroup.children.elementAt(0));
        fire(editor.styleGroup.children.elementAt(1));
        Phone.keys(SettingsStore.keySoftLeft);
        idle();
        // After saving the edit, the current profile still has padding 4 and the old theme.
        assertEquals(4, SettingsStore.padding);
        assertEquals(theme, SettingsStore.backgroundPath);
        // Choosing Night loads it, bringing the line space, scroll delay, reserve line, complex
        // style and Mine.png theme set in the editor.
        choose("Night");
        assertEquals(1, SettingsStore.currentProfile);
        assertEquals(8, SettingsStore.padding);
        assertEquals(3, SettingsStore.pixelScrollDelay);
        assertTrue(SettingsStore.reserveLine);
        assertTrue(SettingsStore.complexStyle);
        assertEquals("Mine.png", SettingsStore.backgroundPath);
        Phone.top().setFocusIndex(0);
        menu("Edit");
        // The first profile still has its line space of 4.
        assertEquals("4", ((ProfileEditor) Phone.top()).lineSpaceField.text);
        Phone.keys(SettingsStore.keySoftRight);
        idle();
        // Two Delete entries, after which only Night is left and its padding stays.
        menu("Delete");
        menu("Delete");
        assertEquals(1, SettingsStore.loadProfileNames().length);
        assertEquals("Night", SettingsStore.loadProfileNames()[0]);
        assertEquals(8, SettingsStore.padding);
        SettingsStore.systemPath = "";
    }

    @Test
    public void aProfileWhoseThemeIsNoLongerListedIsSavedWithTheFirstTheme() {
        // A theme that is not among the listed ones; saving the profile replaces it with the first
        // listed theme.
        SettingsStore.backgroundPath = "Gone.png";
        menu("Setup", "Preference");
        menu("Edit");
        Phone.keys(SettingsStore.keySoftLeft);
        idle();
        assertTrue(Phone.top() instanceof ProfileForm);
        assertEquals(Theme.themeNames[0], SettingsStore.backgroundPath);
    }

    @Test
    public void keyMapsAreLoadedTypedAndOverriddenByTheUsersFile() throws Exception {
        // Family 8 with "Exit" returns to the main screen.
        keyMap(8, "Exit");
        assertTrue(Phone.top() instanceof MainScreen);
        // Family 3 is chosen by its select command. keyFire is cleared so the -20 seen after the
        // restart must come from the saved map.
        keyMap(3, null);
        SettingsStore.keyFire = 0;
        start();
        assertEquals(-20, SettingsStore.keyFire);
        SettingsStore.backgroundPath = "";
        Phone.top().setFocusIndex(index("Change Theme"));
        // -20 now acts as fire: on "Change Theme" it sets a theme.
        Phone.keys(-20);
        assertFalse("".equals(SettingsStore.backgroundPath));
        // Family 9 opens a form of key codes; setting field 5 to -5 and saving ends the MIDlet,
        // which raises MainScreenTest.destroyed.
        keyMap(9, "Load");
        Phone.waitFor(() -> Phone.current() instanceof KeyCodeForm);
        ((TextField) ((Form) Phone.current()).get(5)).setString("-5");
        int exits = MainScreenTest.destroyed;
        Phone.command(Phone.current(), "Save");
        Phone.waitFor(() -> MainScreenTest.destroyed > exits);
        SettingsStore.keyFire = 0;
        start();
        assertEquals(-5, SettingsStore.keyFire);
        assertEquals(-21, SettingsStore.keySoftLeft);
        assertEquals("other.rc", SettingsStore.keymapPath);
        SettingsStore.systemPath = "c/";
        String nokia = new String(Files.readAllBytes(Paths.get(Phone.class.getResource("/keymap/NOKIA.rc").toURI())), "UTF-8");
        // A keymap.rc in systemPath overrides the saved map at the next start: VKEY_USER1 becomes
        // -77, and the left soft key reads -6 from the NOKIA map.
        Phone.write("c/keymap.rc", nokia.replace("VKEY_USER1=-10011", "VKEY_USER1=-77").getBytes());
        menu("Exit");
        start();
        assertEquals(-77, SettingsStore.keyCustomA);
        assertEquals(-6, SettingsStore.keySoftLeft);
        new File(Phone.fs, "c/keymap.rc").delete();
        SettingsStore.systemPath = "";
        // Family 6 puts back a map for later tests.
        keyMap(6, "Load");
    }

    /** Setup > Key Map, the family at this index, then the command (null: the fire key). */
    static void keyMap(int index, String command) {
        Panel old = Phone.top();
        menu("Setup", "Key Map");
        Phone.waitFor(() -> Phone.current() instanceof KeyMapScreen2);
        KeyMapScreen2 list = (KeyMapScreen2) Phone.current();
        list.setSelectedIndex(index, true);
        if (command == null) {
            Phone.serially(() -> list.commandAction(List.SELECT_COMMAND, list));
        } else {
            Phone.command(list, command);
        }
        // Exit only goes back to the canvas. Families below 9 restart the screens, while 9 opens a
        // form and waits there.
        if ("Exit".equals(command)) {
            Phone.waitFor(() -> Phone.current() == MainCanvas.getInstance());
        } else if (index < 9) {
            MainScreenTest.started(old);
        }
    }

    @Test
    public void rotationTurnsTheDrawingKeysAndTaps() {
        MainCanvas canvas = MainCanvas.getInstance();
        menu("Setup", "System");
        SetupForm form = (SetupForm) Phone.top();
        fire(form.rotationField);
        choose("90");
        Phone.keys(SettingsStore.keySoftLeft);
        assertEquals(1, SettingsStore.screenRotation);
        // The logical panel is w by h and the turned screen is h by w.
        int w = canvas.getScreenWidth(), h = canvas.getScreenHeight();
        Image logical = Image.createImage(w, h), screen = Image.createImage(h, w);
        Phone.top().paint(logical.getGraphics());
        canvas.paint(screen.getGraphics());
        int[] a = new int[1], b = new int[1];
        // A logical pixel at (w - xy, xy) must be found on screen at (h - 1 - xy, w - xy); for xy
        // = 3 that is (w - 3, 3) against (h - 4, w - 3).
        for (int xy = 3; xy < h; xy += 40) {
            logical.getRGB(a, 0, 1, w - xy, xy, 1, 1);
            screen.getRGB(b, 0, 1, h - 1 - xy, w - xy, 1, 1);
            assertEquals(a[0], b[0]);
        }
        Phone.top().setFocusIndex(0);
        // Turned 90 degrees, the left key moves focus forward from 0 to 1.
        Phone.keys(SettingsStore.keyLeft);
        assertEquals(1, Phone.top().focusIndex);
        Component first = (Component) Phone.top().hotspots.elementAt(0);
        // By the same mapping, the screen point (h - absY - 2, absX + 2) lands on logical (absX +
        // 2, absY + 1), inside the first hotspot.
        Phone.serially(() -> canvas.pointerPressed(h - first.absY - 2, first.absX + 2));
        assertEquals(0, Phone.top().focusIndex);
    }

    @After
    public void upright() {
        // The saved password and rotation would otherwise reach later tests and starts.
        SettingsStore.password = "";
        SettingsStore.screenRotation = 0;
        SettingsStore.saveSettings();
    }
}
