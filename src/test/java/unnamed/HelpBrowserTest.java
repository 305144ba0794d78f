package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpBrowserTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    @Test
    public void probe() throws Exception {
        Phone.keys(-5);
        Phone.waitFor(() -> Phone.top() instanceof HelpBrowser && state() == 9);
        HelpBrowser b = (HelpBrowser) Phone.top();
        System.out.println("PROBE title=" + b.title + " right=" + b.rightCommand.getLabel());
        for (Object o : items()) {
            System.out.println("PROBE " + describe(o));
        }
    }

    static String describe(Object o) {
        if (o instanceof TextItem) {
            TextItem t = (TextItem) o;
            return "Text[" + t.text + "|" + t.label + "|" + Integer.toHexString(colorOf(t)) + "]";
        }
        return o.getClass().getSimpleName();
    }

    static int colorOf(TextItem t) {
        try {
            Field f = TextItem.class.getDeclaredField("normalColor");
            f.setAccessible(true);
            return f.getInt(t);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte state() {
        try {
            Field f = HelpBrowser.class.getDeclaredField("state");
            f.setAccessible(true);
            return f.getByte(HelpBrowser.getInstance());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Every item of the page on screen, form after form. */
    static Vector items() {
        Vector all = new Vector();
        Vector forms = HelpBrowser.getInstance().children;
        for (int i = 0; i < forms.size(); i++) {
            Vector c = ((Form2) forms.elementAt(i)).children;
            for (int j = 0; j < c.size(); j++) {
                all.addElement(c.elementAt(j));
            }
        }
        return all;
    }
}
