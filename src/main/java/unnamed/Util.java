package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small shared helpers: file extensions and sizes, big-endian ints, whole streams, and the Simplified to
 * Traditional Chinese conversion from the table /s2t.map (pairs of big-endian UTF-16 chars, sorted by
 * the Simplified one).
 */
public final class Util {

    private static char[] s2t = null;

    private Util() {
    }

    /**
     * The lower-case extension with its dot, or "" when the name has none.
     */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // Covers a name with no dot (-1 <= -1) and a dot that belongs to a folder, as in "a.b/c";
        // both give "".
        if (dot <= name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot).toLowerCase();
    }

    /**
     * A byte count for people: "512B", "1.5K", "2.3M".
     */
    public static String formatSize(long size) {
        if (size < 1024L) {
            return size + "B";
        }
        String unit = "K";
        // scaled counts tenths of the unit. For example, 1536 gives 15, shown as "1.5K". 2411725
        // gives 23552 tenths of K, which becomes 23 tenths of M, shown as "2.3M".
        long scaled = size * 10L / 1024L;
        if (scaled >= 10240L) {
            scaled = scaled / 1024L;
            unit = "M";
        }
        return (scaled / 10L) + "." + (scaled % 10L) + unit;
    }

    /**
     * The first four bytes as a big-endian int.
     */
    public static int bytesToInt(byte[] b) {
        // The array must have at least four bytes.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * The bytes of a stream up to its end, which it leaves open; available() and a single read may give
     * fewer, as a phone's resource streams do.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Simplified Chinese characters of the text in their Traditional form.
     */
    public static String convertText(String text) {
        if (s2t == null) {
            // Set to empty before loading. A missing or broken table is then not retried, and text
            // passes through unchanged.
            s2t = new char[0];
            try {
                InputStream map = Util.class.getResourceAsStream("/s2t.map");
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(map)));
                map.close();
                // Two bytes make one char. A trailing odd byte is ignored.
                char[] table = new char[in.available() / 2];
                for (int i = 0; i < table.length; i++) {
                    table[i] = in.readChar();
                }
                in.close();
                s2t = table;
            } catch (Exception e) {
            }
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // ASCII characters are skipped without a lookup.
            if (chars[i] < 0x80) {
                continue;
            }
            int low = 0;
            // Pairs are searched by their even entry, so the table must stay sorted by the
            // Simplified char.
            int high = s2t.length / 2 - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                char c = s2t[mid * 2];
                if (c < chars[i]) {
                    low = mid + 1;
                } else if (c > chars[i]) {
                    high = mid - 1;
                } else {
                    chars[i] = s2t[mid * 2 + 1];
                    break;
                }
            }
        }
        return new String(chars);
    }
}
