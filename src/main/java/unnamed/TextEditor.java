/*
 * A paged plain-text editor screen. A background thread reads the file's bytes, picks an encoding
 * from a byte-order mark or falls back to GBK, decodes them into one StringBuffer and strips
 * carriage returns. layoutPage wraps that buffer, from a given offset, into a fixed array of row
 * records, each holding its row text and absolute start offset. Cursor moves, edits and pointer
 * taps work in row and column terms and turn them into buffer offsets through those records.
 * Selection is two absolute offsets, and copy, cut, delete and paste change the buffer and then
 * lay out the page again. Until the loader marks the text read, painting shows a status message
 * and editing input is ignored or handed to the base class.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Runnable lets the constructor return before the file is read: run does the loading on its own
 * thread and then marks the screen ready.
 */
public final class TextEditor extends Panel implements Runnable {

    /**
     * ENCODING_UNK asks loadFile to detect the encoding; the other three values pick the decoder
     * on load and the byte writer on save.
     */
    private static final byte ENCODING_UNK = 0;
    private static final byte ENCODING_GBK = 1;
    private static final byte ENCODING_UTF16_LE = 2;
    private static final byte ENCODING_UTF8 = 3;

    /**
     * paintContent shows a status message for READING and SAVE; editing, key and pointer handling
     * work only in READ.
     */
    private static final byte STATE_READING = 0;
    private static final byte STATE_READ = 1;
    private static final byte STATE_SAVE = 2;

    private String filePath = null;
    private byte encoding = ENCODING_UNK;
    /**
     * Holds the whole document with LF-only line breaks once loaded; every row offset, cursor
     * offset and selection offset indexes into it.
     */
    private StringBuffer text = new StringBuffer();    
    private byte state = STATE_READING;
    private boolean cursorOn = true;
    /**
     * Buffer offset of the page's first row; atStart is derived from it in layoutPage.
     */
    private int pageStart = 0;

    /**
     * Pixel position of the caret; cursorY is the row top, title height + 1 + lineIndex *
     * lineHeight, and cursorX is the width of the row text before the caret.
     */
    public int cursorY = 0;
    public int cursorX = 0;
    private int lineHeight = 20;
    private int linesPerPage = 1;
    /**
     * Slot in lines of the caret's row, and column is the char index within that row's text;
     * lines[lineIndex].offset + column is the caret's buffer offset.
     */
    private int lineIndex = 0;
    private int column = 0;
    
    /**
     * Set by layoutPage when the page consumed the text through its end; it stops paging down and
     * right past the last row.
     */
    private boolean atEnd = false;
    private boolean atStart = true;

    /**
     * -1 means unset. The two ends may come in either order, so every user takes the smaller as
     * start and the larger as an exclusive end.
     */
    private int selStart = -1;
    private int selEnd = -1;
    /**
     * True between a scrollbar drag and the next pointer release, so the release ends the
     * selection instead of clearing it.
     */
    private boolean selecting = false;

    /**
     * Stays null until the first copy or cut; paste reports an error while it is null.
     */
    private String clipboard = null;
    /**
     * tick compares the clock with this to flip cursorOn about twice a second.
     */
    private long lastBlinkTime = System.currentTimeMillis();

    /**
     * One page of rows; a null slot marks the end of the text on this page.
     */
    private Chapter[] lines = null;

    /**
     * All four soft commands share the EXIT slot. handleCommand swaps them in a cycle Start, End,
     * Copy, then back to Delete, and the fire key toggles Delete and Start.
     */
    private Command deleteCommand = new Command(Localizer.translate("Delete"), Command.EXIT, 1);
    private Command selectCommand = new Command(Localizer.translate("Start"), Command.EXIT, 1);
    private Command endCommand = new Command(Localizer.translate("End"), Command.EXIT, 1);
    private Command copyCommand = new Command(Localizer.translate("Copy"), Command.EXIT, 1);
    /**
     * Records which of deleteCommand and selectCommand the fire key last set, so the next press
     * sets the other.
     */
    private Command currentCommand = null;
    /**
     * Builds the menu and soft commands, sizes the page from the screen and font, lays out an
     * empty page, then starts the loader thread.
     */
    public TextEditor(String filePath, byte encoding) {

        MenuEntry[] items;
        items = new MenuEntry[] {
            new MenuEntry(Localizer.translate("Save")),
            new MenuEntry(Localizer.translate("Save As")),
            new MenuEntry(Localizer.translate("Edit"), new MenuEntry[] {
                new MenuEntry(Localizer.translate("Insert")),
                new MenuEntry(Localizer.translate("Delete")),
                new MenuEntry(Localizer.translate("Start")),
                new MenuEntry(Localizer.translate("End")),
                new MenuEntry(Localizer.translate("Copy")),
                new MenuEntry(Localizer.translate("Cut")),
                new MenuEntry(Localizer.translate("Paste"))
            }),
            MainScreen.closeItem
        };
        PopupMenu optionMenu = new PopupMenu(this, items);
        Command optionCommand = new Command(Localizer.translate("Menu"), Command.OK, 1);
        setCommandWithMenu(optionCommand, optionMenu);

        setCommand(deleteCommand);
        currentCommand = deleteCommand;

        titleIcon = FileManager.txtIcon;
        // The title is the part after the last '/', or the whole path if it has none.
        if(filePath != null) setTitle(filePath.substring(filePath.lastIndexOf('/') + 1));
        else setTitle(Localizer.translate("new file"));
             
        this.filePath = filePath;
        this.encoding = encoding;
        viewportHeight = height - getBottomBarHeight() - getTitleHeight(); 
        lineHeight = BitmapFont.getLineHeight() + 2;
        // Rows that fit below the first one. Example: viewportHeight 260, renderer line height 16
        // and lineHeight 18 give (260 - 16) / 18 + 1 = 13 + 1 = 14 rows.
        linesPerPage = (viewportHeight - TextRenderer.getLineHeight()) / lineHeight + 1;
        // Fixed to one page of rows; layoutPage refills it and nulls the unused slots.
        lines = new Chapter[linesPerPage];
        // An empty page, which stays for a new file or one that is not there.
        cursorY = getTitleHeight() + 1;
        layoutPage(0);
        
        // The thread runs run(), which loads the file and then sets state to STATE_READ; until
        // then input is ignored.
        new Thread(this).start();

    }
    /**
     * Leaves the empty buffer in place for a null path or a file that does not exist.
     */
    private void loadFile() {
        if(filePath == null) return;
        FileFacade file = new FileFacade(filePath);
        if(!file.exists()) {
            file.close();
            return;
        }
        // Reads the whole file into memory at once; the size is cast to int.
        byte[] fileArray = file.readBytes((int)file.getSize());
        file.close();

        // The mark is checked only when the encoding is unknown and there are more than two bytes.
        // FF FE selects UTF-16 LE, EF BB BF selects UTF-8, and anything else, including a short or
        // null array, selects GBK.
        if(fileArray != null && (encoding == ENCODING_UNK) && fileArray.length > 2) {
            try {
                if(fileArray[0] == (byte)0xFF && fileArray[1] == (byte)0xFE)
                    encoding = ENCODING_UTF16_LE;
                else if(fileArray[0] == (byte)0xEF && fileArray[1] == (byte)0xBB && fileArray[2] == (byte)0xBF)
                    encoding = ENCODING_UTF8;
                else encoding = ENCODING_GBK;
            } catch(Exception e) {}
        } else if(encoding == ENCODING_UNK) encoding = ENCODING_GBK;

        try {
            switch(encoding) {
                case ENCODING_UTF16_LE:
                    // Starts decoding at index 2, past the two-byte mark.
                    text = new StringBuffer(ReaderCanvas.decodeUtf16(fileArray, 2, fileArray.length));
                    break;
                case ENCODING_GBK:
                    text = new StringBuffer(TextRenderer.decode(fileArray));
                    break;
                case ENCODING_UTF8:
                    text = new StringBuffer(new String(fileArray, "UTF-8"));
                    break;
                default: break;
            }
        } catch(Throwable t) {
            text = new StringBuffer(t.toString());
            t.printStackTrace();
        }

        // trim \r
        int j = 0;
        int size = text.length();
        while(j < size) {
            if(text.charAt(j) == '\r') {
                text.deleteCharAt(j);
                size --;
            } else ++j;
        }
            
        // The loaded text replaces the empty page, so the caret row and page are reset to the top.
        atStart = true;
        cursorY = getTitleHeight() + 1;
        layoutPage(0);
    }

    /**
     * Lays out one page starting at text offset pos into lines[], wrapping at width. Each
     * Chapter.offset is an absolute offset into text, which the cursor, selection and edit code all
     * rely on.
     */
    private void layoutPage(int pos) {
        // atStart is recomputed on every layout, so paging up stops once the page begins at offset
        // 0.
        pageStart = pos;
        atStart = pageStart == 0;
        int pixelWidth = 0;
        int charWidth = 0;
        int lineStart = pageStart;
        // Pixel tally of rows placed, starting below the title bar; it stops the page before a row
        // would run past the screen height.
        int heightUsed = getTitleHeight() + 1;
        
        StringBuffer lineBuf = new StringBuffer(32);
        char ch;
        int lineIndex = 0;

        // Stops at the end of the text or when every slot is filled.
        while(pos < text.length() && lineIndex < linesPerPage) {
            ch = text.charAt(pos++);
            // A newline ends the row without joining its text; the next row's offset skips the LF,
            // hence the +1.
            if(ch == '\n') {
                lines[lineIndex] = new Chapter();
                lines[lineIndex].text = lineBuf.toString();
                lines[lineIndex].offset = lineStart;
                lineIndex += 1;
                lineStart += (lineBuf.length() + 1);
                lineBuf.delete(0, lineBuf.length());
                pixelWidth = 0;
                heightUsed += (TextRenderer.getLineHeight() + 2);
                // Stops when one more row would reach the bottom of the screen.
                if((heightUsed + TextRenderer.getLineHeight()) >= height) {
                    break;
                }
                continue;
            }
            charWidth = TextRenderer.getCharWidth(ch);
            // A char goes on the row while the row width stays within the screen width; otherwise
            // the row is closed and the char starts the next one.
            if(pixelWidth + charWidth <= width) {
                lineBuf.append(ch);
                pixelWidth += charWidth;
            } else {
                lines[lineIndex] = new Chapter();
                lines[lineIndex].text = lineBuf.toString();
                lines[lineIndex].offset = lineStart;
                lineIndex += 1;
                // No +1 here, because a wrap consumes no separator char.
                lineStart += (lineBuf.length());
                lineBuf.delete(0, lineBuf.length());
                pixelWidth = 0;
                heightUsed += (TextRenderer.getLineHeight() + 2);
                if((heightUsed + TextRenderer.getLineHeight()) < height) {
                    lineBuf.append(ch);
                    pixelWidth += charWidth;
                } else {
                    System.out.println("break at: " + pos);
                    break;
                }
            }
        }
        // Only when all text was consumed is the partial last row, which may be empty, stored.
        // Example: "ab\n" gives row "ab" at offset 0 and an empty row at offset 3, so the caret
        // has a place after the final newline.
        atEnd = pos == text.length();
        if(atEnd && lineIndex < linesPerPage) {
            lines[lineIndex] = new Chapter();
            lines[lineIndex].text = lineBuf.toString();
            lines[lineIndex].offset = lineStart;
        } 
        // Slots after the last written row are nulled so cursor moves, taps and painting stop
        // there.
        for(int i = lineIndex + 1; i < linesPerPage; i++)
            lines[i] = null;
    }

    public final void paintContent(Graphics g, int w, int h) {
        g.setColor(Theme.backColor);
        g.fillRect(0, 0, width, height);
        TextRenderer.setAllColors(Theme.borderColor);
        // Before loading finishes, only a centered status message and the chrome are drawn.
        if(state != STATE_READ) {
            String message = "";
            switch(state) {
                case STATE_READING:            
                    message = Localizer.translate("reading...");
                    break;
                case STATE_SAVE: 
                    message = Localizer.translate("saving...");
                    break;
                default: break;
            }
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            int msgX = (width - getFont().stringWidth(message)) >> 1;
            // Centers the message between the title bar and the bottom edge of the screen.
            int msgY = (getTitleHeight() + (height - getFont().getHeight())) >> 1;
            g.setColor(SettingsStore.foregroundColor);
            g.drawString(message, msgX, msgY, Graphics.TOP | Graphics.LEFT);
            paintChrome(g);
            return;
        }
        TextRenderer.setAllColors(Theme.borderColor);

        // The stroke style set here also applies to the row separator lines drawn below; it is
        // reset to solid before the caret is drawn.
        if(SettingsStore.showUnderline) {
            if(SettingsStore.dottedUnderline)
                g.setStrokeStyle(Graphics.DOTTED);
            else g.setStrokeStyle(Graphics.SOLID);
            g.setColor(SettingsStore.highlightColor);
        }
        int y = getTitleHeight() + 1;
        int selColor = ColorUtil.blendColors(Theme.borderColor, Theme.backColor);        
        boolean hasSel = false;
        int xStart = 0;
        int lenToPaint = 0;
        // Normalizes the selection so that selS <= selE whichever end was set first.
        int selS = selStart < selEnd ? selStart : selEnd;
        int selE = selEnd > selStart ? selEnd : selStart;
        for(int i = 0; lines != null && i < linesPerPage; i++, y += lineHeight) {
            if(SettingsStore.showUnderline) { // draw row separator lines
                g.setColor(SettingsStore.highlightColor);
                g.drawLine(0, y + lineHeight - 1, width, y + lineHeight - 1);
            }
            if(lines[i] == null) continue;
            // A row is highlighted only when a non-empty selection is set and the row's span from
            // offset to offset + length touches [selS, selE].
            hasSel = ((selStart != selEnd) && selStart != -1 && selEnd != -1);
            if(hasSel) {
                if(lines[i].offset + lines[i].text.length() < selS) hasSel = false;
            }
            if(hasSel) {
                if(lines[i].offset > selE) hasSel = false;
            }
            if(hasSel) { // line overlaps the selection
                g.setColor(selColor);
                xStart = 0;
                lenToPaint = 0;
                // Highlight starts at the selection start when it falls inside the row, else at
                // the row's left edge. Example: a row at offset 10 with "hello" and selS 12 starts
                // at width("he").
                if(selS < (lines[i].offset + lines[i].text.length()) 
                        && selS > lines[i].offset) {
                    xStart = TextRenderer.getStringWidth(lines[i].text.substring(0, (selS - lines[i].offset)));
                }
                lenToPaint = TextRenderer.getStringWidth(lines[i].text) - xStart;
                // The highlight is cut short when the selection ends inside the row. Example: selE
                // 14 on that row gives width("hell") - width("he"), covering "ll".
                if(selE > lines[i].offset && selE < (lines[i].offset + lines[i].text.length()))
                  lenToPaint = TextRenderer.getStringWidth(lines[i].text.substring(0, (selE - lines[i].offset))) - xStart;
                g.fillRect(xStart, y, lenToPaint, TextRenderer.getLineHeight()); 
            }
            TextRenderer.drawString(g, lines[i].text, 0, y);
        }
        g.setStrokeStyle(Graphics.SOLID);
        // During the off phase of the blink, the caret is drawn in the background color so it
        // disappears.
        if(cursorOn) g.setColor(Theme.borderColor);
        else g.setColor(Theme.backColor);
        g.drawLine(cursorX, cursorY, cursorX, cursorY + TextRenderer.getLineHeight());

        paintChrome(g);
    }

    /**
     * The state is set to READING before the load and to READ only after it, so handlers never see
     * a half-built buffer.
     */
    public final void run() {
        lastBlinkTime = System.currentTimeMillis();
        state = STATE_READING;
        loadFile();
        repaintDisplay();
        state = STATE_READ;
        repaintDisplay();
    }

    /**
     * Handles the shared soft-command slot. Start stores the caret offset as selStart and shows
     * End; End stores selEnd and shows Copy; Copy fills the clipboard and shows Delete again.
     */
    public final void handleCommand(Command command, Component customCommandListener) {
        if(state != STATE_READ) return;
        String label = command.getLabel();
        if(label.equals(Localizer.translate("Delete"))) {
           if(deleteChar()) repaintDisplay();
        } else if(label.equals(Localizer.translate("Start"))) {
           selStart = lines[lineIndex].offset + column;
           setCommand(endCommand);
        } else if(label.equals(Localizer.translate("End"))) {
           selEnd = lines[lineIndex].offset + column;
           setCommand(copyCommand);
        } else if(label.equals(Localizer.translate("Copy"))) {
           copySelection();
           setCommand(deleteCommand);
        }
    }

    /**
     * Handles menu and dialog events. Save and Save As may push an InputScreen, whose reply comes
     * back here as an Input event carrying the chosen name in eventData[0].
     */
    public final void onItemCommandWithArgs(
            Component cl, Command cmd, Object[] eventData) {
        String label = cmd.getLabel();
        // Close is handled in any state, so a screen that is still loading can be left.
        if(label.equals(Localizer.translate("Close"))) {
            releaseResources();
            display.setScreen(new MainScreen());
            return;
        }
        // Until the file is read, the text and rows are not there to edit or save.
        if(state != STATE_READ) return;
        if(label.equals(Localizer.translate("Save"))) {
            if(filePath == null) {
                display.pushScreen(new InputScreen(this, SettingsStore.systemPath));
                return;
            }
            saveFile(filePath);
            return;
        }
        if(label.equals(Localizer.translate("Save As"))) {
            // An unnamed file's name is asked for in the system path, where Input below saves it.
            display.pushScreen(new InputScreen(this, filePath != null ? filePath : SettingsStore.systemPath));
            return;
        }
        if(label.equals(Localizer.translate("Input"))) {
            String name = (String)eventData[0];
            String parentDir = null;
            if(filePath == null) {
                // For an unnamed file, the folder comes from SettingsStore.systemPath, and an empty
                // value stops the save. Otherwise the new name is put in the current file's
                // folder.
                if("".equals(SettingsStore.systemPath)) {
                    showError(Localizer.translate("Require System Path!"));
                    return;
                }
                parentDir = SettingsStore.systemPath;
            } else parentDir = filePath.substring(0, filePath.lastIndexOf('/') + 1);
            saveFile(parentDir + name);
            return;
        }
        if(label.equals(Localizer.translate("Delete"))) {
            if(deleteChar()) repaintDisplay();
            return;
        }
        if(label.equals(Localizer.translate("Start"))) {
            selStart = lines[lineIndex].offset + column;
            return;
        }
        if(label.equals(Localizer.translate("End"))) {
            selEnd = lines[lineIndex].offset + column;
            return;
        }
        if(label.equals(Localizer.translate("Copy"))) {
            copySelection();
            return;
        }
        if(label.equals(Localizer.translate("Paste"))) {
            paste();
            return;
        }
        if(label.equals(Localizer.translate("Cut"))) {
            cutSelection();
            return;
        }
        if(label.equals(Localizer.translate("Insert"))) {
            showInsertDialog();
            return;
        }
        // An event with this label carries text in eventData[0], which is inserted at the caret.
        if(label.equals(Localizer.translate("Text Editor"))) {
            insertText(((String)eventData[0]));
        }
    }
    
    /**
     * Copies the chars in [min, max) of the two ends into the clipboard. The number reported is
     * the clipboard's char count.
     */
    private void copySelection() {
        if(selStart == selEnd || selStart == -1 || selEnd == -1) return;
        int start = 0, end = 0;
        start = selStart < selEnd ? selStart : selEnd;
        end = selEnd > selStart ? selEnd : selStart;
        StringBuffer tmp = new StringBuffer();
        for(int i = start; i < end; i++)
            tmp.append(text.charAt(i));
        clipboard = tmp.toString();
        tmp.delete(0, tmp.length());        
        showError(Localizer.translateWithArgs("%1 byte(s) copied!", new String[] {
            String.valueOf(clipboard.length())
        }));
    }

    private void cutSelection() {
        if(selStart == selEnd || selStart == -1 || selEnd == -1) return;
        int start = 0, end = 0;
        start = selStart < selEnd ? selStart : selEnd;
        end = selEnd > selStart ? selEnd : selStart;
        StringBuffer tmp = new StringBuffer();
        for(int i = start; i < end; i++)
            tmp.append(text.charAt(i));
        clipboard = tmp.toString();
        tmp.delete(0, tmp.length());
        // After removing the range, the page is laid out again from its first row's offset, or from
        // the range's start if that lies above the page, and the cursor goes to the page's top-left.
        text.delete(start, end);
        selEnd = -1;
        selStart = -1;
        // lines[0] still holds the old page here. Example: with the page at 100, cutting 40..60
        // lays out from 40 and cutting 120..130 lays out from 100.
        layoutPage(start < lines[0].offset ? start : lines[0].offset);
        lineIndex = 0;
        column = 0;
        cursorY = getTitleHeight() + 1;
        cursorX = 0;
        showError(Localizer.translateWithArgs("%1 byte(s) copied!", new String[] {
            String.valueOf(clipboard.length())
        }));
    }

    /**
     * Inserts the clipboard at the caret's buffer offset and lays out the same page again. The
     * caret's row and column are unchanged, so it sits before the pasted text.
     */
    private void paste() {
        if(clipboard == null) {
            showError(Localizer.translate("nothing to copy!"));
            return;
        }
        int insertPos = lines[lineIndex].offset + column;
        text.insert(insertPos, clipboard);
        layoutPage(lines[0].offset);
        // Stored selection offsets no longer match the shifted text, so the selection is dropped.
        selEnd = -1;
        selStart = -1;
    }

    /**
     * Inserts text at the caret after stripping CR the same way loadFile does, so the buffer keeps
     * LF-only line breaks.
     */
    private void insertText(String t) {
        StringBuffer sb = new StringBuffer(t);
        int j = 0;
        int size = sb.length();
        while(j < size) {
            if(sb.charAt(j) == '\r') {
                sb.deleteCharAt(j);
                size --;
            } else ++j;
        }
        t = sb.toString();
        sb.delete(0, sb.length());
        int insertPos = lines[lineIndex].offset + column;
        text.insert(insertPos, t);
        layoutPage(lines[0].offset);
        selEnd = -1;
        selStart = -1;
    }

    /**
     * Held-down repeats of these keys are dropped, so the insert key and the other listed keys act
     * only once per press. Any other key repeats as a fresh press, including movement and delete.
     */
    public final boolean handleKeyRepeat(int keyCode) {
        if(keyCode == SettingsStore.key1) {
            return false;
        }
        if(keyCode == SettingsStore.key3) {
            return false;
        }
        if(keyCode == SettingsStore.key7) {
            return false;
        }
        if(keyCode == SettingsStore.key9) {
            return false;
        }
        if(keyCode == SettingsStore.key0) {
            return false;
        }
        if(keyCode == SettingsStore.keyReturn) {
            return false;
        }
        if(keyCode == SettingsStore.keyStar) {
            return false;
        }
        if(keyCode == SettingsStore.keyHash) {
            return false;
        }
        return handleKeyPress(keyCode);
    }

    public final boolean handleKeyPress(int keyCode) {
        
        // The code is mapped before any comparison, so every test below uses the mapped value.
        keyCode = KeyMapper.translateKey(keyCode, true);
        // Until loading ends, keys go only to the base class.
        if(state != STATE_READ) return super.handleKeyPress(keyCode);

        if(keyCode == SettingsStore.keyUp || keyCode == SettingsStore.key2) {
            return moveCursorUp();
        }
        if(keyCode == SettingsStore.keyDown || keyCode == SettingsStore.key8) {
            return moveCursorDown();
        }
        // The fire key only swaps the soft command and then falls through to the base class at the
        // end.
        if(keyCode == SettingsStore.keyFire || keyCode == SettingsStore.key5) {
            // toggle the soft command between Delete and Start
            if(currentCommand == deleteCommand) {
                setCommand(selectCommand);
                currentCommand = selectCommand;
            } else {
                setCommand(deleteCommand);
                currentCommand = deleteCommand;
            }
        } else {
            if(keyCode == SettingsStore.keyLeft || keyCode == SettingsStore.key4) {
                return moveLeft();
            }
            if(keyCode == SettingsStore.keyRight || keyCode == SettingsStore.key6) {
                return moveRight();
            }
            if(keyCode == SettingsStore.key1) {
                showInsertDialog();
            } else if(keyCode != SettingsStore.key3 && keyCode != SettingsStore.key7
                    && keyCode != SettingsStore.key9 && keyCode != SettingsStore.key0
                    && keyCode != SettingsStore.keyReturn && keyCode == SettingsStore.keyDelete) {
                return deleteChar();
            }
        }
        return super.handleKeyPress(keyCode);
    }

    /**
     * Walks back from pos to the buffer offset where the row before the page would begin. It stops
     * after a newline once text has been seen, or at a second newline. Example: "ab\ncd\nef" with
     * pos 5 (the LF before "ef") skips that LF, walks over "dc" and returns 3. With "ab\n\nef" and
     * pos 3 it returns 3, the empty row. The walk also stops early when the chars cover more than
     * the screen width, and it never reads index 0.
     */
    private int findLineStart(int pos) {
        int width = this.width;
        int ch = 0;
        char c = ' ';
        boolean nl = false;
        boolean hasText = false;
        for(int i = pos; i > 0; i--) {
            c = text.charAt(i);
            if(c == '\n') {
                if(hasText || nl) return i + 1;
                else nl = true;
            } else {
                ch = TextRenderer.getCharWidth(c);
                hasText = true;
                width -= ch;
                if(width < 0) return i - 1;
            }
        }
        return 0;
    }

    private boolean moveCursorUp() {
        if (lineIndex <= 0) { // at top
            if (!atStart) { // not the first page 
                // Scrolling up one row keeps the caret on slot 0, so cursorY is unchanged. The
                // column is clamped to the new row's length.
                layoutPage(findLineStart(lines[0].offset - 1));
                int len = lines[0].text.length();
                column = column > len ? len : column;
                cursorX = TextRenderer.getStringWidth(lines[0].text.substring(0, column));
            } else return false;
        } else { // not first line
            --lineIndex;
            // The column is kept where it fits and clamped to the row length otherwise; cursorX is
            // then re-measured from the row text.
            int len = lines[lineIndex].text.length();
            column = column > len ? len : column;
            cursorX = TextRenderer.getStringWidth(lines[lineIndex].text.substring(0, column));
            cursorY -= lineHeight;
        }
        return true;
    }

    private boolean moveCursorDown() {
        if (lineIndex < linesPerPage - 1) { // not last line
            // A null slot marks the end of the text, so the caret stays put.
            if(lines[lineIndex + 1] == null) return false;
            ++lineIndex;
            cursorY += lineHeight;
            int len = lines[lineIndex].text.length();
            column = column > len ? len : column;
            cursorX = TextRenderer.getStringWidth(lines[lineIndex].text.substring(0, column));
        } else { // at bottom 
            if (!atEnd) { // not last page
                // Scrolling down one row starts the page at row 1's offset; the caret stays on the
                // last slot with the same cursorY.
                layoutPage(lines[1].offset);
                int len = lines[lineIndex].text.length();
                column = column > len ? len : column;
                cursorX = TextRenderer.getStringWidth(lines[lineIndex].text.substring(0, column));
            } else return false;
        }
        return true;
    }

    private boolean moveLeft() {
        if (column == 0) { // line start
            if (lineIndex <= 0) { // page start
                if (!atStart) { // not first page 
                    // From the start of a page's first row, the page scrolls up one row and the
                    // caret moves to the end of that row.
                    layoutPage(findLineStart(lines[0].offset - 1));
                    lineIndex = 0;
                    String line = lines[lineIndex].text;
                    if (line.length() == 0) {
                        column = 0;
                        cursorX = 0;
                        return true;
                    }
                    column = line.length();
                    cursorX = TextRenderer.getStringWidth(line);
                } else return false;
            } else { // line start, page not start
                --lineIndex;
                String line = lines[lineIndex].text;
                // An empty previous row keeps the caret at column 0.
                if(line.length() == 0) {
                    column = 0;
                    cursorY -= (lineHeight);
                    cursorX = 0;
                    return true;
                }
                column = line.length();
                cursorY -= (lineHeight);
                cursorX = TextRenderer.getStringWidth(line);
            }
        } else {
            --column;
            // Subtracts the width of the char the caret just passed, which is the one now at the
            // column.
            cursorX -= TextRenderer.getCharWidth(lines[lineIndex].text.charAt(column));
        }
        return true;
    }

    private boolean moveRight() {
        // Past the row's last char, the caret moves to the start of the next row, scrolling one
        // row when it is on the last slot.
        if (column > (lines[lineIndex].text.length() - 1)) { // at line end
            if (lineIndex >= linesPerPage - 1) { // page end
                if (!atEnd) { // not end of file
                    layoutPage(lines[1].offset);
                    column = 0;
                    cursorX = 0;
                    return true;
                } else return false;
            } else { // page not end
                if(lines[lineIndex + 1] == null) return false;
                lineIndex++;
                column = 0;
                cursorX = 0;
                cursorY += (lineHeight);
            }
        } else {
            // The width is taken before column++ so it is the char being passed over.
            cursorX += TextRenderer.getCharWidth(lines[lineIndex].text.charAt(column));
            column++;
        }
        return true;
    }

    /**
     * Deletes the char before the caret, at offset + column - 1, then lays the page out again and
     * puts the caret where that char was.
     */
    private boolean deleteBackward() {
        if(lines == null) return false;
        int cursorPos = 0;
        // When the caret slot is null, the end of the previous row is used.
        if(lines[lineIndex] != null)
            cursorPos = lines[lineIndex].offset
                + column - 1;
        else cursorPos = lines[lineIndex - 1].offset
                + lines[lineIndex - 1].text.length() - 1;
        // At the start of the buffer there is nothing before the caret to delete.
        if(cursorPos < 0) return false;
        
        System.out.println("delete: " + cursorPos);

        // At column 0 the deleted char is the LF or the last char of the row above, so the caret
        // moves up onto that row.
        if(column == 0) {
            if (lineIndex <= 0) { // page start
                text.deleteCharAt(cursorPos);
                layoutPage(findLineStart(cursorPos));
                lineIndex = 0;
                Chapter chapter = lines[lineIndex];
                // Walks down the new rows, subtracting each row's length, until the remaining
                // count fits one row. Example: row 0 "abc" and cursorPos 2 give column 2 on row 0.
                int updateX = cursorPos - chapter.offset;
                while(updateX - chapter.text.length() > 0) {
                    updateX -= chapter.text.length();
                    lineIndex ++;
                    chapter = lines[lineIndex];
                }
                column = updateX;
                cursorX = TextRenderer.getStringWidth(lines[lineIndex].text.substring(0, updateX));
                cursorY = getTitleHeight() + 1 + (lineIndex* lineHeight);
            } else { // line start, page not start
                text.deleteCharAt(cursorPos);
                layoutPage(lines[0].offset);
                lineIndex --;
                Chapter chapter = lines[lineIndex];
                String line = chapter.text;
                if(line.length() == 0) {
                    column = 0;
                    cursorY -= (lineHeight);
                    cursorX = 0;
                    return true;
                }
                // Example: rows "ab" at 0 and "cd" at 3, caret at the start of row 1. cursorPos 2
                // is the LF, the text becomes "abcd" on one row, and the caret lands at column 2
                // after "ab".
                int updateX = cursorPos - chapter.offset;
                column = updateX;
                cursorY -= (lineHeight);
                cursorX = TextRenderer.getStringWidth(lines[lineIndex].text.substring(0, updateX));
            }
        } else {
            // The width is measured before the delete, because the char is gone afterwards.
            int ch = TextRenderer.getCharWidth(text.charAt(cursorPos));
            text.deleteCharAt(cursorPos);
            layoutPage(lines[0].offset);
            column --;
            cursorX -= ch;
        }
        return true;
    }

    /**
     * Removes the selected range and lays the page out like cutSelection, leaving the caret at the
     * page's top-left, without touching the clipboard.
     */
    private boolean deleteSelection() {
        if (selStart == selEnd) return false; // not selection             
        int start = 0, end = 0;
        start = selStart < selEnd ? selStart : selEnd;
        end = selEnd > selStart ? selEnd : selStart;      
        text.delete(start, end);        
        selEnd = -1;
        selStart = -1;
        layoutPage(start < lines[0].offset ? start : lines[0].offset);
        column = 0;
        lineIndex = 0;
        cursorY = getTitleHeight() + 1;
        cursorX = 0;
        return true;
    }

    private void showInsertDialog() {
        TextEditor2 scr = new TextEditor2(this, "");
        MainCanvas.show(scr);
    }

    /**
     * With a non-empty selection and the caret in (start, end], the whole selection is removed;
     * otherwise one char before the caret is deleted. Example: selection 5..9 with the caret at 9
     * removes the range, and the caret at 5 deletes offset 4.
     */
    private boolean deleteChar() {
        boolean isSelection = (selStart != selEnd && selStart != -1 && selEnd != -1);
        int cursorPos = 0;
        if(lines[lineIndex] != null)
            cursorPos = lines[lineIndex].offset + column;
        else 
            cursorPos = lines[lineIndex - 1].offset + lines[lineIndex - 1].text.length();
        
        int start = 0;
        int end = 0;
        start = selStart < selEnd ? selStart : selEnd;
        end = selEnd > selStart ? selEnd : selStart;
        if(isSelection) {
            if (cursorPos > start && cursorPos <= end)
                return deleteSelection();
            else return deleteBackward();
        } else return deleteBackward();
    }

    /**
     * If the path does not exist, create's result decides whether writing goes ahead. A
     * false result aborts with an error.
     */
    private void saveFile(String filepath) {
        FileFacade file = new FileFacade(filepath, true);
        boolean hasFile = false;
        if (!file.exists()) {
            hasFile = file.create();
        } else hasFile = true;
        if(!hasFile) {
            file.close();
            showError(Localizer.translate("save error, can't create file!"));
            return;
        }
        OutputStream out = null;
        DataOutputStream dos = null;
        try {
            out = file.openOutputStream();
            dos = new DataOutputStream(out);
            int ch;
            switch(encoding) {
                // ASCII chars are written as single bytes with a CR before each LF; every other
                // char goes through TextRenderer.encode on its own.
                case ENCODING_GBK:
                    for(int i = 0; i < text.length();) {
                        ch = text.charAt(i++);
                        if(ch < 128) {
                            if(ch == '\n')
                                dos.write(new byte[] {13});
                            dos.write(new byte[] {(byte)ch});
                        } else dos.write(TextRenderer.encode(String.valueOf(((char)ch))));
                    }
                    break;
                case ENCODING_UTF16_LE:
                    // Writes the FF FE mark that loadFile checks for, then each char low byte
                    // first, with a CR before each LF.
                    dos.write(new byte[] {-1, -2});
                    for(int i = 0; i < text.length();) {
                        ch = text.charAt(i++);
                        if(ch == '\n')
                            dos.write(new byte[] {13, 0});
                        dos.write(new byte[] {(byte)(ch & 0xFF), (byte)((ch >> 8) & 0xFF)});
                    }
                    break;
                case ENCODING_UTF8:
                    for(int i = 0; i < text.length();) {
                        ch = text.charAt(i++);
                        if(ch == '\n')
                            dos.write(new byte[] {13});
                        // Each char is encoded to UTF-8 on its own, a surrogate pair together. No BOM
                        // is written.
                        String c = String.valueOf(((char)ch));
                        // A high surrogate is joined with the next char, so the pair encodes as
                        // one 4-byte sequence. Example: U+1F600, held as D83D DE00, becomes F0 9F
                        // 98 80.
                        if(ch >= 0xD800 && ch < 0xDC00 && i < text.length()) c += text.charAt(i++);
                        dos.write(
                            c.getBytes("UTF-8")
                        );
                    }
                    break;
                default: break;
            }
            // Reached only if every write succeeded; any exception shows "Failed" instead.
            showError("save success!");
        } catch(Exception e) {
            showError(Localizer.translate("Failed"));
        } finally {
            try {
                if(dos != null) dos.close();
                if(out != null) out.close();
            } catch(Exception ex) {}
            file.close();
        }
    }

    /**
     * Moves the caret to the tapped char boundary and cancels any drag selection in progress.
     */
    public final boolean onPointerPressed(int x, int y) {
        if(state != STATE_READ) return super.onPointerPressed(x, y);
        selecting = false;
        if(y >= getTitleHeight() && y <= height - getBottomBarHeight()) {
            // Maps the tap to a row slot. Taps below the last filled slot or past the page are
            // rejected.
            int row = (y - getTitleHeight() - 1) / lineHeight;
            if(row >= linesPerPage) return false;
            Chapter line = lines[row];
            if(line == null) return false;
            int col = 0;
            int lineX = 0;
            char c = ' ';
            int cw = 0;
            while(col < line.text.length()) {
                c = line.text.charAt(col);
                cw = TextRenderer.getCharWidth(c);
                lineX += cw;
                if(lineX <= x) col++;
                else {
                    // A tap less than half a char from the char's right edge snaps past it.
                    // Example: with 8-pixel chars, x = 13 gives 16 - 13 = 3 < 4, so column 2 at x
                    // 16; x = 11 gives 5, so column 1 at x 8.
                    if((lineX - x) < (cw / 2)) {
                        col++;
                    } else lineX -= cw;
                    break;
                }
            }
            lineIndex = row;
            column = col;
            cursorX = lineX;
            cursorY = getTitleHeight() + 1 + (row * lineHeight);
            return true;
        } else return super.onPointerPressed(x, y);
    }
    
    /**
     * Starts a selection at the caret; the next pointer release sets its other end. It returns
     * false in every case.
     */
    public final boolean dragScrollbar(int ratio) {
        if(state != STATE_READ) return false;
        selecting = true;
        selStart = lines[lineIndex].offset + column;
        selEnd = -1;
        return false;
    }

    /**
     * Hit-tests like onPointerPressed. After a scrollbar drag the release point becomes selEnd;
     * otherwise the selection is cleared.
     */
    public final boolean onPointerReleased(int x, int y) {
        if(state != STATE_READ) return super.onPointerReleased(x, y);
        if(y >= getTitleHeight() && y <= height - getBottomBarHeight()) {
            int row = (y - getTitleHeight() - 1) / lineHeight;
            if(row >= linesPerPage) return false;
            Chapter line = lines[row];
            if(line == null) return false;
            int col = 0;
            int lineX = 0;
            char c = ' ';
            int cw = 0;
            while(col < line.text.length()) {
                c = line.text.charAt(col);
                cw = TextRenderer.getCharWidth(c);
                lineX += cw;
                if(lineX <= x) col++;
                else {
                    if((lineX - x) < (cw / 2)) {
                        col++;
                    } else lineX -= cw;
                    break;
                }
            }
            lineIndex = row;
            column = col;
            cursorX = lineX;
            cursorY = getTitleHeight() + 1 + (lineIndex * lineHeight);
            if(selecting) selEnd = lines[lineIndex].offset + column;
            else {
                selEnd = -1;
                selStart = -1;
            }
            selecting = false;
            return true;
        } else return super.onPointerReleased(x, y);
    }

    /**
     * Always asks for a repaint, so the blinking caret is redrawn.
     */
    public final boolean needsRepaint() {
        return true;
    }

    public final boolean tick() {
        // Flips the caret about every 500 ms and returns true only on a flip.
        if(System.currentTimeMillis() - lastBlinkTime > 500) {
            lastBlinkTime = System.currentTimeMillis();
            cursorOn = !cursorOn;
            return true;
        } else return false;
    }

}
