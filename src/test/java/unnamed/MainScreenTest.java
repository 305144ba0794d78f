package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MainScreenTest {

    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, m, args) -> {
                if (m.getName().equals("platformRequest")) {
                    requests.addElement(args[0]);
                    return false;
                }
                return m.invoke(real, args);
            }));
    }

    /** Waits until no transition plays (keys are ignored meanwhile). */
    static void idle() {
        Phone.waitFor(() -> {
            try {
                Field f = MainCanvas.class.getDeclaredField("transitionImage");
                f.setAccessible(true);
                return f.get(MainCanvas.getInstance()) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Focuses the item of the top panel with this (translated) label and presses fire. */
    static void choose(String label) {
        idle();
        String l = Localizer.translate(label);
        Panel p = Phone.top();
        for (int i = 0; i < p.hotspots.size(); i++) {
            CommandListener2 item = (CommandListener2) p.hotspots.elementAt(i);
            String text = item instanceof TextItem ? ((TextItem) item).text
                : item instanceof CheckBoxItem ? ((CheckBoxItem) item).label
                : item instanceof ScrollingTextItem ? ((ScrollingTextItem) item).text : null;
            if (l.equals(text) || (l + " >").equals(text) || item.command != null && l.equals(item.command.getLabel())) {
                p.setFocusIndex(i);
                Phone.keys(SettingsStore.keyFire);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + p);
    }

    /** Opens the left soft key's menu and chooses the entries. */
    static void menu(String... labels) {
        idle();
        Phone.keys(SettingsStore.keySoftLeft);
        Phone.waitFor(() -> Phone.top() instanceof PopupMenu);
        for (String l : labels) {
            choose(l);
        }
    }

    @Test
    public void explore() throws Exception {
        menu("Language", "Chinese");
        System.out.println("LANG " + SettingsStore.defaultKeymap + " " + Phone.top().leftCommand.getLabel()+ " " + Localizer.translate("Menu"));
        menu("Setup", "System");
        System.out.println("TOP " + Phone.top());
        Phone.keys(SettingsStore.keySoftRight);
        idle();
        menu("Setup", "Key Map");
        Phone.waitFor(() -> Phone.current() instanceof KeyMapScreen2);
        Phone.command(Phone.current(), "Exit");
        Thread.sleep(500);
        System.out.println("CUR " + Phone.current()+ " " + MainCanvas.getInstance());
        new com.veltenia.anyview.Anyview();
        Thread.sleep(1500);
        System.out.println("CUR " + Phone.current()+ " " + Phone.top() + " " + SettingsStore.defaultKeymap);
    }
}
