/*
 * Decodes GIF bytes from data one frame at a time and paints each frame onto one shared Image. On
 * first use decodeFrame checks the signature and reads the screen descriptor and global palette.
 * It then walks the blocks: graphic-control extensions set the transparent index, other extensions
 * are skipped, and each image descriptor's LZW stream is turned into ARGB pixels by decodeLzw and
 * drawn at the frame offset by buildImage. All reads go through readBytes, which advances offset
 * and overwrites the shared int buffer. When fewer than 16 bytes remain, nextImage resets the
 * state and playback starts again from frame 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 解析 GIF 数据，逐帧进行 LZW 解码并绘制到 {@link #image} 上。
 */
public final class GifDecoder {
    /**
     * Index of the last frame decoded; -1 means the signature and screen descriptor have not been
     * parsed yet, which is how decodeFrame knows to read them.
     */
    private int frameIndex = -1;
    /**
     * Scratch area that readBytes fills from index 0 with unsigned values 0..255, so a caller must
     * use the values before the next read; 280 slots hold the largest sub-block, 255 bytes.
     */
    private int[] buffer = new int[280];
    /**
     * Palette index made transparent by the last graphic control extension, or -1 when none
     * applies.
     */
    private int transparentIndex = -1;
    /**
     * Entry count taken from the packed field as 2 << (bits & 7), e.g. low bits 7 give 256
     * entries.
     */
    private int globalTableSize = 0;
    private boolean hasGlobalColors = false;
    private int[] globalPalette = null;
    private int width = 0;
    private int height = 0;
    private int localTableSize = 0;
    private boolean hasLocalColors = false;
    private boolean interlaced = false;
    private int[] localPalette = null;
    /**
     * Bytes of the current data sub-block (held in buffer) not yet moved into bitBuffer.
     */
    private int blockRemaining = 0;
    private boolean eof;
    private int blockPos;
    /**
     * Holds pending code bits, least significant first; bitCount says how many of them are valid.
     */
    private long bitBuffer;
    private int bitCount = 0;
    /**
     * Interlace pass tables: pass p writes rows ROW_STARTS[p], then every ROW_STEPS[p] rows, so
     * pass 0 does rows 0,8,16..., pass 1 rows 4,12..., pass 2 rows 2,6..., pass 3 the odd rows.
     */
    private static final int[] ROW_STEPS = {8, 8, 4, 2};
    private static final int[] ROW_STARTS = {0, 4, 2, 1};
    /**
     * Number of frames requested through nextImage; decodeFrame decodes up to this index, and 0
     * makes decodeLzw create a new base image.
     */
    public int framePos = 0;
    public int offset;
    public byte[] data;
    /**
     * State of the horizontal run of one colour in the row being decoded: its colour, its first x,
     * and its length minus one (0 means a single pixel).
     */
    public int runColor;
    public int runLength;
    public int runStart;
    public Image image = null;
    /**
     * ARGB pixels of the frame being decoded, row-major, width * height entries.
     */
    public int[] pixels;
    public int offsetX = 0;
    public int offsetY = 0;

    public GifDecoder(byte[] data) {
        this.data = data;
        offset = 0;
    }

    /**
     * 数据是否包含多帧
     */
    public final boolean hasMultipleFrames() {
        // Counts frames by decoding each one through nextImage, so every frame is also drawn onto
        // image; reset afterwards makes the next nextImage start again at frame 0.
        int count = 0;
        boolean multi = false;

        while (hasMoreData()) {
            count++;
            if (count > 1) {
                multi = true;
            }

            nextImage();
        }

        reset();
        return multi;
    }

    public static boolean isGifData(byte[] data) {
        // Only the length and the three letters are checked here; readSignature also checks the
        // version when decoding starts.
        if (data == null || data.length < 10) {
            return false;
        }

        if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 重置解码状态
     */
    private void reset() {
        // Returns the header, palette, frame and position fields to their initial values so the
        // next decode parses from the signature; image and pixels are left as they are until frame
        // 0 replaces them.
        frameIndex = -1;
        buffer = new int[280];
        transparentIndex = -1;
        globalTableSize = 0;
        hasGlobalColors = false;
        globalPalette = null;
        width = 0;
        height = 0;
        localTableSize = 0;
        hasLocalColors = false;
        interlaced = false;
        localPalette = null;
        blockRemaining = 0;
        bitCount = 0;
        framePos = 0;
        offset = 0;
    }

    private boolean hasMoreData() {
        // True when at least 16 unread bytes remain.
        if (data.length - offset < 16) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *	递增下一帧
     *
     */
    private void nextFrame() {
        this.framePos = ++framePos;
    }

    /**
     *	读取到下一帧，数据不足时从头开始
     */
    public final Image nextImage() {
        // A stream that is almost used up starts over, so repeated calls loop the animation.
        if (!hasMoreData()) {
            reset();
        }

        Image img = decodeFrame(framePos);
        nextFrame();
        return img;
    }

    /**
     *	解码帧
     *
     *	@param	framePos
     *
     *  @return	Image Of GIF.
     */
    private Image decodeFrame(int framePos) {
        // Frames are decoded only in order: a position already passed gives null, e.g. after frame
        // 2 has been decoded a request for position 2 returns null.
        if (framePos <= frameIndex) {
            return null;
        }

        if (frameIndex < 0) {
            if (!readSignature()) {
                return null;
            }

            if (!readScreenDescriptor()) {
                return null;
            }
        }

        // Each block starts with one introducer byte: ';' ends the stream, '!' starts an
        // extension, ',' an image descriptor; any other byte is skipped.
        while (readBytes(1)) {
            int code = buffer[0];
            if (code == ';') {
                return null;
            } else if (code == '!') {
                if (!readExtension()) {
                    return null;
                }
            } else if (code == ',') {
                if (!readImageDescriptor()) {
                    return null;
                }

                Image img = decodeLzw();
                // Frames before the requested position are decoded and drawn but not returned:
                // with framePos 3 and frameIndex -1, frames 0 to 3 are decoded and only the last
                // is returned.
                frameIndex++;

                if (frameIndex < framePos) {
                    continue;
                }

                return img;
            }
        }

        return null;
    }

    /**
     * Reads the minimum code size byte, expands the LZW codes of the following sub-blocks into
     * palette colours row by row, and writes runs of equal colour into pixels with fillRun. A bad
     * code, the end code, a full table or running out of data stops decoding early, but buildImage
     * still draws what was written.
     */
    private Image decodeLzw() {
        int codeSize = 0;
        int basicCodeSize = 0;
        int clearCode = 0;
        int endCode = 0;
        int availableCode = 0;
        int oldCode = -1;
        int inCode = -1;
        int bits;
        // Code c stands for the string of code prefix[c] followed by pixel suffix[c]; 4096 is the
        // limit of 12-bit codes. pixelStack holds one expanded string in reverse, so pops return
        // its pixels first to last.
        int[] prefix = new int[4096];
        int[] suffix = new int[4096];
        int[] pixelStack = new int[8192];
        int firstPixel = 0;
        int x = 0;
        int y = 0;
        int pass = 0;

        if (!readBytes(1)) {
            return null;
        }

        // Initialize the decoder
        basicCodeSize = buffer[0];
        // Code sizes above 11 would need codes wider than 12 bits, and the long product stops
        // width * height from overflowing int, e.g. 65535 * 65535.
        if (basicCodeSize > 11 || (long) width * height > Integer.MAX_VALUE) {
            return null;
        }
        // A new zeroed array for each frame, so pixels never written stay fully transparent when
        // drawn with alpha.
        pixels = new int[width * height];
        // 首帧时创建底图，之后的帧绘制在其上
        if ((this.framePos) == 0) {
            // A mutable image starts white; it takes the size of this first frame, since
            // readImageDescriptor has already replaced width and height.
            image = Image.createImage(width, height);
        }

        int[] curTable = globalPalette;

        if (hasLocalColors) {
            curTable = localPalette;
        }

        if (curTable == null) {
            return null;
        }

        // Setting alpha 0 makes this index see-through under createRGBImage with alpha; the
        // palette array itself is changed, so the entry stays transparent for later frames that
        // use the same table.
        if (transparentIndex >= 0 && transparentIndex < curTable.length) {
            curTable[transparentIndex] = 0x00ff0000;
        }

        // Example: basic code size 8 gives clear code 256, end code 257, first free code 258 and a
        // first code width of 9 bits.
        clearCode = 1 << basicCodeSize;

        endCode = clearCode + 1;

        codeSize = basicCodeSize + 1;

        availableCode = clearCode + 2;

        inCode = -1;

        firstPixel = 0;

        for (int code = 0; code < clearCode; code++) {
            suffix[code] = code;
        }

        int top = 0;

        resetBitReader();
        // y 为当前写入的行，交错图像按各遍的步长跳行
        for (int row = 0; row < height; row++) {
            x = 0;
            while (x < width) {
                // A new code is read only when every pixel of the last expanded string has been
                // used.
                if (top == 0) {
                    bits = readBits(codeSize);
                    if (bits < 0) {
                        return buildImage();
                    }

                    // A code above the next free slot cannot be valid; both this and the end code
                    // finish with the partial frame.
                    if (bits > availableCode || bits == endCode) {
                        return buildImage();
                    }

                    // Clearing resets the code width and the next free slot; old table entries are
                    // not erased but are overwritten as new codes are assigned.
                    if (bits == clearCode) {
                        codeSize = basicCodeSize + 1;
                        availableCode = clearCode + 2;
                        oldCode = -1;
                        continue;
                    }

                    // The first code after a clear is a root code: it is output as is and becomes
                    // both the previous code and the first pixel.
                    if (oldCode == -1) {
                        pixelStack[top++] = suffix[bits];
                        oldCode = bits;
                        firstPixel = bits;
                        continue;
                    }
                    inCode = bits;
                    // A code equal to the next free slot is not in the table yet; it stands for
                    // the previous string plus that string's first pixel, so firstPixel is pushed
                    // first (it comes out last) and the previous code is expanded.
                    if (bits == availableCode) {
                        pixelStack[top++] = firstPixel;
                        bits = oldCode;
                    }

                    // Follows the prefix chain, pushing each suffix, until it reaches a root code.
                    while (bits > clearCode) {
                        pixelStack[top++] = suffix[bits];
                        bits = prefix[bits];
                    }

                    firstPixel = suffix[bits];

                    // Once all 4096 slots are in use, decoding ends with what has been decoded so
                    // far.
                    if (availableCode >= 4096) {
                        return buildImage();
                    }

                    pixelStack[top++] = firstPixel;

                    // The new entry is the previous string followed by the first pixel of the
                    // current one.
                    prefix[availableCode] = oldCode;
                    suffix[availableCode] = firstPixel;
                    availableCode++;

                    // The code width grows when the next free code no longer fits, e.g. at 9 bits
                    // reaching 512 switches to 10 bits; it stops at 12.
                    if ((availableCode >= (1 << codeSize)) && (availableCode < 4096)) {
                        codeSize++;
                    }

                    oldCode = inCode;
                }

                top--;

                int pixel;
                pixel = pixelStack[top];

                if (pixel < 0 || pixel >= curTable.length) {
                    return buildImage();
                }

                // Runs are written only when the colour changes or the row ends. Example for a row
                // A A B with width 3: x0 starts run A, x1 extends it, x2 writes A to x 0..1,
                // starts run B and, being the last column, writes B at x 2.
                if (x == 0) {
                    runLength = 0;
                    runColor = curTable[pixel];
                    runStart = 0;

                } else {
                    if (runColor != curTable[pixel]) {
                        fillRun(runStart, y, runStart + runLength,
                                runColor);

                        runLength = 0;
                        runColor = curTable[pixel];
                        runStart = x;

                        if (x == width - 1) {
                            fillRun(x, y, x,
                                    curTable[pixel]);
                        }
                    } else {
                        runLength++;

                        if (x == width - 1) {
                            fillRun(runStart, y,
                                    runStart + runLength, runColor);
                        }
                    }

                }
                x++;
            }

            // Example for height 10: pass 0 writes rows 0 and 8; 16 is out of range so pass 1
            // starts at 4; then 12 moves to pass 2 with rows 2 and 6; then 10 moves to pass 3 with
            // rows 1, 3, 5, 7, 9.
            if (interlaced) {
                y += ROW_STEPS[pass];

                while (y >= height) {
                    pass++;
                    if (pass > 3) {
                        return buildImage();
                    }

                    y = ROW_STARTS[pass];
                }
            } else {
                y++;
            }

        }
        return buildImage();
    }

    private void fillRun(final int startX, final int y, final int endX,
                         final int color) {
        // Writes both ends inclusive on row y: fillRun(3, y, 5, c) writes 5 - 3 + 1 = 3 pixels.
        int index = y * width + startX;
        int endIndex = endX - startX + 1;

        for (int i = 0; i < endIndex; i++) {
            pixels[index++] = color;
        }
    }

    private Image buildImage() {
        // Draws the frame at its descriptor offset and returns the shared composite, not the frame
        // alone; any exception, such as image not yet created, gives null.
        try {
            Image alphaImg = Image.createRGBImage(pixels, width, height, true);
            Graphics g = image.getGraphics();

            g.drawImage(alphaImg, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);

            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从数据子块中读取指定位数的编码
     */
    private int readBits(int nBitsWanted) {
        // Loads whole bytes below the bits already held, a new sub-block being read into buffer
        // when the current one runs out. Example: bytes 0x34, 0x12 with 9 bits wanted give 0x1234,
        // return 0x034 and leave 0x09 with 7 bits.
        while (this.bitCount < nBitsWanted) {
            if (this.eof) {
                return -1;
            }

            if (this.blockRemaining == 0) {
                this.blockRemaining = readBlockSize();
                this.blockPos = 0;
                // A zero-size terminator block or a failed read marks the end of the code data.
                if (this.blockRemaining <= 0) {
                    this.eof = true;
                    break;
                }
            }

            this.bitBuffer += this.buffer[this.blockPos] << this.bitCount;
            this.blockPos++;
            this.bitCount += 8;
            this.blockRemaining--;
        }

        int nBits = (int) this.bitBuffer & ((1 << nBitsWanted) - 1);
        this.bitBuffer >>= nBitsWanted;
        this.bitCount -= nBitsWanted;

        return nBits;
    }

    private void resetBitReader() {
        // Called once per frame before the first code, so bits from one frame never carry into the
        // next.
        this.bitCount = 0;
        this.blockRemaining = 0;
        this.bitBuffer = 0;
        this.eof = false;
        this.blockPos = -1;
    }

    private boolean readSignature() {
        if (!readBytes(6)) {
            return false;
        }

        // Accepts both version 87a and 89a.
        if ((buffer[0] == 'G') && (buffer[1] == 'I') && (buffer[2] == 'F')
                && (buffer[3] == '8')
                && ((buffer[4] == '7') || (buffer[4] == '9'))
                && (buffer[5] == 'a')) {
            return true;
        }

        return false;
    }

    private boolean readScreenDescriptor() {
        if (!readBytes(7)) {
            return false;
        }

        // Sizes are little-endian 16-bit values; in the packed byte, bit 7 marks a global table
        // and the low three bits give its size, e.g. 0xF7 means a table of 256 entries.
        this.width = toShort(buffer[0], buffer[1]);
        this.height = toShort(buffer[2], buffer[3]);

        int packedField = buffer[4];

        this.globalTableSize = 2 << (packedField & 7);
        this.hasGlobalColors = hasFlag(packedField, 128);
        this.globalPalette = null;
        if ((this.hasGlobalColors)
                && (!readPalette(this.globalTableSize, true))) {
            return false;
        }
        return true;
    }

    private boolean readImageDescriptor() {
        // Nine bytes: left, top, width and height as little-endian shorts, then a packed byte with
        // bit 7 for a local table and bit 6 for interlacing.
        if (!readBytes(9)) {
            return false;
        }

        int packedField = buffer[8];
        this.offsetX = toShort(buffer[0], buffer[1]);
        this.offsetY = toShort(buffer[2], buffer[3]);
        this.width = toShort(buffer[4], buffer[5]);
        this.height = toShort(buffer[6], buffer[7]);

        hasLocalColors = hasFlag(packedField, 128);
        localTableSize = 2 << (packedField & 7);
        interlaced = hasFlag(packedField, 64);
        localPalette = null;
        if ((hasLocalColors) && (!readPalette(localTableSize, false))) {
            return false;
        }

        return true;
    }

    private boolean readPalette(int count, boolean global) {
        int[] table = new int[count];
        int r, g, b;
        for (int i = 0; i < count; i++) {
            if (!readBytes(3)) {
                return false;
            }

            r = this.buffer[0];
            g = this.buffer[1];
            b = this.buffer[2];

            // Each entry becomes opaque ARGB, e.g. bytes 0x12, 0x34, 0x56 give 0xFF123456.
            table[i] = (((r << 16) | g << 8 | b) | 0xff000000);
        }

        if (global) {
            globalPalette = table;
        } else {
            localPalette = table;
        }

        return true;
    }

    private boolean readExtension() {
        if (!readBytes(1)) {
            return false;
        }
        int type = buffer[0];
        int size = 0;

        // Only label 249, the graphic control extension, is read; all other extensions are only
        // drained below.
        switch (type) {
            case 1:
            case 254:
            default:
                break;
            case 249:
                size = readBlockSize();
                if (size < 0) {
                    return true;
                }

                // readBlockSize has loaded that block into buffer: bit 0 of byte 0 is the
                // transparency flag and byte 3 the transparent index.
                boolean transparent = (this.buffer[0] & 1) != 0;

                if (transparent) {
                    this.transparentIndex = buffer[3];
                } else {
                    this.transparentIndex = -1;
                }

                break;
        }

        // Reads the remaining sub-blocks until the zero-size terminator or a failed read.
        do {
            size = readBlockSize();
        } while (size > 0);

        return true;
    }

    private int readBlockSize() {
        // Reads the size byte and then that many bytes into buffer; returns 0 for the terminator
        // block and -1 if either read fails.
        if (!readBytes(1)) {
            return -1;
        }
        int size = this.buffer[0];

        if (size == 0) {
            return size;
        }

        if (!readBytes(size)) {
            return -1;
        }

        return size;
    }

    private boolean readBytes(int count) {
        // On failure offset is not moved; on success each signed byte becomes 0..255 in buffer,
        // e.g. -1 becomes 255.
        if (offset + count >= data.length) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            int transData = data[(offset + i)];
            if (transData < 0) {
                transData += 256;
            }
            buffer[i] = (transData);
        }

        offset += count;
        return true;
    }

    private static final int toShort(int lo, int hi) {
        // Little-endian: lo 0x40 with hi 0x01 gives 320.
        return (hi << 8 | lo);
    }

    private static final boolean hasFlag(int flags, int mask) {
        // True only when every bit of mask is set in flags.
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

}
