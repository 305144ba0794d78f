package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PdbTextView extends ReaderCanvas {
	private boolean backward = false;
	private BookHeader header = null;
	private IndexEntry recordInfo = null;
	private RecordOffset[] recordOffsets = new RecordOffset[0];
	private int pageStart = 0;
	private int progress = 0;
	private int pageIndex = 0;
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
		icon = pdbIcon;
		recalculateLayout();
		open(path, mode);
	}

	public synchronized final void open(String path, byte mode) {
		super.open(path, mode);
		setTitle(path.substring(path.lastIndexOf('/') + 1));
		if (background == null)
			loadBackground();
		if (!BitmapFont.isBitmap() || !TextRenderer.isReady()) {
			Anyview.applySettings();
			recalculateLayout();
		}
		FileRecord record = BookmarkManager.getInstance().findBookmark(path);
		store = new FileFacade(path);
		if (store.getSize() < 1024L) {
			showHeader = false;
			this.path = Localizer.translate("incorrect .pdb file");
			return;
		}
		data = store.readBytes(78);
		parseHeader();
		if (header.layoutMode % 8 == 0 && header.language.equals("TEXt") && header.encoding.equals("REAd")) {
			recordInfo = new IndexEntry();
			Object unused = null;
			byte[] offsetBytes = store.readBytes(4);
			recordInfo.offset = toInt(offsetBytes);
			store.readBytes(4);
			recordOffsets = new RecordOffset[header.pageSize - 1];
			for (int index = 0; index < recordOffsets.length; index++) {
				byte[] entryBytes = store.readBytes(8);
				recordOffsets[index] = new RecordOffset(entryBytes);
			}
			for (int index = 0; index < recordOffsets.length - 1; index++) {
				int size = recordOffsets[index + 1].offset - recordOffsets[index].offset;
				recordOffsets[index].length = size;
			}
			recordOffsets[recordOffsets.length - 1].length = (int)store.getSize() - recordOffsets[recordOffsets.length - 1].offset;
			store.seek(recordInfo.offset);
			byte[] infoBytes = store.readBytes(16);
			recordInfo.length = (short) (((infoBytes[0] & 0xff) << 8) | infoBytes[1] & 0xff);
			recordInfo.flags = (short) (((infoBytes[10] & 0xff) << 8) | infoBytes[11] & 0xff);
			bufferSize = recordInfo.flags;
			if (record != null) {
				scrollOffset2 = record.priority;
				scrollOffset2 = scrollOffset2 >= store.getSize() ? 0 : scrollOffset2;
			}
			pageIndex = scrollOffset2 / recordInfo.flags;
			enabled = pageIndex == 0;
			if (pageIndex > 0) {
				pageStart = pageIndex * recordInfo.flags;
				store.seek(recordOffsets[pageIndex - 1].offset);
				decodeRecord(store.readBytes(recordOffsets[pageIndex - 1].length));
				// carry over a double-byte character split at the end of the previous record
				int flag = 0;
				for (int k = 0; k < data.length; k++) {
					int value;
					if ((value = data[k] & 0xff) > 127)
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
			if (record != null) {
				cursor = 0;
				while (cursor < chapters.length && chapters[cursor].offset < scrollOffset2)
					cursor++;
				if ((cursor + lineCount) > chapters.length - 1) {
					scrollOffset2 = chapters[cursor].offset;
					advancePage();
				}
			}
		} else {
			showHeader = false;
			this.path = Localizer.translateWithArgs("can't open % format file!", new String[] { new StringBuffer(String.valueOf(header.language)).append("/").append(header.encoding).toString() });
		}
	}

	private void parseHeader() {
		if (data == null || data.length != 78)
			return;
		header = new BookHeader(data);
	}

	public final void releaseResources() {
		if (store != null)
			store.close();
		if (showHeader)
			paintContent();
		super.releaseResources();
	}

	private synchronized void loadCurrentPage() {
		enabled = false;
		pageStart = pageIndex * recordInfo.flags;
		store.seek(recordOffsets[pageIndex].offset);
		decodeRecord(store.readBytes(recordOffsets[pageIndex].length));
		Font font = TextRenderer.getFont();
		switch (fontIndex) {
			case 1:
				font = fontLarge;
				break;
			case 2:
				font = fontMedium;
				break;
			case 3:
				font = fontSmall;
				break;
		}
		if (buffer != null && buffer.length > 0) {
			pageStart -= buffer.length;
			byte[] combined = new byte[data.length + buffer.length];
			System.arraycopy(buffer, 0, combined, 0, buffer.length);
			System.arraycopy(data, 0, combined, buffer.length, data.length);
			data = new byte[combined.length];
			System.arraycopy(combined, 0, data, 0, combined.length);
		}
		chapters = TextWrapper.wrapBytes(pageStart, data, contentWidth, BitmapFont.getCharWidth(), font);
		if (!backward) {
			cursor = 0;
			while (cursor < chapters.length && chapters[cursor].offset < scrollOffset2)
				cursor++;
		} else {
			cursor = chapters.length - 1 - lineCount;
			cursor = cursor < 0 ? 0 : cursor;
		}
		collectGarbage();
	}

	private void advancePage() {
		int offset = scrollOffset2 - chapters[0].offset;
		int remainingBytes = data.length - offset;
		buffer = new byte[remainingBytes];
		System.arraycopy(data, offset, buffer, 0, remainingBytes);
		if (pageIndex < recordOffsets.length - 1) {
			pageIndex++;
			running = pageIndex == recordOffsets.length - 1;
			loadCurrentPage();
			enabled = pageIndex == 0;
			cursor = 0;
		}
	}

	private synchronized void retreatPage() {
		pageIndex--;
		if (pageIndex < 0) {
			enabled = true;
			pageIndex = 0;
			return;
		}
		scrollOffset2 = pageIndex * recordInfo.flags;
		buffer = new byte[0];
		loadCurrentPage();
	}

	public final int getProgressPercent() {
		if (recordOffsets == null || recordOffsets.length < 1)
			return 0;
		if (pageIndex > recordOffsets.length - 1 || pageIndex < 0)
			return 0;
		progress = (pageIndex + 1) * 100 / recordOffsets.length;
		return progress;
	}

	public final synchronized void paintContent(Graphics graphics, int offsetX, int scrollY) {
		if (!needsRepaint) {
			paintChrome(graphics);
			return;
		}
		switch (fontIndex) {
			case 1:
				TextRenderer.setFont(fontLarge);
				break;
			case 2:
				TextRenderer.setFont(fontMedium);
				break;
			case 3:
				TextRenderer.setFont(fontSmall);
				break;
		}
		graphics.setColor(backgroundColor);
		int rawTop;
		int top = (rawTop = viewTop + getTitleHeight() - scrollY) < 0 ? 0 : rawTop;
		int rest;
		int fillHeight;
		if ((fillHeight = (rest = totalHeight - top) > navigator.getHeight() ? navigator.getHeight() : rest) + top < navigator.getHeight())
			fillHeight = navigator.getHeight() - top;
		graphics.fillRect(originX - offsetX, top, canvasWidth, fillHeight);
		if (!showHeader) {
			int x = canvasWidth - BitmapFont.measure(path) >> 1;
			int y = canvasHeight - BitmapFont.getLineHeight() >> 1;
			BitmapFont.setColor(paddingTop);
			BitmapFont.draw(graphics, path, x, y);
			paintChrome(graphics);
			return;
		}
		int lineIndex = 0;
		int textY = getTitleHeight();
		int line = cursor;
		int base = chapters[0].offset;
		if (showBorder) {
			if (showIcons)
				graphics.setStrokeStyle(1);
			else
				graphics.setStrokeStyle(0);
			graphics.setColor(highlightColor);
		}
		if (background != null) {
			int width = background.getWidth();
			int height = background.getHeight();
			switch (scrollMode) {
				case 0:
					graphics.drawImage(background, 0, 0, 20);
					break;
				case 1:
					graphics.drawRegion(background, 0, 0, width, height, 5, 0, 0, 20);
					break;
				case 2:
					graphics.drawRegion(background, 0, 0, width, height, 3, 0, 0, 20);
					break;
				case 3:
					graphics.drawRegion(background, 0, 0, width, height, 6, 0, 0, 20);
					break;
			}
		}
		while (line < chapters.length) {
			Chapter chunk;
			byte[] chunkBytes = new byte[(chunk = chapters[line]).length];
			System.arraycopy(data, chunk.offset - base, chunkBytes, 0, chunk.length);
			if (!flashCursor) {
				BitmapFont.setColor(gradient[lineIndex % gradient.length]);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin, textY);
			} else {
				BitmapFont.setColor(paddingBottom);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin + 1, textY + 1);
				BitmapFont.setColor(paddingTop);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin, textY);
			}
			textY += lineHeight;
			if (showBorder)
				graphics.drawLine(leftMargin, (textY - padding) + 1, contentWidth, (textY - padding) + 1);
			lineIndex++;
			line++;
			if (textY > viewHeight + getTitleHeight())
				break;
		}
		int percent = getProgressPercent();
		if (chapters == null || chapters.length < 1) {
			
		} else if (cursor < chapters.length && cursor >= 0) {
			graphics.setColor(textColor);
			switch (keyRepeat) {
				case 1:
					graphics.setStrokeStyle(0);
					graphics.drawLine(0, getTitleHeight(), (canvasWidth - 1) * percent / 100, getTitleHeight());
					break;
				case 2:
					graphics.setStrokeStyle(0);
					graphics.drawLine(0, getTitleHeight() + viewHeight - 1, (canvasWidth - 1) * percent / 100, getTitleHeight() + viewHeight - 1);
					break;
				case 3:
					graphics.setStrokeStyle(0);
					graphics.drawLine(0, getTitleHeight(), 0, getTitleHeight() + (viewHeight * percent / 100));
					break;
				case 4:
					graphics.setStrokeStyle(0);
					graphics.drawLine(canvasWidth - 1, getTitleHeight(), canvasWidth - 1, getTitleHeight() + (viewHeight * percent / 100));
					break;
			}
			paintChrome(graphics);
		} else {
			showError(Localizer.translate("Exception"));
		}
	}

	public final void onBack() {
		if (chapters == null)
			return;
		cursor++;
		if ((cursor + lineCount) > chapters.length - 1) {
			if (running) {
				cursor--;
				return;
			}
			backward = false;
			scrollOffset2 = chapters[cursor].offset;
			advancePage();
		}
	}

	public final void onZoom() {
		zoomed = zoomedLayout = !zoomed;
		recalculateLayout();
	}

	public final void previousPage() {
		if (chapters == null)
			return;
		cursor -= lineCount;
		if (cursor < 0) {
			if (enabled) {
				cursor = 0;
				return;
			}
			backward = true;
			retreatPage();
		}
	}

	public final void nextPage() {
		if (chapters == null)
			return;
		cursor += lineCount;
		if ((cursor + lineCount) > chapters.length - 1) {
			if (running) {
				if (cursor > chapters.length - 1) {
					cursor -= lineCount;
					return;
				}
			} else {
				backward = false;
				scrollOffset2 = chapters[cursor].offset;
				advancePage();
			}
		}
	}

	public final void onSelect2() {
		if (chapters == null)
			return;
		cursor--;
		if (cursor < 0) {
			if (enabled) {
				cursor = 0;
				return;
			}
			backward = true;
			retreatPage();
		}
	}

	public final void onKeyUp() {
	}

	public final void onKeyDown() {
	}

	public final void onKeyLeft() {
	}

	public final void onKeyRight() {
	}

	public final void cycleTheme() {
		paddingTop = 0xffffff - paddingTop;
		paddingBottom = 0xffffff - paddingBottom;
		backgroundColor = 0xffffff - backgroundColor;
		highlightColor = 0xffffff - highlightColor;
		textColor = 0xffffff - textColor;
		gradient = interpolateColors(paddingTop, paddingBottom, lineCount);
	}

	public final void paintContent() {
		if (!showHeader || store == null)
			return;
		FileRecord record;
		if ((record = BookmarkManager.getInstance().findBookmark(fileName)) == null)
			record = new FileRecord(fileName, store.getSize(), mode);
		try {
			record.priority = chapters[cursor].offset;
			BookmarkManager.getInstance().addBookmark(record);
		} catch (Exception e1) {
			showError(new StringBuffer("1031:").append(e1.toString()).toString());
		}
	}

	public final void recalculateLayout() {
		canvasWidth = navigator.getWidth();
		canvasHeight = navigator.getHeight();
		viewHeight = canvasHeight - getBottomBarHeight() - getTitleHeight();
		lineHeight = BitmapFont.getLineHeight() + padding;
		lineCount = (viewHeight - BitmapFont.getLineHeight()) / lineHeight + 1;
		if (doubleBuffer) {
			lineCount--;
			lineCount = lineCount < 1 ? 1 : lineCount;
		}
		gradient = interpolateColors(paddingTop, paddingBottom, lineCount);
	}

	public final void onCommand(CommandListener2 listener, Command command, Object[] args) {
		String label = command.getLabel();
		if (listener instanceof PopupMenu) {
			if (label.equals(Localizer.translate("Open"))) {
				navigator.push(Constants.create((Panel) null, (Panel) this), 3);
				Constants.create((Panel) null, (Panel) null).open(gateway, (byte) 1);
				return;
			}
			if (label.equals(Localizer.translate("Close"))) {
				releaseResources();
				navigator.show(new MainScreen());
				return;
			} else if (label.equals(MainScreen.enableItem.label)) {
				brightness = 1;
				loadBackground();
				return;
			} else if (label.equals(MainScreen.disableItem.label)) {
				brightness = 0;
				background = null;
				collectGarbage();
			}
		}
	}

	private void decodeRecord(byte[] record) {
		if (recordInfo.length != 2) {
			// uncompressed record
			if (buffer != null && buffer.length > 0) {
				data = new byte[recordInfo.flags + buffer.length];
				System.arraycopy(buffer, 0, data, 0, buffer.length);
				System.arraycopy(record, 0, data, buffer.length, record.length);
				return;
			}
			data = new byte[recordInfo.flags];
			System.arraycopy(record, 0, data, 0, record.length);
			return;
		}
		// PalmDoc-compressed record
		int out = 0;
		if (buffer != null && buffer.length > 0) {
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
			if ((unsigned = (value = record[in++]) & 0xff) > 0 && unsigned < 9) {
				System.arraycopy(record, in, data, out, unsigned);
				out += unsigned;
				in += unsigned;
				continue;
			}
			if (unsigned <= 127) {
				data[out++] = value;
				continue;
			}
			if (unsigned >= 192) {
				data[out++] = ' ';
				data[out++] = (byte) (value ^ 0x80);
				continue;
			}
			int pair;
			int distance;
			int length = ((distance = (pair = (unsigned << 8) | (record[in++] & 0xff)) & 0x3fff) & 7) + 3;
			int from = out - (distance >>> 3);
			for (int k = 0; k < length; k++)
				data[out++] = data[from + k];
		}
	}
}
