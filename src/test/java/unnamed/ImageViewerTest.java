/*
 * Drives the image viewer end to end through the running MIDlet. Helpers build pictures in memory
 * with ImageIO and encode them as PNG, JPEG, GIF or a stored zip entry. They write them to the
 * phone's file system and open them either from the file manager or straight from a history
 * record. Each test then reads the viewer's fields (image, scaledImage, imageX, imageY, caption)
 * and sample pixels to check placement, size limits, animation, folder stepping, moving, editing
 * and key 0. UI actions go through Phone.serially and are followed by Phone.waitFor on the state
 * they should produce.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageViewerTest {

    /**
     * Starts the MIDlet once for the class and brings it to its main screen before any test opens
     * a file.
     */
    @BeforeClass
    public static void start() {
        Phone.startMidlet();
        Phone.toMainScreen();
    }

    /** A w x h picture of the colour, with noise of the given size in each channel. */
    static BufferedImage picture(int w, int h, int rgb, int noise) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seeding with the width makes the noise repeat for a given size, so the encoded file
        // sizes the tests depend on stay the same between runs.
        Random r = new Random(w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // One random draw goes into all three channels through the 0x010101 multiplier;
                // for example 0xff0000 with a draw of 5 becomes 0xfa0505. Noise 64 changes only
                // the low six bits of each channel, while noise 256 can flip all eight.
                image.setRGB(x, y, noise == 0 ? rgb : rgb ^ r.nextInt(noise) * 0x010101);
            }
        }
        return image;
    }

    static byte[] encode(String type, boolean progressive, BufferedImage... frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Takes the first writer registered for the format name.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(type).next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (type.equals("jpeg")) {
            // JPEGs get explicit quality 1, the highest, so colours stay close to the source;
            // progressive mode is switched on or off as asked.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(1f);
            param.setProgressiveMode(progressive ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        }
        // A write sequence lets a GIF carry several frames; GIF frames get the writer's defaults,
        // since the param is only set up for JPEG.
        writer.prepareWriteSequence(null);
        for (BufferedImage frame : frames) {
            writer.writeToSequence(new IIOImage(frame, null, null), type.equals("gif") ? null : param);
        }
        writer.endWriteSequence();
        // Closing the image stream flushes what it buffered into out; taking the bytes before this
        // could return a truncated file.
        ios.close();
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(w, h, rgb, 0), "png", out);
        return out.toByteArray();
    }

    /** Opens the file from the file manager, as a user picks it there. */
    static Panel openFromFileManager(String dir, String name) {
        FileManager files = FileManager.create(null, null);
        Panel.display.pushScreen(files);
        Phone.serially(() -> files.open(dir, (byte) 1));
        Phone.waitFor(() -> {
            // Polls until the listing holds an entry whose text is exactly the name, and focuses
            // it so openEntry acts on that entry.
            for (int i = 0; i < files.hotspots.size(); i++) {
                if (((ScrollingTextItem) files.hotspots.elementAt(i)).text.equals(name)) {
                    files.focusIndex = i;
                    return true;
                }
            }
            return false;
        });
        Phone.serially(() -> files.openEntry((byte) 0));
        // Returns whatever screen replaced the file manager; callers cast it to the viewer they
        // expect.
        Phone.waitFor(() -> !(Phone.top() instanceof FileManager));
        return Phone.top();
    }

    /** A zip holding the data stored under the name (sizes in the local header, as phones read them). */
    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        // A STORED entry needs its size and CRC before putNextEntry or ZipOutputStream throws; it
        // then writes them in the local header instead of a trailing data descriptor.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
        out.close();
        return zip.toByteArray();
    }

    /**
     * Opens the path as a history entry; a "#" after a zip path names the entry inside it, as the
     * zip test uses.
     */
    static ImageViewer open(String path) {
        Phone.serially(() -> HistoryScreen.openEntry(new FileRecord(path, 0L, (byte) 0)));
        // Matching the file name as well as the type keeps the wait from accepting a viewer left
        // open by an earlier test.
        Phone.waitFor(() -> Phone.top() instanceof ImageViewer && ((ImageViewer) Phone.top()).bookFileName.equals(path));
        return (ImageViewer) Phone.top();
    }

    static void menu(Panel panel, String label) {
        // Calls the panel's menu handler directly with a command carrying the translated label, so
        // no popup has to be opened or navigated.
        Phone.serially(() -> panel.onItemCommandWithArgs((PopupMenu) panel.leftMenu, new Command(Localizer.translate(label), Command.OK, 1), null));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads the single ARGB pixel at (x, y) through MIDP getRGB with a scan length of 1.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    static void assertCentred(ImageViewer v, Image image) {
        // Centred means x = (width - imageWidth) / 2, e.g. (240 - 40) / 2 = 100, and y is centred
        // in the viewport below the title bar; integer division drops an odd pixel and gives a
        // negative offset when the image is larger.
        assertEquals((v.width - image.getWidth()) / 2, v.imageX);
        assertEquals(v.getTitleHeight() + (v.viewportHeight - image.getHeight()) / 2, v.imageY);
    }

    @Test
    public void picturesOpenCentredFromTheFileManagerAndFromAZip() throws Exception {
        Phone.write("c/pics/a.png", png(40, 20, 0xff0000));
        ImageViewer v = (ImageViewer) openFromFileManager("c/pics/", "a.png");
        assertEquals(40, v.image.getWidth());
        assertCentred(v, v.image);

        // The JPEG goes into the zip as a stored entry and is opened through the "#entry" path.
        Phone.write("c/zip/z.zip", zip("in.jpg", encode("jpeg", false, picture(50, 10, 0x0000ff, 0))));
        v = open("c/zip/z.zip#in.jpg");
        assertEquals(50, v.image.getWidth());
        assertCentred(v, v.image);
        // JPEG is lossy, so the blue channel is compared with a threshold instead of exactly 0xff.
        assertTrue((pixel(v.image, 25, 5) & 0xff) > 0xf0);
    }

    @Test
    public void aJpegOverTheDirectLoadLimitIsDecodedToFitTheScreen() throws Exception {
        // Noise on the left half keeps the JPEG above 200 KB even at top quality, which the next
        // assertion checks, while the flat blue right half gives a clear colour near the other
        // edge.
        BufferedImage image = picture(1000, 500, 0xff0000, 64);
        for (int y = 0; y < 500; y++) for (int x = 500; x < 1000; x++) image.setRGB(x, y, 0x0000ff);
        byte[] jpeg = encode("jpeg", false, image);
        assertTrue(jpeg.length > 200 * 1024);
        Phone.write("c/big/a.jpg", jpeg);
        ImageViewer v = open("c/big/a.jpg");
        // The image is waited for because it can still be null after the viewer is on top.
        Phone.waitFor(() -> v.image != null);
        assertEquals(v.width, v.image.getWidth());
        // The 1000 x 500 source keeps its 2:1 ratio, so at the screen width the height is width /
        // 2.
        assertEquals(v.width / 2, v.image.getHeight());
        assertCentred(v, v.image);
        // Noise of up to 63 leaves red at 0xc0 or more before JPEG smoothing, hence the 0xa0 bound
        // on the left sample; the right sample lies in the blue half.
        assertTrue((pixel(v.image, 10, 10) >> 16 & 0xff) > 0xa0);
        assertTrue((pixel(v.image, v.width - 10, 10) & 0xff) > 0xf0);
    }

    @Test
    public void picturesThatCannotBeShownShowTheirMessage() throws Exception {
        // One byte over 200 KB of zeros; the caption is "file too large", the size limit's
        // message.
        Phone.write("c/bad/big.png", new byte[200 * 1024 + 1]);
        assertEquals("file too large", open("c/bad/big.png").caption);

        Phone.write("c/bad/p.jpg", encode("jpeg", true, picture(600, 600, 0xff0000, 256)));
        ImageViewer v = open("c/bad/p.jpg");
        // The caption must contain "progressive" after its first character; showContent false
        // means no picture is drawn.
        Phone.waitFor(() -> v.caption.indexOf("progressive") > 0);
        assertFalse(v.showContent);
    }

    @Test
    public void aTwoFrameGifPlays() throws Exception {
        Phone.write("c/gif/a.gif", encode("gif", false, picture(20, 10, 0xff0000, 0), picture(20, 10, 0x0000ff, 0)));
        ImageViewer v = open("c/gif/a.gif");
        // Each wait needs the first pixel to change colour, so red, blue and red again show both
        // frames playing and the animation wrapping back to the first.
        Phone.waitFor(() -> v.image != null && (pixel(v.image, 0, 0) & 0xffffff) == 0xff0000);
        Phone.waitFor(() -> (pixel(v.image, 0, 0) & 0xffffff) == 0x0000ff);
        Phone.waitFor(() -> (pixel(v.image, 0, 0) & 0xffffff) == 0xff0000);
        assertCentred(v, v.image);
    }

    /**
     * The timeout also bounds the last part, where the search must end on its own.
     */
    @Test(timeout = 20000)
    public void theArrowsStepThroughTheFolderImages() throws Exception {
        Phone.write("c/walk/a.png", png(10, 10, 0xff0000));
        Phone.write("c/walk/b.gif", encode("gif", false, picture(12, 10, 0x00ff00, 0)));
        Phone.write("c/walk/c.txt", "text".getBytes());
        ImageViewer v = open("c/walk/a.png");
        int[] widths = new int[3];
        for (int i = 0; i < 3; i++) {
            // Keys -4, -4, then -3; the text file is skipped, so from a.png the widths run 12
            // (b.gif), 10 (a.png again after wrapping), 12 (stepping back wraps to b.gif).
            Phone.keys(i < 2 ? -4 : -3);
            widths[i] = v.image.getWidth();
        }
        assertArrayEquals(new int[] {12, 10, 12}, widths);

        // a list that holds no other picture ends the search
        v.fileList = new FileList();
        v.fileList.add("c/walk/c.txt");
        // These presses only have to return; a search that never ended would hit the method's
        // timeout.
        Phone.keys(-4);
        Phone.keys(-3);
    }

    @Test
    public void starMovesThePictureWithTheArrowsByTheStepAndWithThePen() throws Exception {
        Phone.write("c/pan/a.png", png(300, 300, 0xff0000));
        ImageViewer v = open("c/pan/a.png");
        int x = v.imageX, y = v.imageY;
        // Key 42, '*', turns on moving mode (browsing false); -4 then lowers imageX by
        // imageMoveStep and -1 raises imageY by the same step.
        Phone.keys(42, -4, -1);
        assertFalse(v.browsing);
        assertEquals(x - SettingsStore.imageMoveStep, v.imageX);
        assertEquals(y + SettingsStore.imageMoveStep, v.imageY);
        // A pen press at (100, 100) released at (70, 80) shifts the picture by +30 in x and +20 in
        // y on top of the key moves, and the viewer stays on top.
        Phone.serially(() -> {
            MainCanvas.getInstance().pointerPressed(100, 100);
            MainCanvas.getInstance().pointerReleased(70, 80);
        });
        assertEquals(x - SettingsStore.imageMoveStep + 30, v.imageX);
        assertEquals(y + SettingsStore.imageMoveStep + 20, v.imageY);
        assertTrue(Phone.top() == v);
    }

    @Test
    public void editFitsRestoresFiltersAndSetsTheWallpaper() throws Exception {
        Phone.write("c/edit/a.png", png(300, 100, 0xff8040));
        ImageViewer v = open("c/edit/a.png");
        // Fit Screen scales the 300 x 100 picture to the screen width with the same ratio; at a
        // width of 240 the height is 100 * 240 / 300 = 80.
        menu(v, "Fit Screen");
        assertEquals(v.width, v.scaledImage.getWidth());
        assertEquals(100 * v.width / 300, v.scaledImage.getHeight());
        assertCentred(v, v.scaledImage);
        // Restore drops the scaled copy, so the original is centred again.
        menu(v, "Restore");
        assertNull(v.scaledImage);
        assertCentred(v, v.image);

        menu(v, "Alpha");
        AlphaSettingsScreen alpha = (AlphaSettingsScreen) Phone.top();
        // The field texts are set directly; key 49, '1', then applies them.
        alpha.alphaField.text = "50";
        alpha.greenField.text = "0";
        alpha.blueField.text = "200";
        Phone.keys(49);
        // From 0xff8040 with those fields the first pixel becomes 0x7fff0040: alpha 0x7f, red
        // kept, green 0, blue 0x40, and the alpha screen stays on top.
        assertEquals(0x7fff0040, pixel(v.scaledImage, 0, 0));
        assertTrue(Phone.top() == alpha);

        Phone.keys(-7);
        Phone.waitFor(() -> Phone.top() == v);
        // With an empty system path Set Wallpaper shows the failure message; with the folder made
        // it shows success.
        SettingsStore.systemPath = "";
        menu(v, "Set Wallpaper");
        assertEquals(Localizer.translate("failed!"), message());
        Phone.keys(-7);
        SettingsStore.systemPath = "c/Anyview/";
        new File(Phone.fs, "c/Anyview").mkdirs();
        menu(v, "Set Wallpaper");
        assertEquals(Localizer.translate("Success"), message());
        // background.bg starts with the width and the height as ints, then the first pixel, of
        // which only the RGB bits are compared.
        DataInputStream in = new DataInputStream(new FileInputStream(new File(Phone.fs, "c/Anyview/background.bg")));
        assertEquals(v.width, in.readInt());
        assertEquals(100, in.readInt());
        assertEquals(0xff8040, in.readInt() & 0xffffff);
        in.close();
    }

    @Test
    public void keyZeroInvertsTheColoursOrSwitchesTheProfile() throws Exception {
        Phone.write("c/key0/a.png", png(10, 10, 0));
        ImageViewer v = open("c/key0/a.png");
        int background = SettingsStore.backgroundColor;
        // Key 48, '0', inverts the background as 0xffffff - colour, so 0xffffff becomes 0.
        Phone.keys(48);
        assertEquals(0xffffff - background, SettingsStore.backgroundColor);
        // Once a saved profile exists, the same key switches profiles instead of inverting.
        SettingsStore.saveNewProfile("Night");
        int profile = SettingsStore.currentProfile;
        Phone.keys(48);
        assertNotEquals(profile, SettingsStore.currentProfile);
    }

    /** The text of the message box on top. */
    static String message() {
        // Child 0 of the message box is a Form2 whose second child is the TextItem holding the
        // message.
        return ((TextItem) ((Form2) Phone.top().children.elementAt(0)).children.elementAt(1)).text;
    }
}
