package unnamed;

import com.veltenia.anyview.Anyview;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

// Base canvas for reading a book: key and pointer input, layout and theming.
public abstract class ReaderCanvas extends Panel implements Runnable {
    public FileFacade file;
    public int lineCount = 0;  // Line count per page
    public int cursor = 0;
    public int offset = 0;

    public Chapter[] chapters;

    public static int chunkSize = 4096;
    public byte[] data;
    public byte[] buffer = new byte[0];

    // Flags
    public boolean lastChunk = false;
    public boolean atStart = true;
    public int[] lineGradient; // Per-line colors for gradient bg

    public boolean showContent = true;

    public String caption = "";
    public byte bookFormat = 1;
    public int autoScrollMode = 0;
    public int margin = 30;

    public String bookFileName; // Currently open book
    public FileList fileList;

    // the background image loaded from background.bg
    public static Image backgroundCache = null;

    public int lineHeight = 0; // font line height plus line spacing
    public int leftMargin;
    public int contentWidth; // Content width (screen minus margins)

    public int[] marginStyle = new int[2]; // [left margin, right margin]
    public long lastStatusUpdate = System.currentTimeMillis(); // Last status line update

    public static ReaderCanvas view = null;

    public int savedBacklight = 0;

    public boolean needsRedraw = true;

    public static String defaultFile = null;

    static {
        // Set default file name if not specified
        if (defaultFile == null) {
            defaultFile = new StringBuffer(String.valueOf(SettingsStore.systemPath)).append(FileStore.fileName()).append(".txt").toString();
        }
    }

    public ReaderCanvas() { }

    public ReaderCanvas(FileList fileList, String file, byte fileType) {
        // Remember fileList for returning
        this.fileList = fileList;

        this.bookFileName = file;
        this.bookFormat = fileType;

        // store old backlight to restore on exit
        savedBacklight = SettingsStore.backlightLevel;

        // margins from stored value
        marginStyle[0] = (SettingsStore.margins >> 8) & 0xff;
        marginStyle[1] = SettingsStore.margins & 0xff;

        // margins are capped at 8
        marginStyle[0] = (marginStyle[0] > 8 ? 8 : marginStyle[0]);
        marginStyle[1] = (marginStyle[1] > 8 ? 8 : marginStyle[1]);

        leftMargin = marginStyle[0];
        // The content width is the screen width minus both capped margins. recalculateLayout
        // computes it the same way.
        contentWidth = display.getScreenWidth() - marginStyle[0] - marginStyle[1];
    }

    public void setBook(String bookName, byte fileType) {
        bookFileName = bookName;
        bookFormat = fileType;

        // Opening a book makes this canvas the shared active view.
        view = this;
    }

    /**
     * A count below 2 gives darkEdge alone, since the step is divided by count - 1. Otherwise
     * each channel moves by a
     * whole step per line and the last entry is set exactly to lightEdge, so truncation never
     * shows at the ends. Example: from 0x000000 to 0xFFFFFF over 3 lines the step is -127, giving
     * 0x000000, 0x7F7F7F, 0xFFFFFF. Red is taken as value >> 16, so the edges are expected to have
     * no alpha bits.
     */
    public static final int[] gradient(int darkEdge, int lightEdge, int count) {
        if (count < 2) return new int[] {darkEdge};
        int[] fader = new int[count];

        // poor man's gradient generator
        int startRed = darkEdge >> 16, startGreen = (darkEdge >> 8) & 0xFF, startBlue = darkEdge & 0xFF;
        int endRed = lightEdge >> 16, endGreen = (lightEdge >> 8) & 0xFF, endBlue = lightEdge & 0xFF;
        int stepRed = (startRed - endRed) / (count - 1);
        int stepGreen = (startGreen - endGreen) / (count - 1);
        int stepBlue = (startBlue - endBlue) / (count - 1);

        for (int line = 1; line < count - 1; line++) {
            fader[line] = ((startRed - stepRed * line) << 16) | ((startGreen - stepGreen * line) << 8) | (startBlue - stepBlue * line);
        }

        fader[0] = darkEdge;
        fader[count - 1] = lightEdge;

        return fader;
    }

    public final boolean handleKeyRepeat(int keyCode) {
        // keys bound to one-shot actions do not repeat
        if (keyCode == SettingsStore.key1) {
            return false;
        }
        if (keyCode == SettingsStore.key3) {
            return false;
        }
        if (keyCode == SettingsStore.key7) {
            return false;
        }
        if (keyCode == SettingsStore.key9) {
            return false;
        }
        if (keyCode == SettingsStore.key0) {
            return false;
        }
        if (keyCode == SettingsStore.keyReturn) {
            return false;
        }
        if (keyCode == SettingsStore.keyDelete) {
            return false;
        }
        if (keyCode == SettingsStore.keyStar) {
            return false;
        }
        if (keyCode == SettingsStore.keyHash) {
            return false;
        }

        return handleKeyPress(keyCode);
    }

    public final boolean handleKeyPress(int keyCode) {
        // Get keyCode's action, if available
        keyCode = KeyMapper.translateKey(keyCode, true);

        requestRepaint();

        boolean handled = false;

        // Only the navigation branches report true. Every other action returns false, or the
        // result of a soft key.
        if (keyCode == SettingsStore.keyUp || keyCode == SettingsStore.key2 || keyCode == SettingsStore.keyCustomC) {
            upPressed();
            handled = true;
        } else if (keyCode == SettingsStore.keyDown || keyCode == SettingsStore.key8 || keyCode == SettingsStore.keyCustomD) {
            downPressed();
            handled = true;
        } else if (keyCode == SettingsStore.keyFire || keyCode == SettingsStore.key5 || keyCode == SettingsStore.keyCustomE) {
            firePressed();
            handled = true;
        } else if (keyCode == SettingsStore.keyLeft || keyCode == SettingsStore.key4 || keyCode == SettingsStore.keyCustomA) {
            previousPage();
            handled = true;
        } else if (keyCode == SettingsStore.keyRight || keyCode == SettingsStore.key6 || keyCode == SettingsStore.keyCustomB || keyCode == SettingsStore.keyCustomF) {
            nextPage();
            handled = true;
        } else if (keyCode == SettingsStore.keySoftLeft) {
            return super.handleKeyPress(SettingsStore.keySoftLeft);
        } else if (keyCode == SettingsStore.keySoftRight) {
            // The right soft key runs the command only when both soft commands exist. Otherwise it
            // toggles the backlight.
            if (leftCommand != null && rightCommand != null) {
                return super.handleKeyPress(SettingsStore.keySoftRight);
            }
            toggleLight();
        } else if (keyCode == SettingsStore.key1) {
            key1Pressed();
        } else if (keyCode == SettingsStore.key3) {
            key3Pressed();
        } else if (keyCode == SettingsStore.key7) {
            key7Pressed();
        } else if (keyCode == SettingsStore.key9) {
            key9Pressed();
        } else if (keyCode == SettingsStore.key0) {
            // Switch to the next theme.
            cycleTheme();
        } else if (keyCode == SettingsStore.keyReturn) {
            openSettings();
        } else if (keyCode == SettingsStore.keyDelete) {
            openFileChooser();
        } else if (keyCode == SettingsStore.keyStar) {
            // When useStarPound is off, star and hash act as the left and right soft keys instead.
            if (!SettingsStore.useStarPound) {
                return handleKeyPress(SettingsStore.keySoftLeft);
            }
            onZoom();
        } else if (keyCode == SettingsStore.keyHash) {
            if (!SettingsStore.useStarPound) {
                return handleKeyPress(SettingsStore.keySoftRight);
            }
            showFileManager();
        }

        return handled;
    }

    public void onZoom() {
    }

    public final void showFileManager() {
        display.pushScreenWithTransition(FileManager.create(null, this), 3);

        FileManager.create(null, null).open(SettingsStore.lastPath, (byte) 1);
    }

    public abstract void upPressed();

    public abstract void downPressed();

    public abstract void previousPage();

    public abstract void nextPage();

    public void firePressed() {
    }

    public final void toggleLight() {
        // A level of 0 means the light was toggled off, so the saved level is restored.
        if (SettingsStore.backlightLevel == 0) {
            SettingsStore.backlightLevel = (byte) savedBacklight;
        } else {
            SettingsStore.backlightLevel = 0;
        }
        DeviceHelper.setLights(SettingsStore.backlightLevel);

        System.out.println("Configure.lightValue = " + SettingsStore.backlightLevel);
    }

    public void key1Pressed() {
    }

    public void key3Pressed() {
    }

    public void key7Pressed() {
    }

    public void key9Pressed() {
    }

    public final void onShow() {
        needsRedraw = true;
    }

    public void cycleTheme() {
        String[] profiles = SettingsStore.loadProfileNames();

        if (profiles.length == 1) {
            // with a single profile the colors are inverted instead
            SettingsStore.foregroundColor = 16777215 - SettingsStore.foregroundColor;
            SettingsStore.foreground2Color = 16777215 - SettingsStore.foreground2Color;
            SettingsStore.backgroundColor = 16777215 - SettingsStore.backgroundColor;
            SettingsStore.highlightColor = 16777215 - SettingsStore.highlightColor;
            SettingsStore.indicatorColor = 16777215 - SettingsStore.indicatorColor;
            // The edge colors have just changed, so the per-line gradient is rebuilt from them.
            lineGradient = gradient(SettingsStore.foregroundColor, SettingsStore.foreground2Color, lineCount);
        } else {
            int nextProfile = SettingsStore.currentProfile + 1;

            // cycle back to the first profile
            if (nextProfile > profiles.length - 1) {
                nextProfile = 0;
            }

            // The saved level is put back before switching so the profile starts from the user's
            // level rather than a toggled-off one. After the switch, the new profile's level
            // becomes the one to restore.
            SettingsStore.backlightLevel = (byte) savedBacklight;
            // set the rest of text color etc
            SettingsStore.switchProfile(nextProfile);

            // load new background data
            Theme.loadTheme(SettingsStore.backgroundPath);

            recalculateLayout();

            savedBacklight = SettingsStore.backlightLevel;
        }

        // redraw
        repaintDisplay();
    }

    public final void openSettings() {
        releaseResources();
        display.setScreen(new MainScreen());
    }

    public final void openFileChooser() {
        showFileChooser();
    }

    public final void showFileChooser() {
        autoScrollMode = 0;

        // The index stays -1 when the open book is not in the list.
        int selectedIndex = -1;
        // auto-select current book
        for (int i = 0; fileList != null && i < fileList.count; i++) {
            String path = (String) fileList.get(i);
            if (path.equals(bookFileName)) {
                selectedIndex = i;
                break;
            }
        }

        FileBrowser browser = new FileBrowser(this, fileList, selectedIndex, new String[]{".txt", ".htm", ".html", ".umd", ".pdb"});
        display.pushScreenWithTransition(browser, 3);
    }

    public boolean needsRepaint() {
        return true;
    }

    public boolean tick() {
        // the status line is updated at most once a second
        if (System.currentTimeMillis() - lastStatusUpdate < 1000L) {
            return false;
        }

        lastStatusUpdate = System.currentTimeMillis();
        StringBuffer status = new StringBuffer();

        // The percentage is shown only when showPercent is set and a subclass reports progress, where
        // -1 means unknown.
        if (SettingsStore.showPercent && getProgressPercent() > -1) {
            status.append(getProgressPercent()).append("% ").append(Anyview.getTime());
        } else {
            status.append(Anyview.getTime());
        }

        if (SettingsStore.showMemory) {
            rightLabel = status.append(" | ").append(Runtime.getRuntime().freeMemory() >> 10).append("k").toString();
        } else {
            rightLabel = status.toString();
        }

        return true;
    }

    public int getProgressPercent() {
        return -1;
    }

    public static String decodeUtf16(byte[] data, int off, int len) {
        // len is the end index in data, not a count of bytes. Input that is null, empty or out of
        // range yields "".
        if (data == null || off >= len || len > data.length) {
            return "";
        }

        // little-endian UTF-16 code units
        StringBuffer sb = new StringBuffer();
        int i = off;
        // Bytes are read in pairs, low byte first, so 0x41 0x00 becomes 'A'. A trailing odd byte
        // is dropped.
        while (data != null) {
            int ch = data[i] & 0xff;
            i++;
            if (i >= len) {
                break;
            }
            ch += (data[i] & 0xff) << 8;
            i++;
            sb.append((char) ch);
            if (i >= len) {
                break;
            }
        }

        return sb.toString();
    }

    public static String decodeUtf16(byte[] data) {
        if (data == null) {
            return "";
        }
        return decodeUtf16(data, 0, data.length);
    }

    public static String decodeUtf8(byte[] data) {
        // Decoded by hand so that TextWrapper can count the bytes back from the chars: a valid
        // sequence of 1 to 3 bytes gives one char, a 4-byte sequence gives a surrogate pair, and
        // every byte that starts no valid sequence gives one '?'.
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length;) {
            int c = data[i] & 0xff;
            int n = c < 0xc0 ? 0 : c < 0xe0 ? 1 : c < 0xf0 ? 2 : 3;
            int j = 1;
            c &= 0x7f >> n;
            while (j <= n && i + j < data.length && (data[i + j] & 0xc0) == 0x80) {
                c = c << 6 | data[i + j++] & 0x3f;
            }
            // Incomplete, overlong, surrogate and out-of-range sequences are invalid.
            if ((data[i] & 0xc0) == 0x80 || j <= n || c < (n == 0 ? 0 : n == 1 ? 0x80 : n == 2 ? 0x800 : 0x10000)
                    || c > 0x10ffff || (c >= 0xd800 && c <= 0xdfff)) {
                sb.append('?');
                i++;
                continue;
            }
            if (c >= 0x10000) {
                sb.append((char) (0xd7c0 + (c >> 10))).append((char) (0xdc00 | c & 0x3ff));
            } else {
                sb.append((char) c);
            }
            i += j;
        }

        return sb.toString();
    }

    public boolean onPointerReleased(int x, int y) {
        if (super.onPointerReleased(x, y)) {
            return true;
        }

        // a tap while auto-scrolling only stops the scrolling
        if (autoScrollMode != 0) {
            autoScrollMode = 0;
            return true;
        }

        // releases over the soft key bar are not handled here
        if (showSoftKeys && (y > height - getBottomBarHeight() || pressY > height - getBottomBarHeight())) {
            return false;
        }

        int dy = pressY - y;
        int dx = pressX - x;

        // short taps turn the page by screen half; long presses and drags open the popup
        if (dx * dx + dy * dy <= SettingsStore.slipMenuDistance * SettingsStore.slipMenuDistance && System.currentTimeMillis() - pressTime <= 2000L || leftMenu == null) {
            // A page only turns when the press and the release fall in the same half of the
            // screen, with the top half going back and the bottom half going forward. A press and
            // release in different halves does nothing.
            if (pressY < height / 2) {
                if (y < height / 2) {
                    previousPage();
                    return true;
                }
            } else if (y > height / 2) {
                nextPage();
                return true;
            }
            return false;
        }

        int maxX = display.getScreenWidth() - leftMenu.width;
        int maxY = display.getScreenHeight() - leftMenu.height;
        // The popup position is clamped so the popup stays fully on screen.
        int px = x > maxX ? maxX : x;
        int py = y > maxY ? maxY : y;

        leftMenu.setPosition(px, py);
        display.pushScreenWithTransition(leftMenu, 3);
        return true;
    }

    // Lets child classes know when the canvas closes
    public void releaseResources() {
        // resets light to original
        SettingsStore.backlightLevel = (byte) savedBacklight;

        // Clearing the shared reference marks that no reader canvas is active. setBook is what
        // sets it again.
        view = null;
    }

    public void recalculateLayout() {
        width = display.getScreenWidth();
        height = display.getScreenHeight();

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
            default:
                break;
        }

        // calculate viewport area (excluding UI bars)
        viewportHeight = height - getBottomBarHeight() - getTitleHeight();

        // Calculate how many lines fit in viewport
        this.lineHeight = BitmapFont.getLineHeight() + SettingsStore.padding;
        int remainingHeight = viewportHeight - BitmapFont.getLineHeight();
        this.lineCount = 1;
        int nextHeight;

        for (; remainingHeight > BitmapFont.getLineHeight(); remainingHeight = nextHeight - SettingsStore.padding) {
            nextHeight = remainingHeight - BitmapFont.getLineHeight();
            this.lineCount++;
        }
        // This is the line count that is kept: the first line takes only the font height and every
        // further line takes font height plus padding. Example: viewportHeight 300, font 16 and
        // padding 4 give 284 / 20 + 1 = 15 lines.
        this.lineCount = (viewportHeight - BitmapFont.getLineHeight()) / this.lineHeight + 1;

        // update gradient array for background
        lineGradient = gradient(SettingsStore.foregroundColor, SettingsStore.foreground2Color, lineCount);

        contentWidth = display.getScreenWidth() - marginStyle[0] - marginStyle[1];
    }

    // implemented by child classes
    // each format stores its own resume position
    public abstract void saveReadingPosition();

    // background.bg holds the width, the height and then the ARGB pixels as ints
    public static final void saveBackground(int w, int h, int[] rgb) throws Throwable {
        // The image is written only when w * h matches the pixel count. Anything else is silently
        // ignored.
        if (w < 0 || h < 0) {
            return;
        }
        if (rgb == null) {
            return;
        }

        if (w * h != rgb.length) {
            return;
        }

        if ("".equals(SettingsStore.systemPath)) {
            return;
        }

        ByteArrayOutputStream bytere = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytere);

        dos.writeInt(w);
        dos.writeInt(h);
        for (int i = 0; i < rgb.length; i++) {
            dos.writeInt(rgb[i]);
        }

        byte[] data = bytere.toByteArray();
        boolean wasUpdated;

        dos.close();
        bytere.close();

        // Any previous file is deleted first, so the new data fully replaces it.
        FileFacade.deleteFile(new StringBuffer(String.valueOf(SettingsStore.systemPath)).append("background.bg").toString());

        FileFacade fc = new FileFacade(new StringBuffer(String.valueOf(SettingsStore.systemPath)).append("background.bg").toString(), true);
        wasUpdated = fc.create();
        // If the directory cannot be made, the file is closed and nothing is written.
        if (!wasUpdated) {
            fc.close();
            return;
        }

        OutputStream os = fc.openOutputStream();
        dos = new DataOutputStream(os);
        dos.write(data);

        os.close();
        fc.close();

        SettingsStore.collectGarbage();
    }

    public final void loadBackground() {
        // A background image is loaded only in backgroundMode 1.
        if (SettingsStore.backgroundMode != 1) {
            return;
        }

        BitmapFont.load("");

        if ("".equals(SettingsStore.systemPath)) {
            return;
        }

        FileFacade fc = new FileFacade(new StringBuffer(String.valueOf(SettingsStore.systemPath)).append("background.bg").toString());
        if (!fc.exists()) {
            fc.close();
            return;
        }

        try {
            byte[] data = fc.readBytes((int) fc.getSize());
            fc.close();

            ByteArrayInputStream bytere = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bytere);

            int w = dis.readInt();
            int h = dis.readInt();
            // The pixel count comes from the stored header, so the file layout must match
            // saveBackground exactly.
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = dis.readInt();
            }

            dis.close();
            bytere.close();

            backgroundCache = Image.createRGBImage(rgb, w, h, true);
        } catch (Throwable error) {
            // Any read or decode failure is reported with code 1010. The caches are still
            // collected and the display refreshed.
            showError("1010:" + error.toString());
        } finally {
            SettingsStore.collectGarbage();
            repaintDisplay();
        }
    }

    public final void requestRepaint() {
        needsRedraw = true;
    }

    public void run() {
    }
}
