/*
 * Drives a text from the reader's excerpt box through Send SMS. sendSms fills the box and waits
 * for SmsForm on the canvas, and pages counts the form's "---- " headers. The test then cancels
 * once, sends once to a typed number, and compares the file under the user's home folder that the
 * emulator appends sent messages to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sending text as SMS: TextEditor2's Send SMS, SmsForm's pages and SmsSender, through the stand-in SMS network. */
public class SmsTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    /** The page headers SmsForm shows. */
    static int pages() {
        // The form's first child is a Form2 whose children are the shown items; any other layout
        // fails the cast.
        Vector items = ((Form2) Phone.top().children.elementAt(0)).children;
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            String t = MainScreenTest.text(items.elementAt(i));
            n += t != null && t.startsWith("---- ") ? 1 : 0;
        }
        return n;
    }

    static void sendSms(TextEditor2 box, String text) {
        box.setString(text);
        Phone.command(box, "Send SMS");
        // Both checks are needed: SmsForm must be the top panel and the canvas must be displayed
        // before pages() can read the form.
        Phone.waitFor(() -> Phone.top() instanceof SmsForm && Phone.current() == MainCanvas.getInstance());
    }

    @Test
    public void anExcerptGoesOutAsNumberedPagesOneMessageEach() throws Exception {
        Phone.write("c/sms/b.txt", "hello".getBytes());
        TextEditor2 box = TextEditorTest.excerpt("c/sms/", "b.txt");
        char[] full = new char[153];
        Arrays.fill(full, 'a');

        // an exactly full page is one message; Cancel goes back to the text box
        sendSms(box, new String(full));
        assertEquals(1, pages());
        Phone.keys(SettingsStore.keySoftRight);
        Phone.waitFor(() -> Phone.current() == box);

        // 153 chars fill one page, as the first send shows; the two extra chars spill into a
        // second page that holds only "中b".
        sendSms(box, new String(full) + "中b");
        assertEquals(2, pages());
        Phone.keys(SettingsStore.keyFire);
        Phone.waitFor(() -> Phone.current() instanceof SettingTextBox);
        ((TextBox) Phone.current()).setString("+123");
        Phone.command(Phone.current(), "OK");
        Phone.waitFor(() -> Phone.current() == MainCanvas.getInstance());
        Phone.keys(SettingsStore.keySoftLeft);
        Phone.waitFor(() -> Phone.current() == box);

        File sent = new File(System.getProperty("user.home"), ".microemulator/sms.txt");
        String expected = "To: +123\n" + new String(full) + "\n\nTo: +123\n中b\n\n";
        // The file is written asynchronously, so the wait compares its byte length with the UTF-8
        // length of the expected text, where 中 takes three bytes.
        Phone.waitFor(() -> sent.length() == expected.getBytes(StandardCharsets.UTF_8).length);
        assertEquals(expected, new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));
    }
}
