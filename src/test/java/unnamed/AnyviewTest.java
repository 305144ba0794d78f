/*
 * Drives the midlet through its start-up paths: the first start with its key map list, settings
 * and profiles that must come back after a restart, and a start password that refuses wrong
 * entries. The phone is started once for the class and every test works on the static state of
 * SettingsStore, so each test builds on what the one before left and saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.veltenia.anyview.Anyview;

/**
 * Name order keeps a_, b_, c_ in sequence: b_ checks the soft-left key code that a_'s key map set,
 * and c_ starts from the settings b_ saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnyviewTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
    }

    @Test
    public void a_firstStartGoesThroughTheKeyMapListToTheMainScreen() {
        assertTrue(Phone.current() instanceof KeyMapScreen2);
        Phone.toMainScreen();
        assertEquals("/keymap/NOKIA.rc", SettingsStore.keymapPath);
        // The key map picked on the way to the main screen gives the soft-left key the code -6; b_
        // expects this value back after a restart.
        assertEquals(-6, SettingsStore.keySoftLeft);
        assertTrue(MainCanvas.getInstance().getScreenWidth() > 0);
    }

    @Test
    public void b_settingsAndProfilesLoadBackAfterARestart() {
        SettingsStore.systemPath = "c/Anyview/";
        SettingsStore.saveNewProfile("Night");
        SettingsStore.switchProfile(1);
        SettingsStore.backgroundColor = 0x102030;
        SettingsStore.saveSettings();
        // The values in memory are overwritten after saving, so the checks after the restart pass
        // only if the new instance reads them back from storage.
        SettingsStore.systemPath = "";
        SettingsStore.keySoftLeft = 0;
        SettingsStore.switchProfile(0);

        // Constructing the midlet again stands for a restart of the application.
        new Anyview();
        assertEquals("c/Anyview/", SettingsStore.systemPath);
        assertEquals(-6, SettingsStore.keySoftLeft);
        assertArrayEquals(new String[] {"Default", "Night"}, SettingsStore.loadProfileNames());
        assertEquals(1, SettingsStore.currentProfile);
        assertEquals(0x102030, SettingsStore.backgroundColor);
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas);
    }

    @Test
    public void c_aPasswordIsAskedAtTheNextStartAndThreeWrongOnesAreRefused() {
        SettingsStore.password = "1234";
        SettingsStore.saveSettings();
        new Anyview();
        Phone.waitFor(() -> Phone.current() instanceof PasswordForm);
        Form form = (Form) Phone.current();
        // Each of three wrong entries must leave the same password form on screen.
        for (int i = 0; i < 3; i++) {
            ((TextField) form.get(0)).setString("0000");
            Phone.command(form, "OK");
            assertTrue(Phone.current() instanceof PasswordForm);
        }
        // After three refusals OK must be gone: an AssertionError from Phone.command counts as
        // refused, and reaching the throw means OK still worked.
        try {
            Phone.command(form, "OK");
            throw new IllegalStateException("OK is still offered");
        } catch (AssertionError refused) {
        }

        // The refused form is kept so the wait can tell the next start's fresh password form apart
        // from it.
        Form refused = form;
        new Anyview();
        Phone.waitFor(() -> Phone.current() instanceof PasswordForm && Phone.current() != refused);
        form = (Form) Phone.current();
        ((TextField) form.get(0)).setString("1234");
        Phone.command(form, "OK");
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas);
    }
}
