package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageViewerTest {

    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    static byte[] encode(BufferedImage image, String type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, type, out);
        return out.toByteArray();
    }

    static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        return image;
    }

    static ImageViewer open(String path) {
        HistoryScreen.openEntry(new FileRecord(path, 0L, (byte) 0));
        Phone.waitFor(() -> Phone.top() instanceof ImageViewer);
        return (ImageViewer) Phone.top();
    }

    static void menu(Panel panel, String label) {
        panel.onItemCommandWithArgs((PopupMenu) panel.leftMenu, new Command(Localizer.translate(label), Command.OK, 1), null);
    }

    @Test
    public void aPngOpensCentred() throws Exception {
        Phone.write("c/pics/a.png", encode(plain(40, 20, 0xff0000), "png"));
        ImageViewer v = open("c/pics/a.png");
        System.out.println("XX " + v.image + " " + v.imageX + " " + v.imageY + " " + v.width + " " + v.viewportHeight + " " + v.caption + " " + v.showHeader);
    }
}
