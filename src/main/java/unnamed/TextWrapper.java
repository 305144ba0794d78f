/*
 * Breaks text into display lines no wider than a pixel width. Each line comes back as a Chapter
 * that holds its start offset, its length in the caller's units, and its text. The three public
 * entry points take a byte array, a string counted at two units per char, or a string counted in
 * UTF-8 bytes. Each uses fixed widths from cwidth when TextRenderer.isLoaded() or
 * BitmapFont.isBitmap() is true, and Font metrics otherwise. Every wrapper scans once, keeps runs
 * of chars from 'A' to 'z' together, splits such a run only when it is wider than a whole line,
 * and ends a line at each '\n'. Each Chapter starts where the previous one ended, beginning at the
 * offset argument.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

	/**
	 * Private so no instance can be made; every entry point is static.
	 */
	private TextWrapper() {
	}

	/** 计算指定宽度内可以容纳的字符个数 */
	private static int fitCharCount(StringBuffer text, int space, Font font) {

		// Subtracts each char's width from space in turn and stops at the first char that drives
		// it below zero, so count is the number of leading chars that fit. For example, with space
		// 10 and widths of 4 each, the remaining space goes 6, 2, -2, so the loop stops at count
		// 2. If every char fits, the result is text.length(). If space starts at zero or below, a
		// first char of positive width gives 0.
		int count = 0;
		for (count = 0; count < text.length(); count++) {
			space -= font.charWidth(text.charAt(count));
			if (space < 0) {
				break;
			}
		}

		return count;
	}

	///////////////////////////////////////////////////////////////////////////

	/** 将字节数组拆分成多行进行排版 */
	public static final Chapter[] wrapBytes(int offset, byte[] bytes, int width,
			int cwidth, Font font) {

		// In fixed-width mode the font argument is not used; in font mode cwidth is not used.
		if (TextRenderer.isLoaded() || BitmapFont.isBitmap()) {
			return wrapBytesByLength(offset, bytes, width, cwidth);
		}

		return wrapBytesByFont(offset, bytes, width, font);
	}

	/** 将字节数组拆分成多行进行排版 */
	private static Chapter[] wrapBytesByLength(int offset, byte[] bytes,
			int width, int cwidth) {

		// Lines collect in order in vector. index is the absolute offset of the line being built,
		// while length counts its bytes so far and v its width in pixels.
		Vector vector = new Vector();

		// 当前行字节数(控制字符占1个字节，普通字符最多占2个字节)
		int length = 0;

		// 单词字符个数
		int wlength = 0;

		// 当前行的宽度(控制字符不计入)
		int v = 0;

		// 下一行在字节数组中的起始位置
		int index = offset;

		// Bytes are signed, so c runs from -128 to 127, and a negative value means the byte's high
		// bit is set.
		for (int i = 0; i < bytes.length;) {
			int c = bytes[i++];

			// The range 'A' to 'z' also takes in the six punctuation chars between 'Z' and 'a'.
			// Such bytes are not placed yet; wlength just counts them until a byte outside the run
			// arrives.
			if (c >= 'A' && c <= 'z') {
				// 单词
				wlength++;
			} else if (c == '\r') {
				// 回车
				if (wlength > 0) {
					// 将未计入的单词写入
					int sv = wlength * cwidth;
					// A word wider than a full line is cut into pieces that fill the rest of the
					// current line. For example, with width 100, cwidth 12, v 30 and a 20-letter
					// word: count is 70/12 = 5, then 100/12 = 8, leaving 7 letters (84 pixels)
					// that go on to the fit test below. If count comes out 0, the current line is
					// still closed and the loop retries on an empty one.
					while (sv > width) {
						int count = (width - v) / cwidth;
						length += count;

						vector.addElement(new Chapter(index, length, null));
						index += length;

						length = 0;
						v = 0;
						sv -= count * cwidth;
						wlength -= count;
					}

					// Since '\r' ends the line, the word is emitted either with the current line
					// or as a line of its own.
					if (v + sv > width) {
						// 不在当前行
						vector.addElement(new Chapter(index, length, null));
						index += length;

						length = wlength;
						vector.addElement(new Chapter(index, length, null));
						index += length;
					} else {
						// 作为当前行处理
						length += wlength;
						vector.addElement(new Chapter(index, length, null));
						index += length;
					}

					wlength = 0;
					v = 0;
					length = 0;
				}

				// The '\r' is counted after the flush. When a word was flushed it starts the next
				// line; with no pending word it joins the current one and no line ends.
				length++;
			} else if (c == '\n') {
				// 换行
				length++;

				// 处理未计入的单字节数
				int sv = wlength * cwidth;
				// The '\n' was counted before this flush, so it stays in the line it ends. With no
				// word pending, sv is 0, the loop is skipped and the else branch still emits the
				// line, so every '\n' closes one.
				while (sv > width) {
					int count = (width - v) / cwidth;
					length += count;

					vector.addElement(new Chapter(index, length, null));
					index += length;

					length = 0;
					v = 0;
					sv -= count * cwidth;
					wlength -= count;
				}

				if (v + sv > width) {
					// 不在当前行
					vector.addElement(new Chapter(index, length, null));
					index += length;

					length = wlength;
					vector.addElement(new Chapter(index, length, null));
					index += length;

				} else {
					// 作为当前行处理
					length += wlength;
					vector.addElement(new Chapter(index, length, null));
					index += length;

				}

				wlength = 0;
				v = 0;
				length = 0;

			} else {

				// Before placing an ordinary byte, the pending word is flushed, but the line is
				// left open unless the word overflows it.
				if (wlength > 0) {
					// 不是控制字符
					int sv = wlength * cwidth;
					while (sv > width) {
						int count = (width - v) / cwidth;
						length += count;

						vector.addElement(new Chapter(index, length, null));
						index += length;

						length = 0;
						v = 0;
						sv -= count * cwidth;
						wlength -= count;
					}
					if (v + sv > width) {
						// 不在当前行
						vector.addElement(new Chapter(index, length, null));
						index += length;
						// The word begins a fresh line, so its byte count and width become that
						// line's starting totals.
						length = wlength;
						v = sv;
					} else {
						// 作为当前行处理
						v += sv;
						length += wlength;
					}
					wlength = 0;
				}

				// 处理ascii值小于128的字符的情形
				int bytesNumber = cwidth;
				// A byte with the high bit set is taken as the first of a two-byte char. It gets
				// double width, and i++ skips its second byte so that byte is never classified on
				// its own.
				if (c < 0) {
					bytesNumber = cwidth << 1;
					i++;
				}

				// The char moves to a new line only if it would overflow. It is never split, and
				// it becomes the new line's first content.
				if ((v + bytesNumber) > width) {
					// 需进入新行
					vector.addElement(new Chapter(index, length, null));
					index += length;

					// 下一行的长度：双字节字符为2，否则为1
					length = (c < 0) ? 2 : 1;
					v = bytesNumber;

				} else {
					// 增加长度
					length += (c < 0) ? 2 : 1;
					v += bytesNumber;

				}
			}
		}

		// 检查剩余的单词字节数
		if (wlength > 0) {
			// 先计入单词字节数
			int sv = wlength * cwidth;

			// End of input runs the same word flush. Nothing follows, so index is not advanced
			// after the last add.
			while (sv > width) {
				// 当前行还能放下的字符数
				int count = (width - v) / cwidth;
				length += count;

				// 写入分割的字符串
				vector.addElement(new Chapter(index, length, null));
				index += length;

				// 新行长度清零
				length = 0;

				v = 0;
				sv -= count * cwidth;
				wlength -= count;
			}

			if (v + sv > width) {
				// 放不下只能作为一行
				vector.addElement(new Chapter(index, length, null));
				index += length;
				vector.addElement(new Chapter(index, wlength, null));
			} else {
				vector.addElement(new Chapter(index, length + wlength, null));
			}
		} else {
			// 最后一行未检测
			vector.addElement(new Chapter(index, length, null));

		}

		// Each Chapter's text is decoded from its own slice of bytes. Subtracting offset maps the
		// absolute start back into the array; for example, with offset 1000, a Chapter at 1010 of
		// length 6 decodes bytes[10..15].
		Chapter[] chapters = new Chapter[vector.size()];
		byte[] buf = null;
		for (int i = 0; i < chapters.length; i++) {
			chapters[i] = (Chapter) vector.elementAt(i);
			buf = new byte[chapters[i].length];
			System.arraycopy(bytes, chapters[i].offset - offset, buf, 0,
					buf.length);
			chapters[i].text = TextRenderer.decode(buf);
		}

		return chapters;
	}

	/** 将字节数组拆分成多行进行排版 */
	private static Chapter[] wrapBytesByFont(int offset, byte[] bytes, int width,
			Font font) {

		// The whole array is decoded once and measured char by char with the font. Lengths count 1
		// per char up to 0x7f and 2 above, so the slices taken at the end match the array only
		// where each char above 0x7f came from two bytes and each other char from one.
		Vector vector = new Vector();

		int length = 0;
		int v = 0;
		int index = offset;
		// The width of this one char is used for every char from 0x7f up; chars below 0x7f are
		// measured individually.
		int charWidth = font.charWidth('\u5f20');

		// 用于记录当前行的内容
		StringBuffer text = new StringBuffer();
		// text holds the chars of the open line, and wtext holds the pending word until a char
		// outside 'A'..'z' arrives.
		StringBuffer wtext = new StringBuffer();

		char[] chars = null;
		String str = TextRenderer.decode(bytes);
		chars = str.toCharArray();
		int i = 0;
		while (i < chars.length) {
			char c = chars[i++];

			if (c >= 'A' && c <= 'z') {
				wtext.append(c);
			} else if (c == '\r') {
				if (wtext.length() > 0) {
					// 计算宽度
					int w = 0;
					// The loop tests the word against a full line, but fills only the space left
					// after v. For example, with width 60, v 20 and a word 90 wide,
					// fitCharCount(wtext, 40) gives the prefix that fits. That prefix closes the
					// line, and the rest is retried with v at 0. A prefix of 0 chars still closes
					// the line.
					while ((w = font.stringWidth(wtext.toString())) > width) {
						// 可放下的字符数
						int assigned = fitCharCount(wtext, width - v, font);

						for (int j = 0; j < assigned; j++) {
							text.append(wtext.charAt(j));
						}

						length += assigned;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;
						text.delete(0, text.length());
						wtext.delete(0, assigned);

					}

					// A word that fits is appended; either way a line is emitted here, because
					// '\r' ends it.
					if (v + w > width) {
						// 一行放不下，另起一行
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						int wlen = wtext.length();
						vector.addElement(new Chapter(index, wlen, wtext.toString()));
						index += wlen;

					} else {
						// 可以放下
						text.append(wtext.toString());

						length += wtext.length();
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;
					}

					// Clearing both buffers and zeroing v and length starts the line after the
					// '\r' empty.
					text.delete(0, text.length());
					wtext.delete(0, wtext.length());

					v = 0;
					length = 0;
				}

				// 记录长度
				length++;
			} else if (c == '\n') {
				// 记录长度
				length++;

				// 计算宽度
				int w = 0;
				// Same flush as for '\r', except the '\n' is already counted into length and the
				// line is closed even when wtext is empty.
				while ((w = font.stringWidth(wtext.toString())) > width) {
					// 可放下的字符数
					int assigned = fitCharCount(wtext, width - v, font);

					for (int j = 0; j < assigned; j++) {
						text.append(wtext.charAt(j));
					}

					length += assigned;
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					length = 0;
					v = 0;
					text = new StringBuffer();
					wtext.delete(0, assigned);
				}

				if (v + w > width) {
					// 一行放不下，另起一行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					int wlen = wtext.length();
					vector.addElement(new Chapter(index, wlen, wtext.toString()));
					index += wlen;

				} else {
					// 可以放下
					text.append(wtext.toString());

					length += wtext.length();
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
				}

				text.delete(0, text.length());
				wtext.delete(0, wtext.length());

				v = 0;
				length = 0;
			} else {

				if (wtext.length() > 0) {
					// 计算宽度
					int w = 0;
					while ((w = font.stringWidth(wtext.toString())) > width) {
						// 可放下的字符数
						int assigned = fitCharCount(wtext, width - v, font);

						for (int j = 0; j < assigned; j++) {
							text.append(wtext.charAt(j));
						}

						length += assigned;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;
						text.delete(0, text.length());
						wtext.delete(0, assigned);

					}

					// The word does not fit after the open line, so that line is closed and the
					// word starts the next one with width w.
					if (v + w > width) {
						// 一行放不下，另起一行
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = wtext.length();

						text = new StringBuffer(wtext.toString());
						v = w;
					} else {
						// 可以放下
						text.append(wtext.toString());

						v += w;
						length += wtext.length();
					}

					wtext.delete(0, wtext.length());
				}

				// 处理ascii值小于128的字符的情形
				int cw = 0;
				// Chars below 0x7f use their own font width; all others use the fixed width taken
				// above.
				if (c < 0x7f) {
					cw = font.charWidth(c);
				} else {
					cw = charWidth;
				}

				if ((v + cw) > width) {
					// 需进入新行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
					text.delete(0, text.length());
					text.append(c);

					// Chars above 0x7f count 2 toward length, others 1, to match the byte slices
					// taken at the end.
					length = (c > 0x7f) ? 2 : 1;
					v = cw;

				} else {
					// 增加长度
					text.append(c);

					length += (c > 0x7f) ? 2 : 1;
					v += cw;

				}
			}
		}

		// 检查剩余的单词字节数
		if (wtext.length() > 0) {
			// 计算宽度
			int w = 0;
			// This is the same word flush, run once for a word still pending when input ends.
			while ((w = font.stringWidth(wtext.toString())) > width) {
				// 可放下的字符数
				int assigned = fitCharCount(wtext, width - v, font);

				for (int j = 0; j < assigned; j++) {
					text.append(wtext.charAt(j));
				}

				length += assigned;
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				length = 0;
				v = 0;
				text = new StringBuffer();
				wtext.delete(0, assigned);

			}

			if (v + w > width) {
				// 一行放不下，另起一行
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				int wlen = wtext.length();
				vector.addElement(new Chapter(index, wlen, wtext.toString()));
			} else {
				// 可以放下
				text.append(wtext.toString());

				length += wtext.length();
				vector.addElement(new Chapter(index, length, text.toString()));
			}
		} else if (text.length() > 0) {
			// 最后一行未检测
			vector.addElement(new Chapter(index, length, text.toString()));
		}

		// Unlike the other wrappers, a final line with no chars is not added. When the decoded
		// text is empty, the result is an empty array.
		Chapter[] chapters = new Chapter[vector.size()];
		byte[] buf = null;
		for (int j = 0; j < chapters.length; j++) {
			chapters[j] = (Chapter) vector.elementAt(j);
			buf = new byte[chapters[j].length];
			System.arraycopy(bytes, chapters[j].offset - offset, buf, 0,
					buf.length);
			// The text built during the scan is replaced by a decode of the Chapter's byte slice.
			chapters[j].text = TextRenderer.decode(buf);
		}

		return chapters;
	}

	///////////////////////////////////////////////////////////////////////////

	/** 将字符串拆分成多行进行排版 */
	public static final Chapter[] wrapString(int offset, String text, int width,
			int cwidth, Font font) {

		// This applies the same mode choice as wrapBytes.
		if (TextRenderer.isLoaded() || BitmapFont.isBitmap()) {
			return wrapStringByLength(offset, text, width, cwidth);
		}

		return wrapStringByFont(offset, text, width, font);
	}

	/** 将字符串拆分成多行进行排版 */
	private static Chapter[] wrapStringByFont(int offset, String str, int width,
			Font font) {

		// Every char adds 2 to length, including letters, '\r' and '\n'. Offsets and lengths
		// therefore measure the text at two units per char; for example, the line "ab,c" has
		// length 8.
		Vector vector = new Vector();

		// 当前行字节数
		int length = 0;
		int v = 0;
		int index = offset;
		char[] chars = str.toCharArray();
		// The width of this one char is used for every char from 0x7f up.
		int charWidth = font.charWidth('\u5f20');

		// 用于记录当前行的内容
		StringBuffer text = new StringBuffer();
		StringBuffer wtext = new StringBuffer();

		for (int i = 0; i < chars.length;) {
			char c = chars[i++];

			if (c >= 'A' && c <= 'z') {
				wtext.append(c);
			} else if (c == '\r') {
				if (wtext.length() > 0) {
					// 计算宽度
					int w = 0;
					while ((w = font.stringWidth(wtext.toString())) > width) {
						// 可放下的字符数
						int assigned = fitCharCount(wtext, width - v, font);

						for (int j = 0; j < assigned; j++) {
							text.append(wtext.charAt(j));
						}

						// Each letter moved into the line adds 2, matching the two-per-char count
						// used everywhere else here.
						length += assigned * 2;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;
						text.delete(0, text.length());
						wtext.delete(0, assigned);

					}

					if (v + w > width) {
						// 一行放不下，另起一行
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						int wlen = wtext.length() * 2;
						vector.addElement(new Chapter(index, wlen, wtext.toString()));
						index += wlen;

					} else {
						// 可以放下
						text.append(wtext.toString());

						length += wtext.length() * 2;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;
					}

					text.delete(0, text.length());
					wtext.delete(0, wtext.length());

					v = 0;
					length = 0;
				}

				// The '\r' counts 2 and, when a word was flushed, begins the next line.
				length += 2;
			} else if (c == '\n') {
				length += 2;

				// 计算宽度
				int w = 0;
				// The '\n' is counted first and the line is always emitted, even with no word
				// pending.
				while ((w = font.stringWidth(wtext.toString())) > width) {
					// 可放下的字符数
					int assigned = fitCharCount(wtext, width - v, font);

					for (int j = 0; j < assigned; j++) {
						text.append(wtext.charAt(j));
					}

					length += assigned * 2;
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					length = 0;
					v = 0;
					text = new StringBuffer();
					wtext.delete(0, assigned);

				}

				if (v + w > width) {
					// 一行放不下，另起一行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					int wlen = wtext.length() * 2;
					vector.addElement(new Chapter(index, wlen, wtext.toString()));
					index += wlen;

				} else {
					// 可以放下
					text.append(wtext.toString());

					length += wtext.length() * 2;
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
				}

				text.delete(0, text.length());
				wtext.delete(0, wtext.length());

				v = 0;
				length = 0;
			} else {

				if (wtext.length() > 0) {
					// 计算宽度
					int w = 0;
					while ((w = font.stringWidth(wtext.toString())) > width) {
						// 可放下的字符数
						int assigned = fitCharCount(wtext, width - v, font);

						for (int j = 0; j < assigned; j++) {
							text.append(wtext.charAt(j));
						}

						length += assigned * 2;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;
						text.delete(0, text.length());
						wtext.delete(0, assigned);

					}

					// The word opens the next line; its width w and its char count times 2 become
					// that line's totals.
					if (v + w > width) {
						// 一行放不下，另起一行
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = wtext.length() * 2;

						text = new StringBuffer(wtext.toString());
						v = w;
					} else {
						// 可以放下
						text.append(wtext.toString());

						v += w;
						length += wtext.length() * 2;
					}

					wtext.delete(0, wtext.length());
				}

				// 处理ascii值小于128的字符的情形
				int cw = 0;
				// Chars below 0x7f take their font width, and all others take the fixed width.
				if (c < 0x7f) {
					cw = font.charWidth(c);
				} else {
					cw = charWidth;
				}

				if ((v + cw) > width) {

					// 需进入新行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
					text.delete(0, text.length());
					text.append(c);

					// Every char counts 2 here, whatever its width.
					length = 2;
					v = cw;

				} else {
					// 增加长度
					text.append(c);

					length += 2;
					v += cw;

				}
			}
		}

		// 检查剩余的单词字节数
		if (wtext.length() > 0) {

			// 计算宽度
			int w = 0;
			while ((w = font.stringWidth(wtext.toString())) > width) {
				// 可放下的字符数
				int assigned = fitCharCount(wtext, width - v, font);

				for (int j = 0; j < assigned; j++) {
					text.append(wtext.charAt(j));
				}

				length += assigned * 2;
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				length = 0;
				v = 0;
				text = new StringBuffer();
				wtext.delete(0, assigned);

			}

			if (v + w > width) {
				// 一行放不下，另起一行
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				int wlen = wtext.length() * 2;
				vector.addElement(new Chapter(index, wlen, wtext.toString()));
			} else {
				// 可以放下
				text.append(wtext.toString());

				length += wtext.length() * 2;
				vector.addElement(new Chapter(index, length, text.toString()));
			}
		} else {
			// 最后一行未检测
			vector.addElement(new Chapter(index, length, text.toString()));
		}

		// The text gathered during the scan is kept as is, with no decode. Empty input gives one
		// Chapter of length 0 and empty text.
		Chapter[] chapters = new Chapter[vector.size()];
		for (int i = 0; i < chapters.length; i++) {
			chapters[i] = (Chapter) vector.elementAt(i);
		}

		return chapters;
	}

	/** 将字符串拆分成多行进行排版 */
	private static Chapter[] wrapStringByLength(int offset, String str, int width,
			int cwidth) {

		// Widths come from cwidth alone: each letter is cwidth wide, chars above 0x7f are
		// 2*cwidth, and others are cwidth. Length still counts 2 per char.
		Vector vector = new Vector();

		// 用于记录当前行的内容
		StringBuffer text = new StringBuffer();
		StringBuffer wtext = new StringBuffer();

		int v = 0;
		int index = offset;
		int length = 0;
		char[] chars = str.toCharArray();

		for (int i = 0; i != chars.length;) {
			char c = chars[i++];

			if (c >= 'A' && c <= 'z') {
				wtext.append(c);
			} else if (c == '\r') {
				if (wtext.length() > 0) {
					// ww is recomputed from the shrinking word on each pass, so the loop ends once
					// what is left fits a full line.
					int ww = wtext.length() * cwidth;
					while (ww > width) {

						// th is how many letters fit in the space left. For example, with width
						// 96, v 40 and cwidth 8, th is 7; after the cut, v is 0 and the next pass
						// takes 12.
						int th = (width - v) / cwidth;
						for (int j = 0; j < th; j++) {
							text.append(wtext.charAt(j));
						}

						length += th * 2;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;

						text = new StringBuffer();
						wtext.delete(0, th);

						ww = wtext.length() * cwidth;
					}

					// The remainder goes with the current line, or else on a line of its own;
					// either way '\r' ends the line here.
					if (v + ww > width) {
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;
						vector.addElement(new Chapter(index, wtext.length() * 2, wtext
								.toString()));
						index += wtext.length() * 2;

					} else {
						text.append(wtext.toString());
						length += wtext.length() * 2;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;
					}

					text = new StringBuffer();
					wtext = new StringBuffer();
					v = 0;
					length = 0;
				}

				length += 2;
			} else if (c == '\n') {

				// 换行
				length += 2;
				// The '\n' is counted into the line it ends, and that line is emitted even with no
				// word pending.
				int ww = wtext.length() * cwidth;
				while (ww > width) {

					int th = (width - v) / cwidth;
					for (int j = 0; j < th; j++) {
						text.append(wtext.charAt(j));
					}

					length += th * 2;
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					length = 0;
					v = 0;

					text = new StringBuffer();
					wtext.delete(0, th);

					ww = wtext.length() * cwidth;
				}

				if (v + ww > width) {

					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
					vector.addElement(new Chapter(index, wtext.length() * 2, wtext
							.toString()));
					index += wtext.length() * 2;

				} else {
					text.append(wtext.toString());
					length += wtext.length() * 2;
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
				}

				text = new StringBuffer();
				wtext = new StringBuffer();
				v = 0;
				length = 0;

			} else {

				if (wtext.length() > 0) {
					int ww = wtext.length() * cwidth;
					while (ww > width) {

						int th = (width - v) / cwidth;
						for (int j = 0; j < th; j++) {
							text.append(wtext.charAt(j));
						}

						length += th * 2;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;

						text = new StringBuffer();
						wtext.delete(0, th);

						ww = wtext.length() * cwidth;
					}

					// The word opens a new line, with width ww and length of two per letter.
					if (v + ww > width) {

						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = wtext.length() * 2;

						text = new StringBuffer(wtext.toString());
						v = ww;
					} else {
						text.append(wtext.toString());
						v += ww;
						length += wtext.length() * 2;
					}

					wtext = new StringBuffer();
				}

				// 处理ascii值小于128的字符的情形
				int cw = 0;
				// Chars above 0x7f are drawn double width; 0x7f and below take a single cwidth.
				if (c > 0x7f) {
					cw = cwidth << 1;
				} else {
					cw = cwidth;
				}

				if ((v + cw) > width) {

					// 需进入新行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					text = new StringBuffer();
					text.append(c);

					// The char that did not fit becomes the new line's only content.
					length = 2;
					v = cw;

				} else {

					// 增加长度
					text.append(c);

					length += 2;
					v += cw;

				}
			}
		}

		// 检查剩余的单词字节数
		if (wtext.length() > 0) {

			int ww = wtext.length() * cwidth;

			// This is the same word flush, run for a word still pending at the end of input.
			while (ww > width) {

				int th = (width - v) / cwidth;
				for (int j = 0; j < th; j++) {
					text.append(wtext.charAt(j));
				}

				length += th * 2;
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				length = 0;
				v = 0;

				text = new StringBuffer();
				wtext.delete(0, th);

				ww = wtext.length() * cwidth;

			}

			if (v + ww > width) {

				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;
				vector.addElement(new Chapter(index, wtext.length() * 2, wtext
						.toString()));
			} else {

				text.append(wtext.toString());
				length += wtext.length() * 2;
				vector.addElement(new Chapter(index, length, text.toString()));

			}

		} else {

			vector.addElement(new Chapter(index, length, text.toString()));
		}

		// Empty input gives a single Chapter with length 0 and empty text.
		Chapter[] chapters = new Chapter[vector.size()];

		for (int i = 0; i < chapters.length; i++) {
			chapters[i] = (Chapter) vector.elementAt(i);

		}

		return chapters;
	}

	///////////////////////////////////////////////////////////////////////////

	/** 拆分utf8格式字符串 */
	public static final Chapter[] wrapUtf8(int offset, String text, int width,
			int cwidth, Font font) {

		// This applies the same mode choice as wrapBytes.
		if (TextRenderer.isLoaded() || BitmapFont.isBitmap()) {
			return wrapUtf8ByLength(offset, text, width, cwidth);
		}

		return wrapUtf8ByFont(offset, text, width, font);
	}

	/** 拆分utf8格式字符串 */
	private static final Chapter[] wrapUtf8ByLength(int offset, String str,
			int width, int cwidth) {

		// Lengths count UTF-8 bytes. Letters, '\r' and '\n' each add 1, and any other char adds
		// the byte count worked out below. Widths come from cwidth, doubled for chars above 0x7f.
		Vector vector = new Vector();

		// 用于记录当前行的内容
		StringBuffer text = new StringBuffer();
		StringBuffer wtext = new StringBuffer();

		int v = 0;
		int index = offset;
		int length = 0;
		char[] chars = str.toCharArray();

		for (int i = 0; i != chars.length;) {
			char c = chars[i++];

			if (c >= 'A' && c <= 'z') {
				wtext.append(c);
			} else if (c == '\r') {

				if (wtext.length() > 0) {
					int ww = wtext.length() * cwidth;
					while (ww > width) {

						int th = (width - v) / cwidth;
						for (int j = 0; j < th; j++) {
							text.append(wtext.charAt(j));
						}

						// Letters are single bytes, so th letters add th to the byte count.
						length += th;

						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;

						text = new StringBuffer();
						wtext.delete(0, th);

						ww = wtext.length() * cwidth;
					}

					// If the remainder cannot follow the open line, it is emitted as its own line,
					// with its letter count as the length.
					if (v + ww > width) {

						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						vector.addElement(new Chapter(index, wtext.length(), wtext
								.toString()));
						index += wtext.length();

					} else {

						text.append(wtext.toString());
						length += wtext.length();

						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;
					}

					text = new StringBuffer();
					wtext = new StringBuffer();
					v = 0;
					length = 0;

				}

				// 记录回车占用的字节数
				length++;

			} else if (c == '\n') {

				// 换行
				length++;

				// The '\n' is already counted, and the line is emitted even when no word is
				// pending.
				int ww = wtext.length() * cwidth;
				while (ww > width) {

					int th = (width - v) / cwidth;
					for (int j = 0; j < th; j++) {
						text.append(wtext.charAt(j));
					}

					length += th;

					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					length = 0;
					v = 0;

					text = new StringBuffer();
					wtext.delete(0, th);

					ww = wtext.length() * cwidth;
				}

				if (v + ww > width) {

					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
					vector.addElement(new Chapter(index, wtext.length(), wtext
							.toString()));

					index += wtext.length();

				} else {
					text.append(wtext.toString());
					length += wtext.length();

					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
				}

				text = new StringBuffer();
				wtext = new StringBuffer();
				v = 0;
				length = 0;

			} else {

				if (wtext.length() > 0) {
					int ww = wtext.length() * cwidth;
					while (ww > width) {

						int th = (width - v) / cwidth;
						for (int j = 0; j < th; j++) {
							text.append(wtext.charAt(j));
						}

						length += th;

						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;

						text = new StringBuffer();
						wtext.delete(0, th);

						ww = wtext.length() * cwidth;
					}

					// The word starts a new line, so its width ww and its letter count become that
					// line's totals.
					if (v + ww > width) {

						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = wtext.length();
						text = new StringBuffer(wtext.toString());
						v = ww;

					} else {

						text.append(wtext.toString());
						v += ww;

						length += wtext.length();
					}

					wtext = new StringBuffer();
				}

				// 处理ascii值小于128的字符的情形
				int cw = 0;
				// For example, with cwidth 8, the char 0xe9 is 16 wide and adds 2 to length, while
				// '!' is 8 wide and adds 1.
				if (c > 0x7f) {
					cw = cwidth << 1;
				} else {
					cw = cwidth;
				}

				// This is the UTF-8 length of the char. A Java char never exceeds 0xffff, so the
				// branches past 0xffff are never taken. A surrogate pair stands for one 4-byte
				// sequence: its high half counts 4 and its low half 0.
				int strLength = 0;
				if (c <= 0x7f) {
					strLength = 1;
				} else if (c <= 0x7ff) {
					strLength = 2;

				} else if (c >= 0xd800 && c <= 0xdfff) {
					strLength = c < 0xdc00 ? 4 : 0;

				} else if (c <= 0xffff) {
					strLength = 3;

				} else if (c <= 0x1fffff) {
					strLength = 4;

				} else if (c <= 0x3ffffff) {
					strLength = 5;

				} else {
					strLength = 6;

				}

				// The char moves to a new line only when it overflows. Its byte count then starts
				// that line's length.
				if ((v + cw) > width) {

					// 需进入新行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					text = new StringBuffer();
					text.append(c);

					length = strLength;
					v = cw;

				} else {

					// 增加长度
					text.append(c);
					length += strLength;
					v += cw;

				}
			}
		}

		// 检查剩余的单词字节数
		if (wtext.length() > 0) {

			int ww = wtext.length() * cwidth;

			// This is the same word flush, run for a word still pending at the end of input.
			while (ww > width) {

				int th = (width - v) / cwidth;
				for (int j = 0; j < th; j++) {
					text.append(wtext.charAt(j));
				}

				length += th;

				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				length = 0;
				v = 0;

				text = new StringBuffer();
				wtext.delete(0, th);

				ww = wtext.length() * cwidth;

			}

			if (v + ww > width) {
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;
				vector.addElement(new Chapter(index, wtext.length(), wtext
						.toString()));
			} else {
				text.append(wtext.toString());
				length += wtext.length();
				vector.addElement(new Chapter(index, length, text.toString()));
			}

		} else {
			vector.addElement(new Chapter(index, length, text.toString()));
		}

		// Empty input gives one Chapter of length 0 and empty text.
		Chapter[] result = new Chapter[vector.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = (Chapter) vector.elementAt(i);

		}

		return result;
	}

	/** 拆分utf8格式字符串 */
	private static Chapter[] wrapUtf8ByFont(int offset, String str, int width,
			Font font) {

		// Widths come from the font, while lengths count UTF-8 bytes, as in wrapUtf8ByLength.
		Vector vector = new Vector();

		int length = 0;
		int v = 0;
		int index = offset;
		// The width of this one char is used for every char from 0x7f up.
		int charWidth = font.charWidth('\u5f20');

		// 用于记录当前行的内容
		StringBuffer text = new StringBuffer();
		StringBuffer wtext = new StringBuffer();

		char[] chars = null;
		chars = str.toCharArray();
		int i = 0;
		while (i < chars.length) {
			char c = chars[i++];

			if (c >= 'A' && c <= 'z') {
				wtext.append(c);
			} else if (c == '\r') {
				if (wtext.length() > 0) {
					// 计算宽度
					int w = 0;
					// The loop cuts a word wider than a full line, filling the space left after v.
					// The prefix that fits adds its char count, which is its byte count since
					// letters are single bytes.
					while ((w = font.stringWidth(wtext.toString())) > width) {
						// 可放下的字符数
						int assigned = fitCharCount(wtext, width - v, font);

						for (int j = 0; j < assigned; j++) {
							text.append(wtext.charAt(j));
						}

						length += assigned;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;
						text.delete(0, text.length());
						wtext.delete(0, assigned);

					}

					// A word that cannot follow the open line is emitted alone. Either way the
					// line closes here, because '\r' ends it.
					if (v + w > width) {
						// 一行放不下，另起一行
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						int wlen = wtext.length();
						vector.addElement(new Chapter(index, wlen, wtext.toString()));
						index += wlen;

					} else {
						// 可以放下
						text.append(wtext.toString());

						length += wtext.length();
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;
					}

					text.delete(0, text.length());
					wtext.delete(0, wtext.length());

					v = 0;
					length = 0;
				}

				// 记录长度
				length++;
			} else if (c == '\n') {
				// 记录长度
				length++;

				// 计算宽度
				int w = 0;
				// The '\n' already counts 1, and the line closes even with no word pending.
				while ((w = font.stringWidth(wtext.toString())) > width) {
					// 可放下的字符数
					int assigned = fitCharCount(wtext, width - v, font);

					for (int j = 0; j < assigned; j++) {
						text.append(wtext.charAt(j));
					}

					length += assigned;
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					length = 0;
					v = 0;
					text = new StringBuffer();
					wtext.delete(0, assigned);
				}

				if (v + w > width) {
					// 一行放不下，另起一行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;

					int wlen = wtext.length();
					vector.addElement(new Chapter(index, wlen, wtext.toString()));
					index += wlen;

				} else {
					// 可以放下
					text.append(wtext.toString());

					length += wtext.length();
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
				}

				text.delete(0, text.length());
				wtext.delete(0, wtext.length());

				v = 0;
				length = 0;
			} else {

				if (wtext.length() > 0) {
					// 计算宽度
					int w = 0;
					while ((w = font.stringWidth(wtext.toString())) > width) {
						// 可放下的字符数
						int assigned = fitCharCount(wtext, width - v, font);

						for (int j = 0; j < assigned; j++) {
							text.append(wtext.charAt(j));
						}

						length += assigned;
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = 0;
						v = 0;
						text.delete(0, text.length());
						wtext.delete(0, assigned);

					}

					// The word opens the next line with width w and one byte per letter.
					if (v + w > width) {
						// 一行放不下，另起一行
						vector.addElement(new Chapter(index, length, text.toString()));
						index += length;

						length = wtext.length();

						text = new StringBuffer(wtext.toString());
						v = w;
					} else {
						// 可以放下
						text.append(wtext.toString());

						v += w;
						length += wtext.length();
					}

					wtext.delete(0, wtext.length());
				}

				// 处理ascii值小于128的字符的情形
				int cw = 0;
				// Chars below 0x7f are measured by the font, and all others take the fixed width
				// found above.
				if (c < 0x7f) {
					cw = font.charWidth(c);
				} else {
					cw = charWidth;
				}

				// This is the UTF-8 length of the char. A Java char is at most 0xffff, so the
				// result is 1, 2 or 3, or for a surrogate pair (one 4-byte sequence) 4 for its
				// high half and 0 for its low half.
				int strLength = 0;
				if (c <= 0x7f) {
					strLength = 1;
				} else if (c <= 0x7ff) {
					strLength = 2;

				} else if (c >= 0xd800 && c <= 0xdfff) {
					strLength = c < 0xdc00 ? 4 : 0;

				} else if (c <= 0xffff) {
					strLength = 3;

				} else if (c <= 0x1fffff) {
					strLength = 4;

				} else if (c <= 0x3ffffff) {
					strLength = 5;

				} else {
					strLength = 6;

				}

				// When the char would overflow, it starts the next line, and its UTF-8 byte count
				// becomes that line's length.
				if ((v + cw) > width) {
					// 需进入新行
					vector.addElement(new Chapter(index, length, text.toString()));
					index += length;
					text.delete(0, text.length());
					text.append(c);

					length = strLength;
					v = cw;

				} else {
					// 增加长度
					text.append(c);

					length += strLength;
					v += cw;

				}
			}
		}

		// 检查剩余的单词字节数
		if (wtext.length() > 0) {
			// 计算宽度
			int w = 0;
			// This is the same word flush, run for a word still pending at the end of input.
			while ((w = font.stringWidth(wtext.toString())) > width) {
				// 可放下的字符数
				int assigned = fitCharCount(wtext, width - v, font);

				for (int j = 0; j < assigned; j++) {
					text.append(wtext.charAt(j));
				}

				length += assigned;
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				length = 0;
				v = 0;
				text = new StringBuffer();
				wtext.delete(0, assigned);

			}

			if (v + w > width) {
				// 一行放不下，另起一行
				vector.addElement(new Chapter(index, length, text.toString()));
				index += length;

				int wlen = wtext.length();
				vector.addElement(new Chapter(index, wlen, wtext.toString()));
			} else {
				// 可以放下
				text.append(wtext.toString());

				length += wtext.length();
				vector.addElement(new Chapter(index, length, text.toString()));
			}
		} else {
			// 最后一行未检测
			vector.addElement(new Chapter(index, length, text.toString()));
		}

		// Empty input gives one Chapter of length 0 and empty text.
		Chapter[] result = new Chapter[vector.size()];
		for (int j = 0; j < result.length; j++) {
			result[j] = (Chapter) vector.elementAt(j);
		}

		return result;
	}
}
