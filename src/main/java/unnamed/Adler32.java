/*
 * Computes an Adler-32 checksum incrementally: each update resumes from the sums packed in
 * checksum, folds in a byte range and packs them back, so input can arrive in pieces; reset
 * returns to the start value 1.
 */
package unnamed;

public final class Adler32 {
    /**
     * Low 16 bits hold s1 (1 plus every byte), high 16 bits hold s2 (the sum of each running s1),
     * both modulo 65521; the single byte 0x61 gives s1 = s2 = 98, so 0x00620062.
     */
    public long checksum = 1L;

    public final void reset() {
        this.checksum = 1L;
    }

    public final void update(byte[] bytes, int offset, int length) {
        long s1 = this.checksum & 65535L;
        long s2 = this.checksum >> 16 & 65535L;
        // A null array leaves checksum unchanged; otherwise offset to offset + length - 1 must lie
        // inside the array, and a length of zero or less changes nothing.
        if (bytes == null) {
            return;
        } else {
            while (length > 0) {
                // Bytes go in blocks of at most 5552, with both sums reduced after each block.
                int n = length < 5552 ? length : 5552;
                length -= n;

                // Sixteen bytes per pass, each masked with 255 so signed bytes add as 0 to 255;
                // the guarded do-while below takes the 0 to 15 left over.
                while (n >= 16) {
                    s1 += (long) (255 & bytes[offset]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 1]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 2]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 2 + 1]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 4]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 4 + 1]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 4 + 2]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 4 + 2 + 1]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8 + 1]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8 + 2]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8 + 2 + 1]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8 + 4]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8 + 4 + 1]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8 + 4 + 2]);
                    s2 += s1;
                    s1 += (long) (255 & bytes[offset + 8 + 4 + 2 + 1]);
                    s2 += s1;
                    offset += 16;
                    n -= 16;
                }

                if (n != 0) {
                    do {
                        s1 += (long) (255 & bytes[offset++]);
                        s2 += s1;
                    } while (--n != 0);
                }

                s1 %= 65521L;
                s2 %= 65521L;
            }

            this.checksum = s2 << 16 | s1;
        }
    }
}
