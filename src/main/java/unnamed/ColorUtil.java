package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

/**
 * Colour, image and text helpers: hex colours, blending, shading, fitting and channel filters for images,
 * the type and size of image data, string replacement and time stamps.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Every occurrence of find in text replaced by replacement.
     */
    public static String replace(String text, String find, String replacement) {
        // find must not be empty: an empty one matches at from again, and the loop never advances.
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(find, from)) >= 0) {
            sb.append(text.substring(from, at)).append(replacement);
            from = at + find.length();
        }
        return sb.append(text.substring(from)).toString();
    }

    /**
     * A colour as six hex digits, "RRGGBB".
     */
    public static String toHex(int color) {
        // OR-ing in 0x1000000 forces seven hex digits so leading zeros survive, and dropping the
        // first leaves six. For example, 0x00A0FF gives "100A0FF", then "00A0FF".
        String hex = Integer.toHexString((color & 0xFFFFFF) | 0x1000000).toUpperCase();
        return hex.substring(1);
    }

    /**
     * The colour half way between two colours.
     */
    public static int blendColors(int a, int b) {
        // Each channel is averaged on its own, rounding down, and the top byte comes out 0. For
        // example, 0xFF0000 and 0x0000FF give 0x7F007F.
        return ((((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2 << 16)
                | ((((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2 << 8)
                | (((a & 0xFF) + (b & 0xFF)) / 2);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * A copy of the image darkened by the given amounts per channel; alpha is kept.
     */
    public static Image shadeImage(Image image, int red, int green, int blue, boolean processAlpha) {
        int[] rgb = pixels(image);
        for (int i = 0; i < rgb.length; i++) {
            int r = ((rgb[i] >> 16) & 0xFF) - red;
            int g = ((rgb[i] >> 8) & 0xFF) - green;
            int b = (rgb[i] & 0xFF) - blue;
            // Channels clamp at 0 so a large amount cannot borrow from the next channel; the top
            // byte is copied unchanged.
            rgb[i] = (rgb[i] & 0xFF000000) | ((r < 0 ? 0 : r) << 16) | ((g < 0 ? 0 : g) << 8) | (b < 0 ? 0 : b);
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), processAlpha);
    }

    /**
     * The image scaled, keeping its proportions, to fit width x height.
     */
    public static Image resize(Image image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        int outW = width;
        // Fit to width first, and if that is too tall, fit to height. For example, 200x100 into
        // 50x50 gives 50x25, and 100x200 gives 25x50.
        int outH = h * width / w;
        if (outH > height) {
            outH = height;
            outW = w * height / h;
        }
        // Very thin images would round to 0, and createRGBImage needs positive sizes.
        outW = outW < 1 ? 1 : outW;
        outH = outH < 1 ? 1 : outH;
        int[] row = new int[w];
        int[] out = new int[outW * outH];
        for (int y = 0; y < outH; y++) {
            // Nearest-neighbour sampling reads one source row per output row, so only w extra ints
            // are held.
            image.getRGB(row, 0, w, 0, y * h / outH, w, 1);
            for (int x = 0; x < outW; x++) {
                out[y * outW + x] = row[x * w / outW];
            }
        }
        return Image.createRGBImage(out, outW, outH, true);
    }

    /**
     * A copy of the image whose red, green, blue and alpha channels are kept at the given percentages.
     */
    public static Image filterChannels(Image image, int red, int green, int blue, int alpha) {
        int[] rgb = pixels(image);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            // Alpha is read with >>> so an opaque 0xFF counts as 255, not as a negative number.
            // For example, 50 halves each channel.
            rgb[i] = ((((p >>> 24) * alpha) / 100) << 24) | (((((p >> 16) & 0xFF) * red) / 100) << 16)
                    | (((((p >> 8) & 0xFF) * green) / 100) << 8) | (((p & 0xFF) * blue) / 100);
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Fills info with the type of the image data (1 PNG, 2 JPEG, 3 GIF), its width and height; -1 for what
     * is not known.
     */
    public static void parseInfo(byte[] data, int[] info) {
        // All three stay -1 when the data matches no signature.
        info[0] = info[1] = info[2] = -1;
        if (data.length > 24 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            info[0] = 1;
            // PNG keeps width and height big-endian at bytes 16 and 20, inside the IHDR chunk
            // after the 8-byte signature.
            info[1] = bigEndian(data, 16, 4);
            info[2] = bigEndian(data, 20, 4);
        } else if (data.length > 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            info[0] = 3;
            // GIF keeps width and height little-endian at bytes 6 and 8.
            info[1] = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
            info[2] = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
        } else if (data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            info[0] = 2;
            // walk the markers to the frame header, which holds the height and the width
            int i = 2;
            // Each segment is 0xFF, a marker and a 2-byte length that counts itself, hence i += 2
            // + length. The walk stops at a non-0xFF byte or when fewer than 9 bytes remain.
            while (i + 8 < data.length && (data[i] & 0xFF) == 0xFF) {
                int marker = data[i + 1] & 0xFF;
                // Start-of-frame markers C0 to CF, except C4, C8 and CC, which are not frames.
                // Height sits at i+5 and width at i+7.
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    info[2] = bigEndian(data, i + 5, 2);
                    info[1] = bigEndian(data, i + 7, 2);
                    return;
                }
                i += 2 + bigEndian(data, i + 2, 2);
            }
        }
    }

    private static int bigEndian(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Most significant byte first. The caller must keep offset+length within data.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * The date and time now, "yyyy-MM-dd HH:mm".
     */
    public static String getTimestamp() {
        // Uses the zone named by SettingsStore.timeZone. MONTH is zero-based, hence +1.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(SettingsStore.timeZone));
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        return c.get(Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day
                + " " + new DateFormatter(c);
    }
}
