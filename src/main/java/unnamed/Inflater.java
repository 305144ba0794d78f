/*
 * Decodes with a state machine: mode names the step to run next, and inflate loops over the modes,
 * leaving whenever need finds too few input bits or the output slice is full. That is why the bit
 * buffer, header counts, lengths read so far, copy length and distance live in fields. Callers
 * give input with setInput and call inflate again, with fresh input when needsInput is true, until
 * finished. Each output byte also enters the window through put.
 */
package unnamed;

import java.io.IOException;

/**
 * Deflate decoder (RFC 1951) for zlib streams (RFC 1950), or for raw deflate data when nowrap is set.
 * It can be resumed: when the input runs out or the output buffer is full, inflate returns and goes on
 * from the same place on the next call. The last 32 KB of output are kept for back references.
 * The Adler-32 trailer is checked when present; a stream without one ends with needsInput() true.
 */
public final class Inflater {
    public boolean nowrap = false;
    private byte[] input;
    private int inPos;
    private int inEnd;
    /**
     * Holds at most 39 bits: need asks for 32 at most, so it adds a byte only while fewer than 32
     * are held, and a long fits that.
     */
    private long bitBuffer; // next bit is bit 0
    private int bitCount = 0;
    private int mode = HEADER;
    private boolean lastBlock = false;
    /**
     * Ring of the last 32768 output bytes, the farthest deflate can refer back; windowPos is the
     * next slot.
     */
    private final byte[] window = new byte[32768];
    private int windowPos = 0;
    private int copyLength; // bytes left in a stored block or a back reference
    private int distance;
    // dynamic block header: numbers of literal/length, distance and code length codes
    private int litCodes;
    private int distCodes;
    private int lenCodes;
    private int lenIndex;
    private int used; // length of the code found by decode
    /**
     * Code lengths of one block, literal/length ones first and distance ones right after; 320 is
     * the most a dynamic header can give, 288 + 32.
     */
    private final byte[] lengths = new byte[320];
    private final int[] litCount = new int[16];
    private final int[] litSymbol = new int[288];
    private final int[] distCount = new int[16];
    private final int[] distSymbol = new int[32];
    private final Adler32 adler = new Adler32();

    private static final int HEADER = 0, BLOCK = 1, STORED_LEN = 2, STORED = 3, TABLE = 4, CODE_LENS = 5, LENS = 6,
            CODES = 7, DIST = 8, COPY = 9, TRAILER = 10, DONE = 11;
    private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private static final int[] LEN_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
            67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LEN_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4,
            5, 5, 5, 5, 0};
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513,
            769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
            10, 11, 11, 12, 12, 13, 13};

    public final void setInput(byte[] b, int off, int len) {
        input = b;
        inPos = off;
        inEnd = off + len;
    }

    public final boolean needsInput() {
        return inPos >= inEnd;
    }

    public final boolean finished() {
        return mode == DONE;
    }

    // Returns the number of bytes written to b; 0 when more input is needed or the stream is finished.
    public final int inflate(byte[] b, int off, int len) throws IOException {
        int start = off;
        int summed = off;
        int end = off + len;
        int symbol;
        loop:
        for (;;) {
            switch (mode) {
            case HEADER:
                if (!nowrap) {
                    if (!need(16))
                        break loop;
                    // The two header bytes as one big-endian number: the first byte's low nibble
                    // must be 8, the second byte's preset-dictionary bit clear, and the pair must
                    // divide by 31, as 0x789C = 31 × 996 does.
                    int header = bits(0, 8) << 8 | bits(8, 8);
                    if ((header & 0x0f20) != 0x0800 || header % 31 != 0)
                        throw new IOException("bad zlib header");
                    drop(16);
                }
                mode = BLOCK;
                break;
            case BLOCK:
                if (lastBlock) {
                    mode = TRAILER;
                    break;
                }
                if (!need(3))
                    break loop;
                lastBlock = bits(0, 1) != 0;
                int type = bits(1, 2);
                drop(3);
                // Bits enter the buffer a byte at a time, so bitCount & 7 is what remains of the
                // current byte; dropping it puts the stored length on a byte boundary.
                if (type == 0) {
                    drop(bitCount & 7);
                    mode = STORED_LEN;
                } else if (type == 1) {
                    // fixed codes: literal/length lengths at 0..287, distance lengths at 288..317
                    for (int i = 0; i < 318; i++)
                        lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : i < 288 ? 8 : 5);
                    build(litCount, litSymbol, 0, 288);
                    build(distCount, distSymbol, 288, 30);
                    mode = CODES;
                } else if (type == 2) {
                    mode = TABLE;
                } else {
                    throw new IOException("bad block type");
                }
                break;
            case STORED_LEN:
                if (!need(32))
                    break loop;
                // LEN is the low 16 bits; dropping 32 also discards its complement NLEN.
                copyLength = bits(0, 16);
                drop(32);
                mode = STORED;
                break;
            case STORED:
                for (; copyLength > 0; copyLength--) {
                    // A full output slice or empty input leaves with copyLength kept, so the next
                    // call resumes the copy.
                    if (off == end || !need(8))
                        break loop;
                    b[off++] = put(bits(0, 8));
                    drop(8);
                }
                mode = BLOCK;
                break;
            case TABLE:
                if (!need(14))
                    break loop;
                // 257-288 literal/length codes, 1-32 distance codes, 4-19 code length codes.
                litCodes = bits(0, 5) + 257;
                distCodes = bits(5, 5) + 1;
                lenCodes = bits(10, 4) + 4;
                drop(14);
                lenIndex = 0;
                mode = CODE_LENS;
                break;
            case CODE_LENS:
                for (; lenIndex < 19; lenIndex++) {
                    // Code length codes the header omits get length 0, so build gives them no
                    // code; lenIndex survives a break so reading resumes at the same entry.
                    if (lenIndex >= lenCodes) {
                        lengths[ORDER[lenIndex]] = 0;
                        continue;
                    }
                    if (!need(3))
                        break loop;
                    lengths[ORDER[lenIndex]] = (byte) bits(0, 3);
                    drop(3);
                }
                // the code length code is kept in the distance table until the lengths are read
                build(distCount, distSymbol, 0, 19);
                lenIndex = 0;
                mode = LENS;
                break;
            case LENS:
                while (lenIndex < litCodes + distCodes) {
                    // The code stays in the buffer until its extra bits are there too, so a call
                    // that runs short decodes the same symbol again next time.
                    if ((symbol = decode(distCount, distSymbol)) < 0)
                        break loop;
                    if (symbol < 16) {
                        drop(used);
                        lengths[lenIndex++] = (byte) symbol;
                        continue;
                    }
                    // 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18 writes
                    // 11-138 zeros; seven extra bits all set give 11 + 127 = 138.
                    int extra = symbol == 16 ? 2 : symbol == 17 ? 3 : 7;
                    if (!need(used + extra))
                        break loop;
                    int repeat = (symbol == 18 ? 11 : 3) + bits(used, extra);
                    byte value = symbol == 16 ? lengths[lenIndex - 1] : 0;
                    drop(used + extra);
                    while (repeat-- > 0)
                        lengths[lenIndex++] = value;
                }
                // Building the distance table here replaces the code length code kept in it.
                build(litCount, litSymbol, 0, litCodes);
                build(distCount, distSymbol, litCodes, distCodes);
                mode = CODES;
                break;
            case CODES:
                // Checking for room first means no symbol is taken when the output slice is full.
                if (off == end || (symbol = decode(litCount, litSymbol)) < 0)
                    break loop;
                if (symbol < 256) {
                    drop(used);
                    b[off++] = put(symbol);
                } else if (symbol == 256) {
                    drop(used);
                    mode = BLOCK;
                } else {
                    // Symbol 265 gives index 8, base 11 and one extra bit, so length 11 or 12.
                    symbol -= 257;
                    if (!need(used + LEN_EXTRA[symbol]))
                        break loop;
                    copyLength = LEN_BASE[symbol] + bits(used, LEN_EXTRA[symbol]);
                    drop(used + LEN_EXTRA[symbol]);
                    mode = DIST;
                }
                break;
            case DIST:
                if ((symbol = decode(distCount, distSymbol)) < 0 || !need(used + DIST_EXTRA[symbol]))
                    break loop;
                // Distance symbol 4 has base 5 and one extra bit, so distance 5 or 6.
                distance = DIST_BASE[symbol] + bits(used, DIST_EXTRA[symbol]);
                drop(used + DIST_EXTRA[symbol]);
                mode = COPY;
                break;
            case COPY:
                for (; copyLength > 0; copyLength--) {
                    if (off == end)
                        break loop;
                    // Reads distance bytes behind the write position, wrapping below zero with &
                    // 32767. Since put advances windowPos each byte, a distance shorter than the
                    // length repeats bytes just written: distance 1, length 5 gives the last byte
                    // five times.
                    b[off++] = put(window[(windowPos - distance) & 32767]);
                }
                mode = CODES;
                break;
            case TRAILER:
                if (!nowrap) {
                    // Output of this call is summed before the compare; moving summed up keeps the
                    // update after the loop from adding it twice.
                    adler.update(b, summed, off - summed);
                    summed = off;
                    drop(bitCount & 7);
                    if (!need(32))
                        break loop;
                    // The stored sum is four bytes, most significant first.
                    long sum = 0;
                    for (int i = 0; i < 4; i++) {
                        sum = sum << 8 | bits(0, 8);
                        drop(8);
                    }
                    if (sum != adler.checksum)
                        throw new IOException("bad checksum");
                }
                mode = DONE;
                break;
            default:
                break loop;
            }
        }
        adler.update(b, summed, off - summed);
        return off - start;
    }

    // Pulls input bytes into the bit buffer until it holds n bits; false if the input runs out first.
    private boolean need(int n) {
        while (bitCount < n) {
            if (inPos >= inEnd)
                return false;
            // New bytes go above the bits already held, so the oldest bit stays at bit 0.
            bitBuffer |= (long) (input[inPos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        return true;
    }

    private int bits(int skip, int n) {
        // Peeks n bits starting skip bits in; every caller asks for 16 or fewer.
        return (int) (bitBuffer >>> skip) & ((1 << n) - 1);
    }

    private void drop(int n) {
        bitBuffer >>>= n;
        bitCount -= n;
    }

    private byte put(int value) {
        window[windowPos] = (byte) value;
        windowPos = (windowPos + 1) & 32767;
        return (byte) value;
    }

    // Decodes one canonical Huffman code without removing it from the bit buffer (its length goes to used);
    // -1 if more input is needed.
    private int decode(int[] count, int[] symbol) throws IOException {
        // Codes are read from their first bit, one bit added below code per length; codes of
        // length len run from first to first + count[len] - 1. With lengths 1, 2, 2 for A, B, C:
        // bit 0 gives A, otherwise first becomes 2 and codes 2 and 3 give B and C.
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            if (!need(len))
                return -1;
            code |= bits(len - 1, 1);
            if (code - first < count[len]) {
                used = len;
                return symbol[index + code - first];
            }
            index += count[len];
            first = (first + count[len]) << 1;
            code <<= 1;
        }
        throw new IOException("bad code");
    }

    // Builds a canonical code from lengths[from..from+n): count of codes per length, symbols in code order.
    private void build(int[] count, int[] symbol, int from, int n) {
        // offsets[len] becomes the first slot of that length, so symbols of equal length stay in
        // increasing order and length-0 symbols get none.
        int[] offsets = new int[16];
        for (int i = 0; i < 16; i++)
            count[i] = 0;
        for (int i = 0; i < n; i++)
            count[lengths[from + i]]++;
        for (int i = 1; i < 15; i++)
            offsets[i + 1] = offsets[i] + count[i];
        for (int i = 0; i < n; i++)
            if (lengths[from + i] != 0)
                symbol[offsets[lengths[from + i]]++] = i;
    }
}
