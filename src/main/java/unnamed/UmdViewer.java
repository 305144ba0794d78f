/*
 * Shows a UMD picture book one image at a time. open checks the header, then scans the leading '#'
 * tags and '$' blocks to learn the ids of four non-page blocks, rewinds to the first other block
 * and decodes it as page 1. readNextPage is the only way forward: it records each page block's
 * start in pageOffsets under pageNumber and then increments it, so pageNumber is always one past
 * the page on screen, and going back means seeking to a recorded offset and reading forward again.
 * In paged mode the direction keys turn pages, otherwise they pan the image; tick can turn pages
 * by itself.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UmdViewer extends ReaderCanvas {

    /**
     * Page number (from 1) to the file offset of that page's '$' marker; entries are added in
     * reading order, so each page below the current one has an offset.
     */
    private Hashtable pageOffsets = new Hashtable();
    private Image pageImage = null;
    /**
     * Number the next page read will receive; the page shown is pageNumber - 1.
     */
    private short pageNumber = 1;
    private int imageX = 0;
    private int imageY = 0;
    private MenuEntry extractItem = null;
    /**
     * Static, so the setting carries over to every viewer and later opening.
     */
    public static boolean fitScreen = false;
    private boolean autoScrolling = false;
    /**
     * Ticks left before the next automatic page turn.
     */
    private int autoScrollDelay = SettingsStore.pageScrollDelay;
    /**
     * Reset on each open to the current time in milliseconds and used as the prefix of extracted
     * image names, so all extracts of one opening share it.
     */
    private static String fileStamp = "";
    private MenuEntry fitItem = null;
    public boolean pagedMode = true;
    /**
     * Block ids set by parseTag from tag types 129 to 132; blocks carrying any of them are skipped
     * as non-pages.
     */
    public int contentIndexId = 0;
    public int coverId = 0;
    public int chapterOffsetsId = 0;
    public int chapterTitlesId = 0;

    public UmdViewer(FileList files, String filePath, byte mode) {
        super(files, filePath, mode);

        this.fitItem = new MenuEntry(Localizer.translate("Fit Screen"));
        this.extractItem = new MenuEntry(Localizer.translate("Extract"));
        MenuEntry[] entries = new MenuEntry[] {
                new MenuEntry(Localizer.translate("Open")),
                this.extractItem,
                fitItem, new MenuEntry(Localizer.translate("Close"))
        };
        PopupMenu menu = new PopupMenu(this, entries);
        this.setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), menu);
        this.setTitle(filePath.substring(filePath.lastIndexOf('/') + 1));
        this.titleIcon = FileManager.umdIcon;
        if (BitmapFont.isBitmap()) {
            BitmapFont.load("");
        }
        this.showTitleBar = false;
        this.showSoftKeys = false;
        // open places the first page using width and viewportHeight, so it runs after the layout
        // is recalculated.
        this.recalculateLayout();
        this.pagedMode = true;
        this.open(filePath, mode);
    }

    public final synchronized void open(String filePath, byte mode) {
        super.setBook(filePath, mode);
        UmdViewer.fileStamp = System.currentTimeMillis() + "";
        FileRecord bookmark = BookmarkManager.getInstance().findBookmark(filePath);
        UmdViewer.backgroundCache = null;
        this.file = new FileFacade(filePath);

        // 打不开
        if (bookmark != null && bookmark.visited && !"".equals(bookmark.label)) {
            // A visited bookmark with a non-empty label stops the file here without reading it;
            // files under 1024 bytes are refused next.
            this.showContent = false;
            this.caption = "无法打开带有密码保护的文件！";

        } else if (this.file.getSize() < 1024L) {

            this.showContent = false;
            this.caption = "不可识别的UMD格式！";
        } else {
            // Ten header bytes are read here and two more skipped below, so the scan starts at
            // offset 12; bytes 8 and 9 must be 8 and 2.
            this.data = this.file.readBytes(10);
            // The file is refused when any of its four leading bytes differs from the signature
            // 89 9B 9A DE.
            if (this.data[0] != -119 || this.data[1] != -101 || this.data[2] != -102 || this.data[3] != -34) {

                this.showContent = false;
                this.caption = "不可识别的UMD格式！";

            } else if (this.data[8] != 8 || this.data[9] != 2) {

                this.showContent = false;
                this.caption = "不支持的UMD格式！";

            } else {

                this.file.readBytes(2);

                byte[] marker;
                int tagType;
                while (true) {
                    this.offset = this.file.getPosition();
                    marker = this.file.readBytes(1);
                    // '#' (35) opens a short tag: a type byte, two skipped bytes and a length byte
                    // that counts these five header bytes, so a length of 9 leaves 4 payload bytes
                    // and one below 5 gives a negative skip that ends the scan.
                    if (marker[0] == 35) {
                        tagType = this.file.readBytes(1)[0] & 255;
                        this.file.readBytes(2);
                        // u_int8转int
                        int skip = (this.file.readBytes(1)[0] & 255) - 5;
                        if (!this.fitsInFile(skip)) {
                            break;
                        }
                        this.data = this.file.readBytes(skip);

                        this.parseTag(tagType, this.data);

                    } else {
                        // Any byte other than '#' or '$' ends the scan where it stands.
                        if (marker[0] != 36) {
                            break;
                        }

                        byte[] tagBytes = this.file.readBytes(4);

                        // u_int32转int
                        int tag = (tagBytes[3] & 255) << 24 | (tagBytes[2] & 255) << 16 | (tagBytes[1] & 255) << 8 | tagBytes[0] & 255;

                        marker = this.file.readBytes(4);
                        // Same little-endian order: bytes 0D 00 00 00 give 13, which leaves 4 data
                        // bytes.
                        int blockLength = (marker[3] & 255) << 24 | (marker[2] & 255) << 16 | (marker[1] & 255) << 8 | marker[0] & 255;

                        // 8 数据长度 + 1 0x24
                        blockLength = blockLength - 9;
                        // A negative or overlong length ends the scan instead of reading past the
                        // end of the file.
                        if (!this.fitsInFile(blockLength)) {
                            break;
                        }
                        // Blocks whose ids the tags announced are skipped whole.
                        this.file.readBytes(blockLength);

                        // 不是插图类型则退出
                        if (!this.isKnownTag(tag)) {
                            // 回到这一块, 让 readNextPage 读出第一张图
                            this.file.seek(this.offset);
                            break;
                        }
                    }

                }

                tagType = 0;

                // From pageNumber 1, one successful read makes it 2 and ends the loop; a null read
                // ends it too.
                while (this.pageNumber < 2) {
                    marker = this.readNextPage();
                    if (marker == null) {
                        break;
                    }
                }

                // marker now holds the first page's bytes, or null when no page was found.
                if (marker != null) {
                    try {
                        this.pageImage = Image.createImage(marker, 0, marker.length);
                        if (fitScreen && this.pageImage != null) {
                            this.pageImage = ColorUtil.resize(this.pageImage, this.width, this.viewportHeight);
                        }
                        // Shift binds looser than minus, so this is (width - imageWidth) / 2: a
                        // 200-pixel image on a 240-pixel screen sits at 20, and a wider image gets
                        // a negative x and is cropped on both sides.
                        this.imageX = this.width - this.pageImage.getWidth() >> 1;
                        this.imageY = this.viewportHeight - this.pageImage.getHeight() >> 1;
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Reads forward to the next picture block, applying any short tags met on the way; records that
     * block's start offset under the current page number, then increments it. Returns null at end
     * of file or on a bad length.
     */
    private synchronized byte[] readNextPage() {
        int tagType;
        // Continues while at least two bytes remain.
        while (this.file.getPosition() < this.file.getSize() - 1L) {
            // offset keeps the position of the marker itself, so a recorded page offset rereads
            // the whole block, header included.
            this.offset = this.file.getPosition();
            byte[] marker = this.file.readBytes(1);
            if (marker[0] == 35) {
                tagType = this.file.readBytes(1)[0] & 255;
                this.file.readBytes(2);
                int skip = (this.file.readBytes(1)[0] & 255) - 5;
                if (!this.fitsInFile(skip)) {
                    break;
                }
                // Tags met between pages update the known ids before later blocks are tested.
                this.parseTag(tagType, this.file.readBytes(skip));
            } else {
                if (marker[0] != 36) {
                    break;
                }

                byte[] id = this.file.readBytes(4);
                byte[] lengthBytes = this.file.readBytes(4);
                int length = (lengthBytes[3] & 255) << 24 | (lengthBytes[2] & 255) << 16 | (lengthBytes[1] & 255) << 8 | lengthBytes[0] & 255;
                int dataLength = length - 9;
                if (!this.fitsInFile(dataLength)) {
                    break;
                }
                byte[] data = this.file.readBytes(dataLength);
                // the blocks named by tags 0x81-0x84 are not pages
                if (this.isKnownTag((id[3] & 255) << 24 | (id[2] & 255) << 16 | (id[1] & 255) << 8 | id[0] & 255)) {
                    continue;
                }
                // The page bytes also stay in data, which Extract writes out.
                this.data = data;
                this.pageOffsets.put(new Integer(this.pageNumber), new Integer(this.offset));
                this.pageNumber++;
                return this.data;
            }
        }

        return null;
    }

    public final void paintContent(Graphics graphics, int x, int y) {
        // With no redraw pending only the chrome is drawn.
        if (!this.needsRedraw) {
            this.paintChrome(graphics);
        } else {
            // Drawing is confined to the viewport, which is cleared with the background colour
            // first.
            graphics.setClip(this.absX, this.absY, this.width, this.viewportHeight);
            graphics.setColor(SettingsStore.backgroundColor);
            graphics.fillRect(this.absX, this.absY, this.width, this.viewportHeight);
            if (!this.showContent) {
                // The caption is centred across the width; its y is (absY + viewportHeight -
                // lineHeight) / 2.
                int textX = this.width - TextRenderer.getStringWidth(this.caption) >> 1;
                int textY = this.absY + (this.viewportHeight - TextRenderer.getLineHeight()) >> 1;
                TextRenderer.setAllColors(16777215);
                TextRenderer.drawString(graphics, this.caption, textX, textY);
            } else {
                if (this.pageImage != null) {
                    graphics.drawImage(this.pageImage, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT);
                    String pageLabel;
                    // lastChunk selects the "[end]" label; otherwise the number shown is that of the
                    // last page read, since pageNumber already points past it.
                    if (this.lastChunk) {
                        pageLabel = "[end]";
                    } else {
                        pageLabel = "[" + (this.pageNumber - 1) + "]";
                    }

                    int labelWidth = TextRenderer.getStringWidth(pageLabel);
                    int lineHeight = TextRenderer.getLineHeight();
                    // Colours are saved and restored around the label so its colours do not carry
                    // into later text.
                    TextRenderer.saveColors();
                    if (!SettingsStore.shadowStyle) {
                        // Without shadowStyle the label is drawn once, shaded from
                        // foreground2Color to foregroundColor over one line height, at the bottom
                        // right above the bottom bar.
                        TextRenderer.setColorGradient(SettingsStore.foreground2Color, SettingsStore.foregroundColor, lineHeight);
                        TextRenderer.drawString(graphics, pageLabel, this.width - labelWidth, this.viewportHeight - lineHeight - this.getBottomBarHeight());
                    } else {
                        TextRenderer.setAllColors(SettingsStore.foreground2Color);
                        TextRenderer.drawString(graphics, pageLabel, this.width - labelWidth, this.viewportHeight - lineHeight - this.getBottomBarHeight());
                        TextRenderer.setAllColors(SettingsStore.foregroundColor);
                        // With shadowStyle the label is drawn twice, one pixel apart, as a shadow.
                        TextRenderer.drawString(graphics, pageLabel, this.width - labelWidth - 1, this.viewportHeight - lineHeight - 1 - this.getBottomBarHeight());
                    }

                    TextRenderer.restoreColors();
                }

                if (!this.pagedMode) {
                    // In pan mode sprites 1 to 4 are drawn above, below, left and right of the
                    // viewport centre, each tinted with the foreground colour with 0x7f in the top
                    // byte.
                    int centerX = this.width >> 1;
                    int centerY = this.viewportHeight >> 1;
                    Theme.drawSpriteTinted(graphics, centerX - 3, centerY - 10, 1, 0x7f000000 | SettingsStore.foregroundColor);
                    Theme.drawSpriteTinted(graphics, centerX - 3, centerY + 5, 2, 0x7f000000 | SettingsStore.foregroundColor);
                    Theme.drawSpriteTinted(graphics, centerX - 9, centerY - 4, 3, 0x7f000000 | SettingsStore.foregroundColor);
                    Theme.drawSpriteTinted(graphics, centerX + 6, centerY - 4, 4, 0x7f000000 | SettingsStore.foregroundColor);
                }

                // Chrome is drawn last, over the page.
                this.paintChrome(graphics);
            }
        }
    }

    public final synchronized void releaseResources() {
        // The file is closed first; saveReadingPosition runs only when a book was actually shown.
        if (this.file != null) {
            this.file.close();
        }

        if (this.showContent) {
            this.saveReadingPosition();
        }

        super.releaseResources();
    }

    public final void saveReadingPosition() {
    }

    public final void downPressed() {
        if (!this.pagedMode) {
            // Outside paged mode the same keys move the image by SettingsStore.imageMoveStep pixels
            // instead of turning pages.
            this.imageY -= SettingsStore.imageMoveStep;
        } else {
            // At the end of the file readNextPage returns null and the current page stays.
            byte[] page = this.readNextPage();
            if (page != null) {
                try {
                    this.pageImage = Image.createImage(page, 0, page.length);
                    if (fitScreen && this.pageImage != null) {
                        this.pageImage = ColorUtil.resize(this.pageImage, this.width, this.viewportHeight);
                    }

                    this.imageX = this.width - this.pageImage.getWidth() >> 1;
                    this.imageY = this.viewportHeight - this.pageImage.getHeight() >> 1;
                } catch (Exception e) {
                }
            }
        }
    }

    public final void onZoom() {
        // Switches the direction keys between turning pages and moving the image.
        this.pagedMode = !this.pagedMode;
        this.recalculateLayout();
    }

    public final void previousPage() {
        if (!this.pagedMode) {
            this.imageX += SettingsStore.imageMoveStep;
        } else {
            // Back two because pageNumber is one past the page shown: with page 3 on screen
            // (pageNumber 4) this gives 2, page 2's offset is sought and readNextPage rereads it,
            // leaving pageNumber 3.
            this.pageNumber = (short) (this.pageNumber - 2);
            if (this.pageNumber > 0) {
                this.file.seek(((Integer) this.pageOffsets.get(new Integer(this.pageNumber))).intValue());
                byte[] page = this.readNextPage();
                if (page != null) {
                    try {
                        this.pageImage = Image.createImage(page, 0, page.length);
                        if (fitScreen && this.pageImage != null) {
                            this.pageImage = ColorUtil.resize(this.pageImage, this.width, this.viewportHeight);
                        }

                        this.imageX = this.width - this.pageImage.getWidth() >> 1;
                        this.imageY = this.viewportHeight - this.pageImage.getHeight() >> 1;
                    } catch (Exception e) {
                    }
                }
            } else {
                // From page 1 the result is 0, so pageNumber is set back to 2 and page 1 stays.
                this.pageNumber = 2;
            }
        }
    }

    public final void nextPage() {
        if (!this.pagedMode) {
            this.imageX -= SettingsStore.imageMoveStep;
        } else {
            // 向右键翻页
            byte[] page = this.readNextPage();
            if (page != null) {
                try {
                    this.pageImage = Image.createImage(page, 0, page.length);
                    if (fitScreen && this.pageImage != null) {
                        this.pageImage = ColorUtil.resize(this.pageImage, this.width, this.viewportHeight);
                    }

                    this.imageX = this.width - this.pageImage.getWidth() >> 1;
                    this.imageY = this.viewportHeight - this.pageImage.getHeight() >> 1;
                } catch (Exception e) {
                }
            }
        }
    }

    public final void upPressed() {
        if (!this.pagedMode) {
            this.imageY += SettingsStore.imageMoveStep;
        } else {
            // Same steps as previousPage: back two, seek, reread, or stay on page 1.
            this.pageNumber = (short) (this.pageNumber - 2);
            if (this.pageNumber > 0) {
                this.file.seek(((Integer) this.pageOffsets.get(new Integer(this.pageNumber))).intValue());
                byte[] page = this.readNextPage();
                if (page != null) {
                    try {
                        this.pageImage = Image.createImage(page, 0, page.length);
                        if (fitScreen && this.pageImage != null) {
                            this.pageImage = ColorUtil.resize(this.pageImage, this.width, this.viewportHeight);
                        }

                        this.imageX = this.width - this.pageImage.getWidth() >> 1;
                        this.imageY = this.viewportHeight - this.pageImage.getHeight() >> 1;
                    } catch (Exception e) {
                    }
                }
            } else {
                this.pageNumber = 2;
            }
        }
    }

    // 切换适应屏幕
    public final void key1Pressed() {
        fitScreen = !fitScreen;
        if (fitScreen) {

            // Turning fit on resizes the image already shown and centres it again.
            if (fitScreen && this.pageImage != null) {
                this.pageImage = ColorUtil.resize(this.pageImage, this.width, this.viewportHeight);
                this.imageX = this.width - this.pageImage.getWidth() >> 1;
                this.imageY = this.viewportHeight - this.pageImage.getHeight() >> 1;
            }

            this.repaintDisplay();
        } else {
            // Turning fit off cannot undo the resize, so the page shown is read again: pageNumber
            // 4 (page 3 shown) becomes 3, page 3 is reread from its offset, and pageNumber is 4
            // again.
            this.pageNumber = (short) (this.pageNumber - 1);
            if (this.pageNumber > 0) {
                this.file.seek(((Integer) this.pageOffsets.get(new Integer(this.pageNumber))).intValue());
                byte[] page = this.readNextPage();
                if (page != null) {
                    try {
                        this.pageImage = Image.createImage(page, 0, page.length);
                        if (fitScreen && this.pageImage != null) {
                            this.pageImage = ColorUtil.resize(this.pageImage, this.width, this.viewportHeight);
                        }

                        this.imageX = this.width - this.pageImage.getWidth() >> 1;
                        this.imageY = this.viewportHeight - this.pageImage.getHeight() >> 1;
                    } catch (Exception e) {
                    }
                }
            } else {
                this.pageNumber = 2;
            }
        }
    }

    // 切换自动翻页
    public final void key3Pressed() {
        this.autoScrolling = !this.autoScrolling;
        // Each toggle restarts the countdown from the current setting.
        this.autoScrollDelay = SettingsStore.pageScrollDelay;
    }

    public final void onItemCommandWithArgs(Component source, Command command, Object[] args) {
        String label = command.getLabel();
        if (source instanceof PopupMenu) {
            if (label.equals(Localizer.translate("Open"))) {
                display.pushScreenWithTransition(FileManager.create(null, this), 3);
                FileManager.create(null, null).open(SettingsStore.lastPath, (byte) 1);
            } else if (label.equals(Localizer.translate("Close"))) {

                // The book is released before the main screen replaces this one, so the file is
                // closed on the way out.
                this.releaseResources();
                // 离开阅读界面
                display.setScreen(new MainScreen());
            } else {
                if (label.equals(this.extractItem.name)) {
                    // data holds the current page's picture bytes.
                    if (this.data == null) {
                        return;
                    }

                    // parseInfo fills info; info[0] picks the extension (1 png, 2 jpg, 3 gif), and
                    // -1 in info[1] or info[2] rejects the data.
                    int[] info = new int[3];

                    try {
                        ColorUtil.parseInfo(this.data, info);
                        if (info.length != 3 || info[0] < 1 || info[0] > 3 || info[1] == -1 || info[2] == -1) {
                            this.showError(Localizer.translate("1." + "Error" + ":" + info[0]));
                            return;
                        }

                        // The image goes into the book's directory, named fileStamp, an underscore
                        // and the page shown: stamp S, page 3, type 2 gives dir/S_3.jpg.
                        String dir = this.bookFileName.substring(0, this.bookFileName.lastIndexOf('/'));
                        String target = null;
                        switch (info[0]) {
                            case 1:
                                target = dir + "/" + UmdViewer.fileStamp + "_" + (this.pageNumber - 1) + ".png";
                                break;
                            case 2:
                                target = dir + "/" + UmdViewer.fileStamp + "_" + (this.pageNumber - 1) + ".jpg";
                                break;
                            case 3:
                                target = dir + "/" + UmdViewer.fileStamp + "_" + (this.pageNumber - 1) + ".gif";
                        }

                        FileFacade file = new FileFacade(target, true);
                        boolean created = true;
                        // The target file is made by create() when absent, and writing
                        // happens only if that succeeds.
                        if (!file.exists()) {
                            created = file.create();
                        }

                        if (created) {
                            OutputStream stream = file.openOutputStream();
                            stream.write(this.data);
                            stream.close();
                            file.close();
                            // Success is reported through showError as well, with the target path
                            // appended.
                            this.showError(Localizer.translate("Extract") + target);
                        } else {
                            file.close();
                        }

                        return;
                    } catch (Exception e) {
                        // Any exception, including from writing, is reported as 1050 followed by
                        // its text.
                        this.showError("1" + "050" + ":" + e.toString());
                        return;
                    }
                }

                if (label.equals(this.fitItem.name)) {

                    this.key1Pressed();
                }
            }
        } else if (source instanceof FileBrowser) {
            // A FileBrowser source passes its chosen dirPath + "/" + name as args[0], opened
            // through HistoryScreen with the other FileRecord fields 0.
            HistoryScreen.openEntry(new FileRecord((String) args[0], 0L, (byte) 0));
        }

    }

    /**
     * When auto paging is on, pages turn every pageScrollDelay ticks; the count restarts from the
     * setting after each turn.
     */
    public final boolean tick() {
        // The superclass result is returned unchanged; with a delay of 3, the third tick after a
        // turn turns the next page.
        boolean result = super.tick();
        if (this.autoScrolling) {
            --this.autoScrollDelay;
            if (this.autoScrollDelay > 0) {
                return result;
            }

            this.autoScrollDelay = SettingsStore.pageScrollDelay;
            this.nextPage();
        }

        return result;
    }

    private void parseTag(int tag, byte[] bytes) {
        // Only types 129 to 132 store an id; each other type, listed or not, is ignored.
        switch (tag) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            default:
                break;
            case 129:
                // Little-endian from the first four payload bytes, so the payload must hold at
                // least four.
                this.contentIndexId = (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
                break;
            case 130:
                // Type 130 takes its id from payload bytes 1 to 4, one later than the others, so
                // it needs five bytes.
                this.coverId = (bytes[4] & 255) << 24 | (bytes[3] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[1] & 255;
                break;
            case 131:
                this.chapterOffsetsId = (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
                break;
            case 132:
                this.chapterTitlesId = (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
        }

    }

    private boolean isKnownTag(int tag) {
        // Page blocks are exactly those for which this is false.
        return this.contentIndexId == tag || this.coverId == tag || this.chapterOffsetsId == tag || this.chapterTitlesId == tag;
    }

    private boolean fitsInFile(int length) {
        // True only for a non-negative length no larger than the bytes left: with size 1000 and
        // position 990, 10 fits and 11 does not.
        return length >= 0 && (long) length <= this.file.getSize() - this.file.getPosition();
    }
}
