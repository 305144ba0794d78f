/*
 * Displays a Palm text (.pdb) book one decoded record at a time. Opening parses the 78-byte header
 * and the record list, and reads the compression mode and per-record text size from record 0. It
 * then loads the record that holds the saved text offset. Each loaded record is decoded into data,
 * after any bytes carried over from the previous page, and wrapped into chapters: display lines
 * whose offsets are absolute positions in the text. The key handlers move cursor over these lines
 * and load the next or previous record when a step would run past either end. Closing stores the
 * top line's offset as the bookmark.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class PdbTextView extends ReaderCanvas {
	/**
	 * Set by the backward moves so that loadCurrentPage puts the cursor on the last screen of the
	 * newly loaded record instead of searching for offset.
	 */
	private boolean backward = false;
	private BookHeader header = null;
	/**
	 * Record 0 details: offset is its position in the file, length holds the mode that
	 * decodeRecord tests, and flags holds the text size of each record.
	 */
	private IndexEntry recordInfo = null;
	/**
	 * Lists text records 1 onward, so index 0 here is record 1 of the file.
	 */
	private RecordOffset[] recordOffsets = new RecordOffset[0];
	/**
	 * Text offset of the first byte in data, moved back by the number of carried-over bytes.
	 */
	private int pageStart = 0;
	private int progress = 0;
	private int recordIndex = 0;
	private int lineHeight = 0;

	public PdbTextView(FileList fileList, String path, byte mode) {
		super(fileList, path, mode);
		MenuEntry[] entries = {
			new MenuEntry(Localizer.translate("Open")),
			new MenuEntry(Localizer.translate("bgImage"), new MenuEntry[] { MainScreen.enableItem, MainScreen.disableItem }),
			new MenuEntry(Localizer.translate("Close"))
		};
		PopupMenu menu = new PopupMenu(this, entries);
		setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), menu);
		setTitle(path.substring(path.lastIndexOf('/') + 1));
		titleIcon = FileManager.pdbIcon;
		recalculateLayout();
		open(path, mode);
	}

	public synchronized final void open(String path, byte mode) {
		super.setBook(path, mode);
		setTitle(path.substring(path.lastIndexOf('/') + 1));
		if (backgroundCache == null)
			loadBackground();
		if (!BitmapFont.isBitmap() || !TextRenderer.isLoaded()) {
			Anyview.applySettings();
			recalculateLayout();
		}
		FileRecord record = BookmarkManager.getInstance().findBookmark(path);
		file = new FileFacade(path);
		// Files under 1024 bytes are rejected before any header parsing.
		if (file.getSize() < 1024L) {
			showContent = false;
			this.caption = Localizer.translate("incorrect .pdb file");
			return;
		}
		// After these 78 bytes, the next reads start at the record list.
		data = file.readBytes(78);
		parseHeader();
		// Only headers whose attributes are divisible by 8, with type TEXt and creator REAd, are
		// opened; anything else shows the type/creator pair in the caption.
		if (header.attributes % 8 == 0 && header.type.equals("TEXt") && header.creator.equals("REAd")) {
			recordInfo = new IndexEntry();
			byte[] offsetBytes = file.readBytes(4);
			recordInfo.offset = Util.bytesToInt(offsetBytes);
			// Skips the other four bytes of record 0's eight-byte list entry.
			file.readBytes(4);
			recordOffsets = new RecordOffset[header.recordCount - 1];
			for (int index = 0; index < recordOffsets.length; index++) {
				byte[] entryBytes = file.readBytes(8);
				recordOffsets[index] = new RecordOffset(entryBytes);
			}
			// Each length is the gap to the next offset: offsets 1000 and 5200 give a length of
			// 4200. The last record runs to the end of the file.
			for (int index = 0; index < recordOffsets.length - 1; index++) {
				int size = recordOffsets[index + 1].offset - recordOffsets[index].offset;
				recordOffsets[index].length = size;
			}
			recordOffsets[recordOffsets.length - 1].length = (int)file.getSize() - recordOffsets[recordOffsets.length - 1].offset;
			file.seek(recordInfo.offset);
			byte[] infoBytes = file.readBytes(16);
			// Bytes 0-1 of record 0, read big-endian; decodeRecord treats the value 2 as
			// compressed.
			recordInfo.length = (short) (((infoBytes[0] & 0xff) << 8) | infoBytes[1] & 0xff);
			// Bytes 10-11, read big-endian, give the text size per record, used as chunkSize and
			// as the size of the decode buffer.
			recordInfo.flags = (short) (((infoBytes[10] & 0xff) << 8) | infoBytes[11] & 0xff);
			chunkSize = recordInfo.flags;
			if (record != null) {
				offset = record.priority;
				// a text offset: the records hold up to one record size of text each
				offset = offset >= recordOffsets.length * recordInfo.flags ? 0 : offset;
			}
			// Example: with 4096-byte records, a saved offset of 10000 selects record index 2,
			// whose text starts at 8192.
			recordIndex = offset / recordInfo.flags;
			atStart = recordIndex == 0;
			if (recordIndex > 0) {
				pageStart = recordIndex * recordInfo.flags;
				// The previous record is decoded only to inspect its last bytes; loadCurrentPage
				// replaces data again.
				file.seek(recordOffsets[recordIndex - 1].offset);
				decodeRecord(file.readBytes(recordOffsets[recordIndex - 1].length));
				// carry over a double-byte character split at the end of the previous record
				int flag = 0;
				// flag toggles on each byte above 127 and resets on any other byte. It therefore
				// ends at 1 after an odd run of high bytes: 0x41 0xB0 0xA1 0xC4 ends at 1, so 0xC4
				// is carried.
				for (int k = 0; k < data.length; k++) {
					if ((data[k] & 0xff) > 127)
						flag = flag != 0 ? 0 : 1;
					else
						flag = 0;
				}
				if (flag != 0) {
					buffer = new byte[1];
					buffer[0] = data[data.length - 1];
				}
			}
			loadCurrentPage();
			// With a bookmark, the cursor moves to the first line at or past the saved offset. If
			// less than a screen of lines follows, the next record is loaded with the tail of this
			// one carried over.
			if (record != null) {
				cursor = 0;
				while (cursor < chapters.length && chapters[cursor].offset < offset)
					cursor++;
				if ((cursor + lineCount) > chapters.length - 1) {
					offset = chapters[cursor].offset;
					advancePage();
				}
			}
		} else {
			showContent = false;
			this.caption = Localizer.translateWithArgs("can't open % format file!", new String[] { new StringBuffer(String.valueOf(header.type)).append("/").append(header.creator).toString() });
		}
	}

	/**
	 * Leaves header unchanged unless exactly 78 bytes were read.
	 */
	private void parseHeader() {
		if (data == null || data.length != 78)
			return;
		header = new BookHeader(data);
	}

	public final void releaseResources() {
		if (file != null)
			file.close();
		// Stores the reading position only when a book was actually shown.
		if (showContent)
			saveReadingPosition();
		super.releaseResources();
	}

	/**
	 * Loads the record at recordIndex into data, wraps it into chapters and places the cursor. The
	 * callers set offset, buffer and backward beforehand.
	 */
	private synchronized void loadCurrentPage() {
		atStart = false;
		// Once the final text record is loaded, lastChunk stops forward moves.
		lastChunk = recordIndex == recordOffsets.length - 1;
		pageStart = recordIndex * recordInfo.flags;
		file.seek(recordOffsets[recordIndex].offset);
		decodeRecord(file.readBytes(recordOffsets[recordIndex].length));
		Font font = TextRenderer.getFont();
		// fontIndex 1 to 3 picks a fixed font; any other value keeps the renderer's current font.
		switch (SettingsStore.fontIndex) {
			case 1:
				font = tinyFont;
				break;
			case 2:
				font = plainFont;
				break;
			case 3:
				font = largeFont;
				break;
		}
		// decodeRecord has put the carried-over bytes before the record
		if (buffer != null && buffer.length > 0) {
			// Example: a record starting at 8192 with one carried byte gives pageStart 8191, so
			// the carried byte keeps its own text offset.
			pageStart -= buffer.length;
		}
		// Each Chapter is a display line with an absolute text offset and a byte length.
		chapters = TextWrapper.wrapBytes(pageStart, data, contentWidth, BitmapFont.getCharWidth(), font);
		// Going forward, the cursor goes to the first line at or past offset. Going backward, it
		// goes to the last full screen: 40 lines with a lineCount of 14 give cursor 25.
		if (!backward) {
			cursor = 0;
			while (cursor < chapters.length && chapters[cursor].offset < offset)
				cursor++;
		} else {
			cursor = chapters.length - 1 - lineCount;
			cursor = cursor < 0 ? 0 : cursor;
		}
		SettingsStore.collectGarbage();
	}

	/**
	 * Carries the bytes from offset to the end of data into buffer, so the next record is decoded
	 * after them. Example: with data starting at text offset 8191, holding 4097 bytes, and offset
	 * 12000, 288 bytes are carried.
	 */
	private void advancePage() {
		// Position of offset inside data, since data begins at chapters[0].offset.
		int offset = this.offset - chapters[0].offset;
		int remainingBytes = data.length - offset;
		buffer = new byte[remainingBytes];
		System.arraycopy(data, offset, buffer, 0, remainingBytes);
		// At the last record nothing is loaded, and the current chapters stay in place.
		if (recordIndex < recordOffsets.length - 1) {
			recordIndex++;
			loadCurrentPage();
			atStart = recordIndex == 0;
			cursor = 0;
		}
	}

	/**
	 * Steps back one record and reloads it from its start with no carried bytes. Stepping below
	 * index 0 only pins the view at the top.
	 */
	private synchronized void retreatPage() {
		recordIndex--;
		if (recordIndex < 0) {
			atStart = true;
			recordIndex = 0;
			cursor = 0;
			return;
		}
		offset = recordIndex * recordInfo.flags;
		buffer = new byte[0];
		loadCurrentPage();
	}

	public final int getProgressPercent() {
		if (recordOffsets == null || recordOffsets.length < 1)
			return 0;
		if (recordIndex > recordOffsets.length - 1 || recordIndex < 0)
			return 0;
		// Counts whole records: the third of 10 records shows 30.
		progress = (recordIndex + 1) * 100 / recordOffsets.length;
		return progress;
	}

	public final synchronized void paintContent(Graphics graphics, int offsetX, int scrollY) {
		// When no redraw is pending, only paintChrome runs.
		if (!needsRedraw) {
			paintChrome(graphics);
			return;
		}
		switch (SettingsStore.fontIndex) {
			case 1:
				TextRenderer.setFont(tinyFont);
				break;
			case 2:
				TextRenderer.setFont(plainFont);
				break;
			case 3:
				TextRenderer.setFont(largeFont);
				break;
		}
		graphics.setColor(SettingsStore.backgroundColor);
		int rawTop;
		// The fill starts at the content top, clipped to 0. Its height is clipped to the screen,
		// then stretched so the fill reaches the screen bottom.
		int top = (rawTop = absY + getTitleHeight() - scrollY) < 0 ? 0 : rawTop;
		int rest;
		int fillHeight;
		if ((fillHeight = (rest = height - top) > display.getScreenHeight() ? display.getScreenHeight() : rest) + top < display.getScreenHeight())
			fillHeight = display.getScreenHeight() - top;
		graphics.fillRect(absX - offsetX, top, width, fillHeight);
		// When showContent is off, the caption is drawn centered instead of text.
		if (!showContent) {
			int x = width - BitmapFont.measure(caption) >> 1;
			int y = height - BitmapFont.getLineHeight() >> 1;
			BitmapFont.setColor(SettingsStore.foregroundColor);
			BitmapFont.draw(graphics, caption, x, y);
			paintChrome(graphics);
			return;
		}
		int lineIndex = 0;
		int textY = getTitleHeight();
		int line = cursor;
		// Chapter offsets are absolute, so subtracting the first line's offset gives positions in
		// data.
		int base = chapters[0].offset;
		if (SettingsStore.showUnderline) {
			if (SettingsStore.dottedUnderline)
				graphics.setStrokeStyle(Graphics.DOTTED);
			else
				graphics.setStrokeStyle(Graphics.SOLID);
			graphics.setColor(SettingsStore.highlightColor);
		}
		if (backgroundCache != null) {
			int width = backgroundCache.getWidth();
			int height = backgroundCache.getHeight();
			// screenRotation 0 to 3 draws the cached background turned by 0, 90, 180 or 270
			// degrees, anchored at the top-left corner.
			switch (SettingsStore.screenRotation) {
				case 0:
					graphics.drawImage(backgroundCache, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					graphics.drawRegion(backgroundCache, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					graphics.drawRegion(backgroundCache, 0, 0, width, height, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					graphics.drawRegion(backgroundCache, 0, 0, width, height, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
			}
		}
		while (line < chapters.length) {
			Chapter chunk;
			byte[] chunkBytes = new byte[(chunk = chapters[line]).length];
			System.arraycopy(data, chunk.offset - base, chunkBytes, 0, chunk.length);
			// Without shadow style, each line takes the next color of lineGradient. With it, the
			// line is drawn in the second color one pixel down and right, then in the main color
			// on top.
			if (!SettingsStore.shadowStyle) {
				BitmapFont.setColor(lineGradient[lineIndex % lineGradient.length]);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin, textY);
			} else {
				BitmapFont.setColor(SettingsStore.foreground2Color);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin + 1, textY + 1);
				BitmapFont.setColor(SettingsStore.foregroundColor);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin, textY);
			}
			textY += lineHeight;
			if (SettingsStore.showUnderline)
				graphics.drawLine(leftMargin, (textY - SettingsStore.padding) + 1, contentWidth, (textY - SettingsStore.padding) + 1);
			lineIndex++;
			line++;
			// Stops after the first line whose bottom passes the viewport, so a partly visible
			// line may still be drawn.
			if (textY > viewportHeight + getTitleHeight())
				break;
		}
		int percent = getProgressPercent();
		if (chapters == null || chapters.length < 1) {
			
		} else if (cursor < chapters.length && cursor >= 0) {
			graphics.setColor(SettingsStore.indicatorColor);
			// readerIndicator 1 and 2 draw a progress bar along the top or bottom edge, 3 and 4
			// along the left or right edge. Example: a width of 240 at 50 percent reaches x = 119.
			switch (SettingsStore.readerIndicator) {
				case 1:
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.drawLine(0, getTitleHeight(), (width - 1) * percent / 100, getTitleHeight());
					break;
				case 2:
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.drawLine(0, getTitleHeight() + viewportHeight - 1, (width - 1) * percent / 100, getTitleHeight() + viewportHeight - 1);
					break;
				case 3:
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.drawLine(0, getTitleHeight(), 0, getTitleHeight() + (viewportHeight * percent / 100));
					break;
				case 4:
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.drawLine(width - 1, getTitleHeight(), width - 1, getTitleHeight() + (viewportHeight * percent / 100));
					break;
			}
			paintChrome(graphics);
		} else {
			showError(Localizer.translate("Exception"));
		}
	}

	/**
	 * Scrolls one line. When fewer than lineCount lines remain after the cursor, the step is
	 * undone on the last record; otherwise the next record is loaded from the new top line.
	 */
	public final void downPressed() {
		if (chapters == null)
			return;
		cursor++;
		if ((cursor + lineCount) > chapters.length - 1) {
			if (lastChunk) {
				cursor--;
				return;
			}
			backward = false;
			offset = chapters[cursor].offset;
			advancePage();
		}
	}

	/**
	 * Toggles the title bar and the soft keys together and resizes the text area.
	 */
	public final void onZoom() {
		showTitleBar = showSoftKeys = !showTitleBar;
		recalculateLayout();
	}

	/**
	 * Moves back one screen; running before the first line loads the previous record unless the
	 * view is already at the start.
	 */
	public final void previousPage() {
		if (chapters == null)
			return;
		cursor -= lineCount;
		if (cursor < 0) {
			if (atStart) {
				cursor = 0;
				return;
			}
			backward = true;
			retreatPage();
		}
	}

	/**
	 * On the last record, the step is undone only if cursor passed the final line, so a short last
	 * screen can still be shown.
	 */
	public final void nextPage() {
		if (chapters == null)
			return;
		cursor += lineCount;
		if ((cursor + lineCount) > chapters.length - 1) {
			if (lastChunk) {
				if (cursor > chapters.length - 1) {
					cursor -= lineCount;
					return;
				}
			} else {
				backward = false;
				offset = chapters[cursor].offset;
				advancePage();
			}
		}
	}

	/**
	 * The one-line version of previousPage.
	 */
	public final void upPressed() {
		if (chapters == null)
			return;
		cursor--;
		if (cursor < 0) {
			if (atStart) {
				cursor = 0;
				return;
			}
			backward = true;
			retreatPage();
		}
	}

	public final void key1Pressed() {
	}

	public final void key3Pressed() {
	}

	public final void key7Pressed() {
	}

	public final void key9Pressed() {
	}

	/**
	 * Inverts each RGB color by subtracting it from 0xffffff: 0x336699 becomes 0xcc9966. Calling
	 * this twice restores the colors.
	 */
	public final void cycleTheme() {
		SettingsStore.foregroundColor = 0xffffff - SettingsStore.foregroundColor;
		SettingsStore.foreground2Color = 0xffffff - SettingsStore.foreground2Color;
		SettingsStore.backgroundColor = 0xffffff - SettingsStore.backgroundColor;
		SettingsStore.highlightColor = 0xffffff - SettingsStore.highlightColor;
		SettingsStore.indicatorColor = 0xffffff - SettingsStore.indicatorColor;
		lineGradient = gradient(SettingsStore.foregroundColor, SettingsStore.foreground2Color, lineCount);
	}

	/**
	 * Saves the offset of the top visible line as the bookmark's priority, creating a record with
	 * the file size and format if none exists.
	 */
	public final void saveReadingPosition() {
		if (!showContent || file == null)
			return;
		FileRecord record;
		if ((record = BookmarkManager.getInstance().findBookmark(bookFileName)) == null)
			record = new FileRecord(bookFileName, file.getSize(), bookFormat);
		try {
			record.priority = chapters[cursor].offset;
			BookmarkManager.getInstance().addBookmark(record);
		} catch (Exception e1) {
			showError(new StringBuffer("1031:").append(e1.toString()).toString());
		}
	}

	public final void recalculateLayout() {
		width = display.getScreenWidth();
		height = display.getScreenHeight();
		viewportHeight = height - getBottomBarHeight() - getTitleHeight();
		lineHeight = BitmapFont.getLineHeight() + SettingsStore.padding;
		// Example: a viewport of 280, font height 16 and padding 4 give lineHeight 20 and 264 / 20
		// + 1 = 14 lines.
		lineCount = (viewportHeight - BitmapFont.getLineHeight()) / lineHeight + 1;
		if (SettingsStore.reserveLine) {
			lineCount--;
			lineCount = lineCount < 1 ? 1 : lineCount;
		}
		lineGradient = gradient(SettingsStore.foregroundColor, SettingsStore.foreground2Color, lineCount);
	}

	/**
	 * Menu labels are matched against the translated strings that the PopupMenu entries were built
	 * from.
	 */
	public final void onItemCommandWithArgs(Component listener, Command command, Object[] args) {
		String label = command.getLabel();
		if (listener instanceof PopupMenu) {
			if (label.equals(Localizer.translate("Open"))) {
				display.pushScreenWithTransition(FileManager.create(null, this), 3);
				FileManager.create(null, null).open(SettingsStore.lastPath, (byte) 1);
				return;
			}
			if (label.equals(Localizer.translate("Close"))) {
				// releaseResources saves the position before the main screen replaces this view.
				releaseResources();
				display.setScreen(new MainScreen());
				return;
			} else if (label.equals(MainScreen.enableItem.name)) {
				SettingsStore.backgroundMode = 1;
				loadBackground();
				return;
			} else if (label.equals(MainScreen.disableItem.name)) {
				SettingsStore.backgroundMode = 0;
				backgroundCache = null;
				SettingsStore.collectGarbage();
			}
		} else if (listener instanceof FileBrowser) {
			// A file chosen in a FileBrowser is opened through the history screen with size 0 and
			// mode 0.
			HistoryScreen.openEntry(new FileRecord((String) args[0], 0L, (byte) 0));
		}
	}

	/**
	 * Fills data with buffer followed by the decoded record; a recordInfo.length of 2 selects
	 * PalmDoc decoding, and any other value copies the record as is.
	 */
	private void decodeRecord(byte[] record) {
		if (recordInfo.length != 2) {
			// uncompressed record
			if (buffer != null && buffer.length > 0) {
				data = new byte[record.length + buffer.length];
				System.arraycopy(buffer, 0, data, 0, buffer.length);
				System.arraycopy(record, 0, data, buffer.length, record.length);
				return;
			}
			data = new byte[record.length];
			System.arraycopy(record, 0, data, 0, record.length);
			return;
		}
		// PalmDoc-compressed record
		int out = 0;
		if (buffer != null && buffer.length > 0) {
			// The output is sized for one record's text after the carried bytes.
			data = new byte[recordInfo.flags + buffer.length];
			System.arraycopy(buffer, 0, data, 0, buffer.length);
			out = buffer.length;
		} else {
			data = new byte[recordInfo.flags];
		}
		int in = 0;
		while (in < record.length) {
			byte value;
			int unsigned;
			// Codes 1 to 8 copy that many of the following bytes unchanged.
			if ((unsigned = (value = record[in++]) & 0xff) > 0 && unsigned < 9) {
				System.arraycopy(record, in, data, out, unsigned);
				out += unsigned;
				in += unsigned;
				continue;
			}
			// Code 0 and codes 9 to 127 are literal bytes.
			if (unsigned <= 127) {
				data[out++] = value;
				continue;
			}
			// Codes 192 to 255 expand to a space followed by the code with its top bit cleared.
			if (unsigned >= 192) {
				data[out++] = ' ';
				data[out++] = (byte) (value ^ 0x80);
				continue;
			}
			int pair;
			int distance;
			// Codes 128 to 191 start a two-byte back-reference. Of its low 14 bits, the top 11 are
			// a distance and the low 3 are the length minus 3. Example: 0x80 0x2A gives 42, so
			// length 5 and distance 5.
			int length = ((distance = (pair = (unsigned << 8) | (record[in++] & 0xff)) & 0x3fff) & 7) + 3;
			int from = out - (distance >>> 3);
			// Copying byte by byte lets a distance shorter than the length repeat freshly written
			// bytes.
			for (int k = 0; k < length; k++)
				data[out++] = data[from + k];
		}
		// the last record holds less than the record size
		if (out < data.length) {
			byte[] text = new byte[out];
			System.arraycopy(data, 0, text, 0, out);
			data = text;
		}
	}
}
