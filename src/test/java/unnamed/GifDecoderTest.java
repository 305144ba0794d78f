package unnamed;

import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GifDecoderTest {

    static byte[] gif(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    @Test
    public void aStillGifHasOneFrame() throws Exception {
        Phone.start();
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        assertFalse(new GifDecoder(gif(image)).hasMultipleFrames());
    }
}
