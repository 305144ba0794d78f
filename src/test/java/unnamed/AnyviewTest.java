package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnyviewTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
    }

    @Test
    public void firstStartGoesThroughTheKeyMapListToTheMainScreen() {
        assertTrue(Phone.current() instanceof KeyMapScreen2);
        Phone.toMainScreen();
        assertEquals("/keymap/NOKIA.rc", SettingsStore.keymapPath);
        assertEquals(-6, SettingsStore.keySoftLeft);
        assertTrue(Phone.current() instanceof MainCanvas);
    }
}
