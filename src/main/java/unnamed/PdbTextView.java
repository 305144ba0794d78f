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
		titleIcon = Constants.pdbIcon;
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
		if (file.getSize() < 1024L) {
			showHeader = false;
			this.caption = Localizer.translate("incorrect .pdb file");
			return;
		}
		bb = file.readBytes(78);
		parseHeader();
		if (header.layoutMode % 8 == 0 && header.language.equals("TEXt") && header.encoding.equals("REAd")) {
			recordInfo = new IndexEntry();
			Object unused = null;
			byte[] offsetBytes = file.readBytes(4);
			recordInfo.offset = Util.bytesToInt(offsetBytes);
			file.readBytes(4);
			recordOffsets = new RecordOffset[header.pageSize - 1];
			for (int index = 0; index < recordOffsets.length; index++) {
				byte[] entryBytes = file.readBytes(8);
				recordOffsets[index] = new RecordOffset(entryBytes);
			}
			for (int index = 0; index < recordOffsets.length - 1; index++) {
				int size = recordOffsets[index + 1].offset - recordOffsets[index].offset;
				recordOffsets[index].length = size;
			}
			recordOffsets[recordOffsets.length - 1].length = (int)file.getSize() - recordOffsets[recordOffsets.length - 1].offset;
			file.seek(recordInfo.offset);
			byte[] infoBytes = file.readBytes(16);
			recordInfo.length = (short) (((infoBytes[0] & 0xff) << 8) | infoBytes[1] & 0xff);
			recordInfo.flags = (short) (((infoBytes[10] & 0xff) << 8) | infoBytes[11] & 0xff);
			chunkSize = recordInfo.flags;
			if (record != null) {
				offset = record.priority;
				// a text offset: the records hold up to one record size of text each
				offset = offset >= recordOffsets.length * recordInfo.flags ? 0 : offset;
			}
			pageIndex = offset / recordInfo.flags;
			reading = pageIndex == 0;
			if (pageIndex > 0) {
				pageStart = pageIndex * recordInfo.flags;
				file.seek(recordOffsets[pageIndex - 1].offset);
				decodeRecord(file.readBytes(recordOffsets[pageIndex - 1].length));
				// carry over a double-byte character split at the end of the previous record
				int flag = 0;
				for (int k = 0; k < bb.length; k++) {
					int value;
					if ((value = bb[k] & 0xff) > 127)
						flag = flag != 0 ? 0 : 1;
					else
						flag = 0;
				}
				if (flag != 0) {
					type2 = new byte[1];
					type2[0] = bb[bb.length - 1];
				}
			}
			loadCurrentPage();
			if (record != null) {
				frameCount = 0;
				while (frameCount < chapters.length && chapters[frameCount].offset < offset)
					frameCount++;
				if ((frameCount + pageNumber) > chapters.length - 1) {
					offset = chapters[frameCount].offset;
					advancePage();
				}
			}
		} else {
			showHeader = false;
			this.caption = Localizer.translateWithArgs("can't open % format file!", new String[] { new StringBuffer(String.valueOf(header.language)).append("/").append(header.encoding).toString() });
		}
	}

	private void parseHeader() {
		if (bb == null || bb.length != 78)
			return;
		header = new BookHeader(bb);
	}

	public final void releaseResources() {
		if (file != null)
			file.close();
		if (showHeader)
			paintContent();
		super.releaseResources();
	}

	private synchronized void loadCurrentPage() {
		reading = false;
		busy = pageIndex == recordOffsets.length - 1;
		pageStart = pageIndex * recordInfo.flags;
		file.seek(recordOffsets[pageIndex].offset);
		decodeRecord(file.readBytes(recordOffsets[pageIndex].length));
		Font font = TextRenderer.getFont();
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
		if (type2 != null && type2.length > 0) {
			pageStart -= type2.length;
		}
		chapters = TextWrapper.wrapBytes(pageStart, bb, cx, BitmapFont.getCharWidth(), font);
		if (!backward) {
			frameCount = 0;
			while (frameCount < chapters.length && chapters[frameCount].offset < offset)
				frameCount++;
		} else {
			frameCount = chapters.length - 1 - pageNumber;
			frameCount = frameCount < 0 ? 0 : frameCount;
		}
		SettingsStore.collectGarbage();
	}

	private void advancePage() {
		int offset = this.offset - chapters[0].offset;
		int remainingBytes = bb.length - offset;
		type2 = new byte[remainingBytes];
		System.arraycopy(bb, offset, type2, 0, remainingBytes);
		if (pageIndex < recordOffsets.length - 1) {
			pageIndex++;
			loadCurrentPage();
			reading = pageIndex == 0;
			frameCount = 0;
		}
	}

	private synchronized void retreatPage() {
		pageIndex--;
		if (pageIndex < 0) {
			reading = true;
			pageIndex = 0;
			frameCount = 0;
			return;
		}
		offset = pageIndex * recordInfo.flags;
		type2 = new byte[0];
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
		int top = (rawTop = absY + getTitleHeight() - scrollY) < 0 ? 0 : rawTop;
		int rest;
		int fillHeight;
		if ((fillHeight = (rest = height - top) > display.getScreenHeight() ? display.getScreenHeight() : rest) + top < display.getScreenHeight())
			fillHeight = display.getScreenHeight() - top;
		graphics.fillRect(absX - offsetX, top, width, fillHeight);
		if (!showHeader) {
			int x = width - BitmapFont.measure(caption) >> 1;
			int y = height - BitmapFont.getLineHeight() >> 1;
			BitmapFont.setColor(SettingsStore.paddingTop);
			BitmapFont.draw(graphics, caption, x, y);
			paintChrome(graphics);
			return;
		}
		int lineIndex = 0;
		int textY = getTitleHeight();
		int line = frameCount;
		int base = chapters[0].offset;
		if (SettingsStore.showBorder) {
			if (SettingsStore.showIcons)
				graphics.setStrokeStyle(1);
			else
				graphics.setStrokeStyle(0);
			graphics.setColor(SettingsStore.highlightColor);
		}
		if (backgroundCache != null) {
			int width = backgroundCache.getWidth();
			int height = backgroundCache.getHeight();
			switch (SettingsStore.scrollMode) {
				case 0:
					graphics.drawImage(backgroundCache, 0, 0, 20);
					break;
				case 1:
					graphics.drawRegion(backgroundCache, 0, 0, width, height, 5, 0, 0, 20);
					break;
				case 2:
					graphics.drawRegion(backgroundCache, 0, 0, width, height, 3, 0, 0, 20);
					break;
				case 3:
					graphics.drawRegion(backgroundCache, 0, 0, width, height, 6, 0, 0, 20);
					break;
			}
		}
		while (line < chapters.length) {
			Chapter chunk;
			byte[] chunkBytes = new byte[(chunk = chapters[line]).length];
			System.arraycopy(bb, chunk.offset - base, chunkBytes, 0, chunk.length);
			if (!SettingsStore.flashCursor) {
				BitmapFont.setColor(lineGradient[lineIndex % lineGradient.length]);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin, textY);
			} else {
				BitmapFont.setColor(SettingsStore.paddingBottom);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin + 1, textY + 1);
				BitmapFont.setColor(SettingsStore.paddingTop);
				BitmapFont.drawBytes(graphics, chunkBytes, leftMargin, textY);
			}
			textY += lineHeight;
			if (SettingsStore.showBorder)
				graphics.drawLine(leftMargin, (textY - SettingsStore.padding) + 1, cx, (textY - SettingsStore.padding) + 1);
			lineIndex++;
			line++;
			if (textY > viewportHeight + getTitleHeight())
				break;
		}
		int percent = getProgressPercent();
		if (chapters == null || chapters.length < 1) {
			
		} else if (frameCount < chapters.length && frameCount >= 0) {
			graphics.setColor(SettingsStore.textColor);
			switch (SettingsStore.keyRepeat) {
				case 1:
					graphics.setStrokeStyle(0);
					graphics.drawLine(0, getTitleHeight(), (width - 1) * percent / 100, getTitleHeight());
					break;
				case 2:
					graphics.setStrokeStyle(0);
					graphics.drawLine(0, getTitleHeight() + viewportHeight - 1, (width - 1) * percent / 100, getTitleHeight() + viewportHeight - 1);
					break;
				case 3:
					graphics.setStrokeStyle(0);
					graphics.drawLine(0, getTitleHeight(), 0, getTitleHeight() + (viewportHeight * percent / 100));
					break;
				case 4:
					graphics.setStrokeStyle(0);
					graphics.drawLine(width - 1, getTitleHeight(), width - 1, getTitleHeight() + (viewportHeight * percent / 100));
					break;
			}
			paintChrome(graphics);
		} else {
			showError(Localizer.translate("Exception"));
		}
	}

	public final void downPressed() {
		if (chapters == null)
			return;
		frameCount++;
		if ((frameCount + pageNumber) > chapters.length - 1) {
			if (busy) {
				frameCount--;
				return;
			}
			backward = false;
			offset = chapters[frameCount].offset;
			advancePage();
		}
	}

	public final void onZoom() {
		showTitleBar = showSoftKeys = !showTitleBar;
		recalculateLayout();
	}

	public final void previousPage() {
		if (chapters == null)
			return;
		frameCount -= pageNumber;
		if (frameCount < 0) {
			if (reading) {
				frameCount = 0;
				return;
			}
			backward = true;
			retreatPage();
		}
	}

	public final void nextPage() {
		if (chapters == null)
			return;
		frameCount += pageNumber;
		if ((frameCount + pageNumber) > chapters.length - 1) {
			if (busy) {
				if (frameCount > chapters.length - 1) {
					frameCount -= pageNumber;
					return;
				}
			} else {
				backward = false;
				offset = chapters[frameCount].offset;
				advancePage();
			}
		}
	}

	public final void upPressed() {
		if (chapters == null)
			return;
		frameCount--;
		if (frameCount < 0) {
			if (reading) {
				frameCount = 0;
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
		SettingsStore.paddingTop = 0xffffff - SettingsStore.paddingTop;
		SettingsStore.paddingBottom = 0xffffff - SettingsStore.paddingBottom;
		SettingsStore.backgroundColor = 0xffffff - SettingsStore.backgroundColor;
		SettingsStore.highlightColor = 0xffffff - SettingsStore.highlightColor;
		SettingsStore.textColor = 0xffffff - SettingsStore.textColor;
		lineGradient = gradient(SettingsStore.paddingTop, SettingsStore.paddingBottom, pageNumber);
	}

	public final void paintContent() {
		if (!showHeader || file == null)
			return;
		FileRecord record;
		if ((record = BookmarkManager.getInstance().findBookmark(bookFileName)) == null)
			record = new FileRecord(bookFileName, file.getSize(), bookFormat);
		try {
			record.priority = chapters[frameCount].offset;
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
		pageNumber = (viewportHeight - BitmapFont.getLineHeight()) / lineHeight + 1;
		if (SettingsStore.doubleBuffer) {
			pageNumber--;
			pageNumber = pageNumber < 1 ? 1 : pageNumber;
		}
		lineGradient = gradient(SettingsStore.paddingTop, SettingsStore.paddingBottom, pageNumber);
	}

	public final void onItemCommandWithArgs(CommandListener2 listener, Command command, Object[] args) {
		String label = command.getLabel();
		if (listener instanceof PopupMenu) {
			if (label.equals(Localizer.translate("Open"))) {
				display.pushScreenWithTransition(Constants.create((Panel) null, (Panel) this), 3);
				Constants.create((Panel) null, (Panel) null).open(SettingsStore.gateway, (byte) 1);
				return;
			}
			if (label.equals(Localizer.translate("Close"))) {
				releaseResources();
				display.setScreen(new MainScreen());
				return;
			} else if (label.equals(MainScreen.enableItem.name)) {
				SettingsStore.brightness = 1;
				loadBackground();
				return;
			} else if (label.equals(MainScreen.disableItem.name)) {
				SettingsStore.brightness = 0;
				backgroundCache = null;
				SettingsStore.collectGarbage();
			}
		} else if (listener instanceof FileBrowser) {
			HistoryScreen.openEntry(new FileRecord((String) args[0], 0L, (byte) 0));
		}
	}

	private void decodeRecord(byte[] record) {
		if (recordInfo.length != 2) {
			// uncompressed record
			if (type2 != null && type2.length > 0) {
				bb = new byte[record.length + type2.length];
				System.arraycopy(type2, 0, bb, 0, type2.length);
				System.arraycopy(record, 0, bb, type2.length, record.length);
				return;
			}
			bb = new byte[record.length];
			System.arraycopy(record, 0, bb, 0, record.length);
			return;
		}
		// PalmDoc-compressed record
		int out = 0;
		if (type2 != null && type2.length > 0) {
			bb = new byte[recordInfo.flags + type2.length];
			System.arraycopy(type2, 0, bb, 0, type2.length);
			out = type2.length;
		} else {
			bb = new byte[recordInfo.flags];
		}
		int in = 0;
		while (in < record.length) {
			byte value;
			int unsigned;
			if ((unsigned = (value = record[in++]) & 0xff) > 0 && unsigned < 9) {
				System.arraycopy(record, in, bb, out, unsigned);
				out += unsigned;
				in += unsigned;
				continue;
			}
			if (unsigned <= 127) {
				bb[out++] = value;
				continue;
			}
			if (unsigned >= 192) {
				bb[out++] = ' ';
				bb[out++] = (byte) (value ^ 0x80);
				continue;
			}
			int pair;
			int distance;
			int length = ((distance = (pair = (unsigned << 8) | (record[in++] & 0xff)) & 0x3fff) & 7) + 3;
			int from = out - (distance >>> 3);
			for (int k = 0; k < length; k++)
				bb[out++] = bb[from + k];
		}
		// the last record holds less than the record size
		if (out < bb.length) {
			byte[] text = new byte[out];
			System.arraycopy(bb, 0, text, 0, out);
			bb = text;
		}
	}
}
