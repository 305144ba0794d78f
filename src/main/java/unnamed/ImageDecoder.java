package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Baseline JPEG decoder (Huffman coded, 8-bit, grey or YCbCr, any sampling factors, restart
 * markers) that streams the file MCU row by MCU row and averages the pixels down into an
 * ImageViewer, so that the picture fits the box given to setSize. Only one MCU row of samples is
 * kept; when the picture shrinks so much that no block covers more than one output pixel, each 8x8
 * block is reduced to its DC value and the IDCT is skipped.
 */
public final class ImageDecoder {

   /** natural order index of each zigzag position */
   private static final int[] ZIGZAG = {
         0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
         12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
         35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
         58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
   };

   private int maxWidth;
   private int maxHeight;
   private int progress = 0;

   // buffered input and entropy bit reader
   private InputStream in;
   private byte[] buf = new byte[4096];
   private int bufPos = 0;
   private int bufLen = 0;
   private int bits;
   private int bitCount = 0;
   /** marker met inside entropy coded data, 0 while none */
   private int marker = 0;

   // tables: quantization in zigzag order; Huffman DC 0-3 and AC 4-7
   private int[][] quant = new int[4][64];
   /** 8-bit lookahead: code length << 8 | value, 0 for longer codes */
   private int[][] huffLook = new int[8][];
   /** largest code of each length */
   private int[][] huffMax = new int[8][];
   /** value index minus code, for each length */
   private int[][] huffOff = new int[8][];
   private int[][] huffVal = new int[8][];
   private int restartInterval = 0;
   private int[] coef = new int[64];

   // frame and components
   private int width;
   private int height;
   private int count;
   private int[] compId;
   private int[] compH;
   private int[] compV;
   private int[] compQ;
   private int[] compDc;
   private int[] compAc;
   private int[] order;

   /**
    * @param maxWidth 最大输出宽度
    * @param maxHeight 最大输出高度
    */
   public final void setSize(int maxWidth, int maxHeight) {
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
   }

   /**
    * @return 解码进度 0..100
    */
   public final int getProgressPercent() {
      return this.progress;
   }

   /**
    * 读取JPEG数据流并把缩小后的像素写入目标.
    * @param in JPEG数据流
    * @param target 接收像素的图片浏览
    */
   public final void load(InputStream in, ImageViewer target) throws Exception {
      this.in = in;
      // The stream must start with the SOI marker FF D8.
      if (read() != 0xff || read() != 0xd8) throw new Exception("not a JPEG");

      while (true) {
         // find the next marker, skipping fill bytes
         int m;
         do {
            if ((m = read()) < 0) throw new Exception("no image");
         } while (m != 0xff);
         while ((m = read()) == 0xff);
         // The segment length counts its own two bytes, so len is the payload left to read.
         int len = read16() - 2;

         // Only 8-bit Huffman frames (SOF0, SOF1) are decoded.
         if (m == 0xc0 || m == 0xc1) {
            if (read() != 8) throw new Exception("unsupported JPEG precision");
            height = read16();
            width = read16();
            count = read();
            if (count != 1 && count != 3) throw new Exception("unsupported JPEG components");
            compId = new int[count];
            compH = new int[count];
            compV = new int[count];
            compQ = new int[count];
            compDc = new int[count];
            compAc = new int[count];
            order = new int[count];
            for (int c = 0; c < count; c++) {
               compId[c] = read();
               int hv = read();
               compH[c] = hv >> 4;
               compV[c] = hv & 15;
               // Masked to 0-3 so it always indexes quant.
               compQ[c] = read() & 3;
            }
         } else if (m == 0xc4) {
            readHuffman(len);
         } else if (m == 0xdb) {
            while (len > 0) {
               int pq = read();
               int[] q = quant[pq & 3];
               // A nonzero upper nibble means 16-bit entries; entries stay in zigzag order. 129
               // and 65 are the one-byte table header plus 64 entries.
               for (int i = 0; i < 64; i++) q[i] = pq >> 4 != 0 ? read16() : read();
               len -= pq >> 4 != 0 ? 129 : 65;
            }
         } else if (m == 0xdd) {
            // Number of MCUs between RSTn markers; 0 means no restarts.
            restartInterval = read16();
         } else if (m == 0xda) {
            // a baseline scan holding every component is the whole picture
            if (read() != count) throw new Exception("multi-scan JPEG");
            for (int i = 0; i < count; i++) {
               int id = read();
               int t = read();
               int c = 0;
               while (compId[c] != id) c++;
               order[i] = c;
               compDc[c] = t >> 4 & 3;
               // AC tables live in slots 4-7, after the four DC tables.
               compAc[c] = 4 + (t & 3);
            }
            // Skips spectral start, end and approximation; a baseline scan covers coefficients
            // 0-63.
            skip(3);
            decodeScan(target);
            return;
         } else if (m >= 0xc2 && m <= 0xcf) {
            // other SOFn and DAC: progressive, lossless or arithmetic coding
            throw new Exception("progressive or arithmetic JPEG");
         } else {
            // APPn, COM and others
            skip(len);
         }
      }
   }

   /**
    * 读取霍夫曼表段.
    * @param len 段长度
    */
   private void readHuffman(int len) throws IOException {
      while (len > 0) {
         int t = read();
         // The class bit picks DC (0-3) or AC (4-7); the table number is kept to 0-3.
         t = (t >> 4 & 1) * 4 + (t & 3);
         int[] counts = new int[17];
         int total = 0;
         for (int l = 1; l <= 16; l++) total += counts[l] = read();
         int[] val = new int[total];
         for (int i = 0; i < total; i++) val[i] = read();

         // canonical codes: each length continues from the previous codes shifted left
         int[] look = new int[256];
         int[] max = new int[17];
         int[] off = new int[17];
         int code = 0;
         int k = 0;
         for (int l = 1; l <= 16; l++) {
            // For codes of length l, the value index is code + off[l].
            off[l] = k - code;
            for (int i = 0; i < counts[l]; i++, code++, k++) {
               if (l <= 8) {
                  // A code of length l fills 2^(8-l) lookahead slots, e.g. code 10 of length 2
                  // fills 128-191. Length is at least 1, so 0 stays free to mean a longer code.
                  for (int j = code << (8 - l); j < (code + 1) << (8 - l); j++) look[j] = l << 8 | val[k];
               }
            }
            // Is -1 when no code has this length, so no code matches it.
            max[l] = code - 1;
            code <<= 1;
         }
         huffLook[t] = look;
         huffMax[t] = max;
         huffOff[t] = off;
         huffVal[t] = val;
         len -= 17 + total;
      }
   }

   /**
    * 逐MCU行解码并按比例缩小写入目标.
    * @param target 接收像素的图片浏览
    */
   private void decodeScan(ImageViewer target) throws IOException {
      int hmax = 1;
      int vmax = 1;
      for (int c = 0; c < count; c++) {
         hmax = Math.max(hmax, compH[c]);
         vmax = Math.max(vmax, compV[c]);
      }
      // a single component scan is not interleaved: one block per MCU
      if (count == 1) compH[0] = compV[0] = hmax = vmax = 1;
      // Rounds up: width 100 with hmax 2 gives 16-pixel MCUs, 7 across.
      int mcusX = (width + 8 * hmax - 1) / (8 * hmax);
      int mcusY = (height + 8 * vmax - 1) / (8 * vmax);

      // fit the box keeping the aspect ratio, never enlarge
      int ow = width;
      int oh = height;
      // 640x480 into 176x208: ow 176, oh 480 * 176 / 640 = 132, which already fits the height.
      if (ow > maxWidth) {
         ow = maxWidth;
         oh = height * maxWidth / width;
      }
      if (oh > maxHeight) {
         oh = maxHeight;
         ow = width * maxHeight / height;
      }
      ow = Math.max(ow, 1);
      oh = Math.max(oh, 1);

      // bs samples per block side: 1 (the DC value) when no block covers more than one output
      // pixel; a sample covers bf x bf pixels, sw x sh samples in all
      int bs = width >= ow * 8 * hmax && height >= oh * 8 * vmax ? 1 : 8;
      int bf = 8 / bs;
      int sw = (width + bf - 1) / bf;
      int sh = (height + bf - 1) / bf;

      // one MCU row of samples per component, and the output column of each sample column
      byte[][] rows = new byte[count][];
      int[] stride = new int[count];
      int[][] cmap = new int[count][sw];
      int[] xmap = new int[sw];
      // The output column holding the centre of each sample, clamped to ow - 1.
      for (int x = 0; x < sw; x++) xmap[x] = Math.min(ow - 1, (x * bf + bf / 2) * ow / width);
      for (int c = 0; c < count; c++) {
         stride[c] = mcusX * compH[c] * bs;
         rows[c] = new byte[stride[c] * compV[c] * bs];
         // Maps a full-resolution sample column to the subsampled column of this component: compH
         // 1 of hmax 2 sends column 5 to 2.
         for (int x = 0; x < sw; x++) cmap[c][x] = x * compH[c] / hmax;
      }

      // sums of the samples falling into each pixel of the current output row
      int[][] sums = new int[count][ow];
      int[] cnt = new int[ow];
      int outY = 0;
      target.initPixels(ow, oh);

      int[] pred = new int[count];
      int n = 0;
      for (int my = 0; my < mcusY; my++) {
         for (int mx = 0; mx < mcusX; mx++) {
            // After restartInterval MCUs, buffered bits are dropped and the DC predictors restart
            // at 0.
            if (restartInterval != 0 && n == restartInterval) {
               // drop the rest of the byte and read up to the RSTn marker
               do {
                  bitCount = 0;
                  fill();
               } while (marker == 0);
               bitCount = marker = n = 0;
               pred = new int[count];
            }
            n++;
            for (int i = 0; i < count; i++) {
               int c = order[i];
               for (int by = 0; by < compV[c]; by++) {
                  for (int bx = 0; bx < compH[c]; bx++) {
                     // Block column mx * compH + bx, block row by, both in bs-sample units inside
                     // the MCU row buffer.
                     pred[c] = decodeBlock(c, pred[c], rows[c], (mx * compH[c] + bx + by * stride[c]) * bs, stride[c], bs);
                  }
               }
            }
         }

         // add the sample rows of this MCU row to the output row they fall into
         for (int yy = 0; yy < vmax * bs; yy++) {
            int y = my * vmax * bs + yy;
            // The last MCU row can extend past the picture; padding rows are dropped.
            if (y >= sh) break;
            // Rows with the same oy accumulate; a row is flushed when oy changes, which relies on
            // oy never decreasing as y grows.
            int oy = Math.min(oh - 1, (y * bf + bf / 2) * oh / height);
            if (oy != outY) {
               flush(target, outY, sums, cnt);
               outY = oy;
            }
            for (int c = 0; c < count; c++) {
               byte[] row = rows[c];
               int[] sum = sums[c];
               int[] map = cmap[c];
               // Vertically subsampled components reuse one stored row for several output rows.
               int off = yy * compV[c] / vmax * stride[c];
               for (int x = 0; x < sw; x++) sum[xmap[x]] += row[off + map[x]] & 0xff;
            }
            for (int x = 0; x < sw; x++) cnt[xmap[x]]++;
         }
         progress = (my + 1) * 100 / mcusY;
      }
      flush(target, outY, sums, cnt);
   }

   /**
    * 解码一个8x8块写入样本行.
    * @return 新的DC预测值
    */
   private int decodeBlock(int c, int dc, byte[] out, int off, int stride, int bs) throws IOException {
      int[] q = quant[compQ[c]];
      int[] blk = coef;
      dc += receive(decode(compDc[c]));
      blk[0] = dc * q[0];
      for (int k = 1; k < 64; k++) {
         int rs = decode(compAc[c]);
         // The run length skips zero coefficients. The AC values are read even in DC-only mode, to
         // keep the bit stream aligned.
         k += rs >> 4;
         if ((rs & 15) == 0) {
            // EOB ends the block, ZRL skips 16 zeros
            if (rs != 0xf0) break;
            continue;
         }
         int v = receive(rs & 15);
         // Dequantized by zigzag position k and stored at the natural position.
         if (bs > 1) blk[ZIGZAG[k]] = v * q[k];
      }

      if (bs == 1) {
         // the block average
         out[off] = (byte) clamp(((blk[0] + 4) >> 3) + 128);
         return dc;
      }
      // Columns shift by 11 (13 - 2) and keep 2 extra bits; rows shift by 18 (13 + 2 + 3) to
      // remove them and the factor 8.
      for (int i = 0; i < 8; i++) idct(blk, i, 8, 11);
      for (int i = 0; i < 64; i += 8) idct(blk, i, 1, 18);
      for (int i = 0; i < 64; i++) {
         out[off + (i >> 3) * stride + (i & 7)] = (byte) clamp(blk[i] + 128);
         // Cleared because the next block writes only its nonzero coefficients.
         blk[i] = 0;
      }
      return dc;
   }

   /**
    * Integer 8-point IDCT (13-bit constants) in place on a column or row of the block; the column
    * pass keeps 2 extra bits, the row pass removes them and the factor 8.
    * @param d 块系数
    * @param o 起点
    * @param s 步长
    * @param sh 结果右移位数
    */
   private static void idct(int[] d, int o, int s, int sh) {
      int i0 = d[o];
      int i1 = d[o + s];
      int i2 = d[o + 2 * s];
      int i3 = d[o + 3 * s];
      int i4 = d[o + 4 * s];
      int i5 = d[o + 5 * s];
      int i6 = d[o + 6 * s];
      int i7 = d[o + 7 * s];
      int r = 1 << (sh - 1);
      // With only the first input nonzero, all eight outputs are equal.
      if ((i1 | i2 | i3 | i4 | i5 | i6 | i7) == 0) {
         int v = ((i0 << 13) + r) >> sh;
         for (int k = 0; k < 8; k++) d[o + k * s] = v;
         return;
      }

      // even part
      int z1 = (i2 + i6) * 4433;
      int t2 = z1 - i6 * 15137;
      int t3 = z1 + i2 * 6270;
      int t0 = (i0 + i4) << 13;
      int t1 = (i0 - i4) << 13;
      int t10 = t0 + t3 + r;
      int t13 = t0 - t3 + r;
      int t11 = t1 + t2 + r;
      int t12 = t1 - t2 + r;

      // odd part
      int z5 = (i7 + i5 + i3 + i1) * 9633;
      z1 = (i7 + i1) * -7373;
      int z2 = (i5 + i3) * -20995;
      int z3 = (i7 + i3) * -16069 + z5;
      int z4 = (i5 + i1) * -3196 + z5;
      t0 = i7 * 2446 + z1 + z3;
      t1 = i5 * 16819 + z2 + z4;
      t2 = i3 * 25172 + z2 + z3;
      t3 = i1 * 12299 + z1 + z4;

      d[o] = (t10 + t3) >> sh;
      d[o + 7 * s] = (t10 - t3) >> sh;
      d[o + s] = (t11 + t2) >> sh;
      d[o + 6 * s] = (t11 - t2) >> sh;
      d[o + 2 * s] = (t12 + t1) >> sh;
      d[o + 5 * s] = (t12 - t1) >> sh;
      d[o + 3 * s] = (t13 + t0) >> sh;
      d[o + 4 * s] = (t13 - t0) >> sh;
   }

   /**
    * 输出一行平均后的像素并清零累加.
    */
   private static void flush(ImageViewer target, int y, int[][] sums, int[] cnt) {
      for (int x = 0; x < cnt.length; x++) {
         int n = cnt[x];
         int l = (sums[0][x] + n / 2) / n;
         int rgb = l * 0x010101;
         if (sums.length == 3) {
            // YCbCr to RGB with 16-bit fixed point factors
            int cb = (sums[1][x] + n / 2) / n - 128;
            int cr = (sums[2][x] + n / 2) / n - 128;
            // JFIF conversion with 1.402, 0.344, 0.714 and 1.772 scaled by 65536, rounded.
            rgb = clamp(l + ((91881 * cr + 32768) >> 16)) << 16
                  | clamp(l + ((-22554 * cb - 46802 * cr + 32768) >> 16)) << 8
                  | clamp(l + ((116130 * cb + 32768) >> 16));
            sums[1][x] = sums[2][x] = 0;
         }
         target.setPixel(x, y, rgb);
         sums[0][x] = cnt[x] = 0;
      }
   }

   private static int clamp(int v) {
      return v < 0 ? 0 : v > 255 ? 255 : v;
   }

   /**
    * @param t 霍夫曼表序号
    * @return 下一个霍夫曼码的值
    */
   private int decode(int t) throws IOException {
      // fill leaves more than 24 bits, enough for any 16-bit code.
      if (bitCount < 16) fill();
      // Peeks the next 8 unconsumed bits.
      int e = huffLook[t][(bits >>> (bitCount - 8)) & 0xff];
      if (e != 0) {
         bitCount -= e >> 8;
         return e & 0xff;
      }
      int[] max = huffMax[t];
      for (int l = 9; l <= 16; l++) {
         int code = (bits >>> (bitCount - l)) & ((1 << l) - 1);
         if (code <= max[l]) {
            bitCount -= l;
            return huffVal[t][code + huffOff[t][l]];
         }
      }
      // corrupt data
      return 0;
   }

   /**
    * @param s 位数
    * @return 读取s位并扩展符号后的值
    */
   private int receive(int s) throws IOException {
      if (s == 0) return 0;
      if (bitCount < 16) fill();
      bitCount -= s;
      int v = (bits >>> bitCount) & ((1 << s) - 1);
      // Values below 2^(s-1) are negative: s 3, v 2 gives 2 - 8 + 1 = -5.
      return v < 1 << (s - 1) ? v - (1 << s) + 1 : v;
   }

   /**
    * 填充位缓冲到25位以上, 去掉填充的0x00; 遇到标记或文件结束后补0.
    */
   private void fill() throws IOException {
      while (bitCount <= 24) {
         int b = 0;
         if (marker == 0) {
            b = read();
            // FF 00 is a stuffed FF data byte; any other code is a marker, and the bits after it
            // are padded with zeros.
            if (b == 0xff) {
               int m;
               while ((m = read()) == 0xff);
               if (m != 0) {
                  marker = m;
                  b = 0;
               }
            } else if (b < 0) {
               // End of stream acts as EOI, so decoding pads with zeros instead of failing.
               marker = 0xd9;
               b = 0;
            }
         }
         // Older bits shift out of the int; only the low bitCount bits are unread.
         bits = bits << 8 | b;
         bitCount += 8;
      }
   }

   private int read() throws IOException {
      if (bufPos == bufLen) {
         bufPos = 0;
         // May return fewer bytes than asked; 0 or -1 ends the input.
         bufLen = in.read(buf, 0, buf.length);
         if (bufLen <= 0) {
            bufLen = 0;
            return -1;
         }
      }
      return buf[bufPos++] & 0xff;
   }

   private int read16() throws IOException {
      return read() << 8 | read();
   }

   private void skip(int n) throws IOException {
      while (n-- > 0) read();
   }
}
