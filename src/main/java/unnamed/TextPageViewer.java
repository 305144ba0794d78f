/*
 * Pages through a text book: a window of the file sits in data, its wrapped lines in chapters, and
 * cursor indexes the top line shown. open picks byte mode 1, UTF-16 mode 2 or UTF-8 mode 3 and
 * calls layoutText, which reads chunkSize bytes after the pending bytes in buffer, can hold back a
 * cut-off trailing character and wraps the rest. Paging past the window calls realignBuffer, and
 * paging before it calls loadPrevPage. Jumps, bookmark restores and searches run on threads that
 * set offset, seek store and lay out again. tick drives four auto-scroll modes from a countdown.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class TextPageViewer extends ReaderCanvas {

    /**
     * Pixels the text is shifted up in by-pixel auto-scroll; paintContent subtracts it from the
     * first line's top. tick raises it by one per step, and turnPage and scrollLines reset it to
     * 0, so once it exceeds lineHeight one line is turned and the shift restarts.
     */
    private int scrollCount = 0;
    /**
     * Rows at the top that, in wave mode, already show the next page: paintContent draws line i +
     * lineCount in those rows. tick adds one per step and, on reaching lineCount, resets it and
     * scrolls a whole page; starting any scroll mode resets it to 0.
     */
    private int waveLines = 0;
    /**
     * Set when a forward move would go past the end of the last chunk; the cursor is put back and
     * the next forward move calls handleEndOfText instead of moving. Any backward move clears it,
     * as do open and seekTo.
     */
    private boolean atBoundary = false;
    /**
     * The four built-in entries come first, then the names found in the font directory, so a
     * chosen index of 0 to 3 maps to a built-in font and 4 or more to a font file.
     */
    public Vector fontNames = new Vector();
    /**
     * Stays -1 until open reads the size; a negative size shows the error caption. It is also the
     * divisor in getProgressPercent, and a jump needs it to be at least 1.
     */
    private long fileLength = -1;
    /**
     * Kept as a field so a picked label can be compared with its name in onItemCommandWithArgs.
     */
    public MenuEntry invertItem = null;
    /**
     * Which colour the ColorSelector result goes to, 0 to 4 in the order of the Color submenu:
     * foreground, second foreground, background, underline, indicator. It is set just before the
     * selector is pushed.
     */
    private int colorTarget = 0;
    /**
     * Target and alignment flag handed from seekTo to its thread, which reads them through its
     * viewer reference.
     */
    public int seekOffset;
    public boolean seekAdjust;
    /**
     * Search text, from-start flag and case flag, stored for the search thread to read.
     */
    private String searchText;
    private boolean searchFromStart = false;
    /**
     * Only when this is false are pattern and text folded to lowercase before comparing.
     */
    private boolean caseSensitive = true;
    /**
     * Text of the previous search, recorded whether or not it was found. A search for the same
     * text starts one byte past the top line, so a hit already at the top is skipped and the next
     * one is found.
     */
    private String lastMatch = "";
    // The bytes of the text: the book's file, or the inflated text of a UMD (UmdTextViewer).
    public ByteSource store;
    // The auto-scroll countdown in ticks.
    private int scrollCountdown;


  public TextPageViewer(FileList fileList, String filePath, byte fileType){
      super(fileList,filePath,fileType);
      // Picked items come back only as their label text, which onItemCommandWithArgs compares
      // against the same translated strings, so the two places must stay in step.
      invertItem = new MenuEntry(Localizer.translate("Invert Color"));
      MenuEntry[] colorItems = new MenuEntry[]{
          new MenuEntry(Localizer.translate("Foreground Color")),            
          new MenuEntry(Localizer.translate("Foreground Color2")),
          new MenuEntry(Localizer.translate("Background Color")),
          new MenuEntry(Localizer.translate("Underline Color")),
          new MenuEntry(Localizer.translate("Indicator Color")),            
      };
      // One entry per saved profile name, each tagged "Profile" so the menu handler can tell it
      // from a font entry with the same label.
      String[] profileNames = SettingsStore.loadProfileNames();
      MenuEntry[] profileItems = new MenuEntry[profileNames.length];
      for (int p = 0; p < profileItems.length; ++p) {
          profileItems[p] = new MenuEntry(profileNames[p], "Profile");
      }

      this.fontNames.addElement(Localizer.translate("Dot Font"));
      this.fontNames.addElement(Localizer.translate("Small Font"));
      this.fontNames.addElement(Localizer.translate("Medium Font"));
      this.fontNames.addElement(Localizer.translate("Large Font"));
      // The font directory is listed only when systemPath is set and is not "/". Font files are
      // appended after the four built-in entries, so their indexes start at 4.
      if (SettingsStore.systemPath != null && !"".equals(SettingsStore.systemPath) && !"/".equals(SettingsStore.systemPath)) {
          // store is borrowed here as a handle on the font directory and closed after the listing;
          // open replaces it with the book's source.
          this.store = new FileFacade(SettingsStore.systemPath + "font/");
          if (this.store.exists()) {
              // Only names returned by the listing with the ".font" filter are added, in the order
              // the enumeration yields them.
              Enumeration list = this.store.list(new String[]{".font"}, (byte)3, SettingsStore.showHiddenFiles);
              while (list.hasMoreElements()) {
                  String fontName = (String)list.nextElement();
                  this.fontNames.addElement(fontName);
              }
          }
          this.store.close();
      }
      // Font items are tagged "Font"; the handler finds the picked label's position in fontNames,
      // so two entries with the same name resolve to the first.
      MenuEntry[] fontItems = new MenuEntry[this.fontNames.size()];
      for (int f = 0; f < fontItems.length; ++f) {
          fontItems[f] = new MenuEntry((String)this.fontNames.elementAt(f), "Font");
      }
      // These plain labels are compared literally by the handler to set screenRotation to 0, 1, 2
      // or 3.
      MenuEntry[] rotationItems = new MenuEntry[4];
      rotationItems[0] = new MenuEntry("0");
      rotationItems[1] = new MenuEntry("90");
      rotationItems[2] = new MenuEntry("180");
      rotationItems[3] = new MenuEntry("270");
      // Rows: scroll modes, bookmark actions, edit actions, setup. Profile and font entries carry
      // a type tag that onItemCommandWithArgs reads from data[0].
      MenuEntry[][] subItems = new MenuEntry[][]{
          {new MenuEntry(Localizer.translate("stop")), new MenuEntry(Localizer.translate("by Pixel")), new MenuEntry(Localizer.translate("by Line")),new MenuEntry(Localizer.translate("by Page")), new MenuEntry(Localizer.translate("by Wave"))},
          {new MenuEntry(Localizer.translate("Add")), new MenuEntry(Localizer.translate("Management"))},
          {new MenuEntry(Localizer.translate("Jump")), new MenuEntry(Localizer.translate("Search")), new MenuEntry(Localizer.translate("Estreat"))},
          {new MenuEntry(Localizer.translate("Profile"), profileItems), new MenuEntry(Localizer.translate("Color"), colorItems), new MenuEntry(Localizer.translate("Font"), fontItems), new MenuEntry(Localizer.translate("Screen"), rotationItems), new MenuEntry(Localizer.translate("bgImage"), new MenuEntry[]{MainScreen.enableItem,MainScreen.disableItem}), this.invertItem}
      };
      MenuEntry[] menuItems = new MenuEntry[]{
          MainScreen.openItem,
          new MenuEntry(Localizer.translate("Bookmark"), subItems[1]),
          new MenuEntry(Localizer.translate("Full Screen")),
          new MenuEntry(Localizer.translate("Scroll"), subItems[0]),
          new MenuEntry(Localizer.translate("Edit"), subItems[2]),
          new MenuEntry(Localizer.translate("Setup"), subItems[3]),
          MainScreen.closeItem,
          new MenuEntry(Localizer.translate("Exit"))
      };
      PopupMenu menu = new PopupMenu(this,menuItems);    
      // Picks from this popup are handled in the PopupMenu branch of onItemCommandWithArgs.
      setCommandWithMenu(new Command(Localizer.translate("Menu"),Command.OK,1),menu);
      titleIcon = FileManager.txtIcon;
      // Layout sizes are computed before open, whose layoutText wraps lines to contentWidth.
      recalculateLayout();
      open(filePath, fileType);
  }

  /**
   * Sets store, fileLength, bookFormat and offset, then lays out the first window or hands a saved
   * position to seekTo; paging needs this done first. It is synchronized like the paging and
   * layout methods, so a key press cannot move the cursor halfway through an open.
   */
  public final synchronized void open(String fileName, byte openMode) {
      setBook(fileName, openMode);
      System.out.println(fileName);
      // The lowercased copy is used only for the title text and for finding ".zip#".
      String tmpName = fileName.toLowerCase();                
      if (tmpName.indexOf(".zip#") == -1) {
          // The title is the lowercased part after the last '/'. For an entry inside a zip file
          // it is the part after ".zip#", whose length is 5.
          this.setTitle(tmpName.substring(tmpName.lastIndexOf(47) + 1));
      } else {
          this.setTitle(tmpName.substring(fileName.indexOf(".zip#") + 5));
      }         
      if (backgroundCache == null) {
          this.loadBackground();
      }
      // Settings are reapplied and layout recomputed when either the bitmap font or the text
      // renderer is not ready, before any text is wrapped.
      if (!BitmapFont.isBitmap() || !TextRenderer.isLoaded()) {
          Anyview.applySettings();
          this.recalculateLayout();
      }
      this.offset = 0;
      this.store = this.openText(fileName);
      // A negative size is treated as an open failure just below.
      this.fileLength = this.store.getSize();
      // A missing book shows the error message instead of a blank page.
      if (this.fileLength < 0) {
          this.caption = Localizer.translate("open file error!");
          this.showContent = false;
          return;
      }
      FileRecord lastRecord;
      // A bookmark's priority holds the top line's byte offset, as saveReadingPosition and
      // addBookmark store it, and kind holds the format, so reading resumes there through seekTo
      // without boundary adjustment. When the file is now shorter than that offset the format
      // falls back to byte mode.
      if ((lastRecord = BookmarkManager.getInstance().findBookmark(fileName)) != null) {
          this.offset = lastRecord.priority;
          this.bookFormat = lastRecord.kind;
          // An empty file returns before any seek, leaving no lines laid out.
          if (this.store.getSize() < 1) {
              return;
          }
          if (this.store.getSize() < this.offset) {
              this.bookFormat = 1;
          }
          this.seekTo(this.offset,false);
          return;
      }
      /// 统计
      SettingsStore.booksRead++;
      SettingsStore.bytesRead += this.store.getSize();
      // Mode 0 asks for detection from the first three bytes; any other mode is taken as the
      // format as given, read from offset 0.
      if (openMode == 0 && this.store.getSize() >= 3) {
          byte[] buffer = this.store.readBytes(3);
          try {
              // Bytes FF FE, the UTF-16 little-endian byte-order mark: the third byte already read
              // is text, so it becomes the single pending byte and offset 2 is its file position,
              // the start of the first window.
              if (buffer[0] == -1 && buffer[1] == -2) {
                  this.bookFormat = 2;
                  this.buffer = new byte[]{buffer[2]};
                  this.offset = 2;
              } else if (buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65) {
                  this.bookFormat = 3;
                  this.offset = 3;
              } else {
                  // No mark: the three bytes read are all text, kept as pending bytes at offset 0
                  // so layoutText puts them before the rest of the first chunk.
                  this.bookFormat = 1;
                  this.buffer = new byte[]{buffer[0], buffer[1], buffer[2]};
                  this.offset = 0;
              }
          }
          catch(Exception ex) {
              this.caption = Localizer.translate("open file error!");
              this.showContent = false;
              return;
          }
      } else {
          this.bookFormat = openMode;
      }
      // Files shorter than three bytes are read in byte mode, whatever was detected or requested.
      if (this.store.getSize() < 3) {
          this.bookFormat = 1;
      }
      if (this.store.getSize() < 1) {
          return;
      }
      // atStart is set when the window starts at the text start: 0 in byte mode, or right after the
      // 2- or 3-byte mark.
      switch (this.bookFormat) {
          case 1: {
              this.atStart = this.offset == 0;
              break;
          }
          case 2: {
              this.atStart = this.offset <= 2;
              break;
          }
          case 3: {
              this.atStart = this.offset <= 3;
              break;
          }
      }
      // A fresh window counts as neither the last chunk nor the end boundary until layoutText and
      // the paging methods say so.
      this.lastChunk = false;
      this.atBoundary = false;
      this.layoutText(false);
  }

  // The text's bytes come from the book's file; UmdTextViewer reads them from the UMD instead.
  public ByteSource openText(String fileName) {
      return this.file = new FileFacade(fileName);
  }

  /**
   * Saves a bookmark entry for the top line, with up to two lines of text from there as its
   * preview, and moves the book's resume position to the same line.
   */
  private void addBookmark() {
      /* 
       * 方法名称: addBookmark
       * 功能概要: 添加书签
       */
      if (!showContent || store==null) return;
      FileRecord record = BookmarkManager.getInstance().findBookmark(bookFileName);
      if (record == null) {
          record = new FileRecord(bookFileName, store.getSize(), bookFormat);
      }
      try {
          // lineOffset is the top line's byte offset in the file; the new entry uses it as its
          // target.
          int lineOffset = chapters[cursor].offset;
          int index = cursor, count = 0;
          // Line offsets are file offsets, while data starts at the first line's offset, so
          // chapter.offset - startOffset is the line's index in data.
          int startOffset = chapters[0].offset;
          StringBuffer buf = new StringBuffer();
          // count lets two lines through and breaks on the third pass, so the preview holds the
          // top line and the next one, or just one at the end of the window.
          while (index < chapters.length) {
              if(count<2)  count++;
              else break;
              Chapter chapter = chapters[index++];
              // In byte mode the line's bytes are copied out of data by offset and length and
              // decoded; in the other modes the line's text is used.
              if (bookFormat == 1) {
                  byte[] bytes = new byte[chapter.length];
                  System.arraycopy(data, chapter.offset - startOffset, bytes, 0, chapter.length);
                  buf.append(TextRenderer.decode(bytes));
              }else {
                  buf.append(chapter.text);
              }
          }
          record.addEntry(new TextPosition(0,lineOffset,buf.toString()));
          // priority is the resume offset that open reads back.
          record.priority = chapters[cursor].offset;
          BookmarkManager.getInstance().addBookmark(record);
          showError(Localizer.translate("Add Bookmark Success!"));
      }
      catch (Exception e) {
          // Failures such as a cursor outside chapters are reported with code 1040 rather than
          // thrown.
          this.showError("1040:" + e.toString());
      }
  }

  /**
   * Closes the source, saves the reading position when a book is shown, then runs the superclass
   * release.
   */
  public final synchronized void releaseResources() {
      if (this.store != null) {
          this.store.close();
      }
      if (this.showContent) {
          this.saveReadingPosition();
      }
      super.releaseResources();
  }

  /**
   * Moves the view to a byte offset and returns at once: the seek, alignment, layout and repaint
   * happen on a new thread. With adjust set the start moves forward to a character boundary of the
   * current format; without it the page starts exactly at offset.
   */
  private void seekTo(final int offset, final boolean adjust) {
      this.seekOffset = offset;
      this.seekAdjust = adjust;
      (new Thread(){
          public final TextPageViewer viewer;

          {
             this.viewer = TextPageViewer.this;
          }

          public final void run() {
              // Nothing happens unless a source exists and content is shown.
              if (TextPageViewer.getFileHandle(this.viewer) != null && TextPageViewer.isLoaded(this.viewer)) {
                  TextPageViewer.getFileHandle(this.viewer).seek(this.viewer.seekOffset);
                  TextPageViewer.setOffset(this.viewer, this.viewer.seekOffset);
                  // Pending bytes are cleared so the new window begins at the seek target, not
                  // after leftovers from the old one.
                  TextPageViewer.setPending(this.viewer, new byte[0]);
                  switch (TextPageViewer.getMode(this.viewer)) {

                      case 1:
                          // Moves forward from the seek target until a byte pair that can start a
                          // line is found, so a jump that lands inside a two-byte character does
                          // not show garbage. Two bytes are consumed per check; offset
                          // always points just past the byte held in low.
                          if (this.viewer.seekAdjust && this.viewer.seekOffset > 0) {
                              // 向后查找字符边界
                              int high = TextPageViewer.getFileHandle(this.viewer).readBytes(1)[0] & 255;
                              // After these two reads offset is moved past both bytes.
                              int low = TextPageViewer.getFileHandle(this.viewer).readBytes(1)[0] & 255;
                              TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 2);
                              long length = TextPageViewer.getFileHandle(this.viewer).getSize();

                              // The scan stops one byte before the end. Example: the pair at 100
                              // is 0xB0 then 'A'; 0xB0 matches no rule, so the window slides, 'A'
                              // becomes high and the byte at 102 becomes low; 'A' is below 127, so
                              // offset steps back to 102 and that byte is pending, starting the
                              // page right after 'A'.
                              while(TextPageViewer.getOffset(this.viewer) < length - 1L){
                                  // After a newline, or after any byte below 127 other
                                  // than carriage return, the low byte has been read but not
                                  // shown. The offset steps back one and low becomes the single
                                  // pending byte, so the page starts exactly on it.
                                  if (high == 10) {
                                      TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) - 1);
                                      TextPageViewer.setPending(this.viewer, new byte[1]);
                                      TextPageViewer.getPending(this.viewer)[0] = (byte)low;
                                      break;
                                  }

                                  if (high < 127 && high != 13) {
                                      TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) - 1);
                                      TextPageViewer.setPending(this.viewer, new byte[1]);
                                      TextPageViewer.getPending(this.viewer)[0] = (byte)low;
                                      break;
                                  }

                                  // The pairs 161 then 163, and 163 then 161 or 191, are accepted
                                  // as a stopping point: the page then starts just after the pair
                                  // with nothing pending. Any other pair beginning with 161 or 163
                                  // slides one byte on.
                                  if (high == 161) {
                                      if (low == 163) {
                                          break;
                                      }

                                      high = low;
                                      low = TextPageViewer.getFileHandle(this.viewer).readBytes(1)[0] & 255;
                                      TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 1);
                                      continue;
                                  }

                                  if (high == 163) {
                                      if (low == 161 || low == 191) {
                                          break;
                                      }

                                      high = low;
                                      low = TextPageViewer.getFileHandle(this.viewer).readBytes(1)[0] & 255;
                                      TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 1);
                                      continue;
                                  }

                                  // Any other pair slides the two-byte window one byte forward,
                                  // reading one new byte.
                                  high = low;
                                  low = TextPageViewer.getFileHandle(this.viewer).readBytes(1)[0] & 255;
                                  TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 1);
                              }
                          }

                          // atStart means the loaded window starts at the beginning of the text.
                          // Backward paging relies on it to stop rather than load an earlier
                          // chunk.
                          TextPageViewer.setAtStart(this.viewer, TextPageViewer.getOffset(this.viewer) == 0);
                          break;
                       // With adjust, two bytes are skipped and then one more if the offset is
                       // odd, so the page starts on an even offset, the start of a 2-byte unit.
                       // Example: target 101 goes to 103, then 104; target 100 goes to 102; target
                       // 0 goes to 2, past the mark.
                       case 2:
                           if (this.viewer.seekAdjust) {
                               TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 2);
                               TextPageViewer.getFileHandle(this.viewer).readBytes(2);
                               if (TextPageViewer.getOffset(this.viewer) % 2 == 1) {
                                   TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 1);
                                   TextPageViewer.getFileHandle(this.viewer).readBytes(1);
                               }
                           }
                           TextPageViewer.setAtStart(this.viewer, TextPageViewer.getOffset(this.viewer) <= 2);
                           break;
                       case 3:
                           // At most three bytes are examined. Example: a target on continuation
                           // byte 0x80 followed by lead byte 0xE4 skips 0x80, then steps back so
                           // 0xE4 is pending and the page starts at it.
                           if (this.viewer.seekAdjust) {
                               if (this.viewer.seekOffset > 3) {
                                   for(int i = 0; i < 3; ++i) {
                                       int value = TextPageViewer.getFileHandle(this.viewer).readBytes(1)[0] & 255;
                                       TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 1);
                                       // A byte below 128 ends a character, so the page starts
                                       // right after it.
                                       if ((value & 127) == value) {
                                           break;
                                       }
                                       // A byte with bits 7 and 6 set begins a multi-byte
                                       // character: offset steps back onto it and it becomes the
                                       // single pending byte. Bytes matching neither test, the
                                       // 10xxxxxx continuations, are skipped.
                                       if ((value & 191) != value) {
                                           TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) - 1);
                                           TextPageViewer.setPending(this.viewer, new byte[1]);
                                           TextPageViewer.getPending(this.viewer)[0] = (byte)value;
                                           break;
                                       }
                                   }
                               } else {
                                   // For targets of 3 or less the page starts at 3, past the
                                   // 3-byte mark position, and those bytes are consumed.
                                   TextPageViewer.setOffset(this.viewer, 3);
                                   TextPageViewer.getFileHandle(this.viewer).readBytes(3);
                               }
                           }
                           TextPageViewer.setAtStart(this.viewer, TextPageViewer.getOffset(this.viewer) <= 3);
                           break;
                  }
                  // The new window starts at its first line and is treated as neither last chunk
                  // nor end boundary until layoutText sets lastChunk.
                  TextPageViewer.setLineIndex(this.viewer, 0);
                  TextPageViewer.setLastChunk(this.viewer, false);
                  TextPageViewer.setEndReached(this.viewer, false);
                  this.viewer.layoutText(false);
                  TextPageViewer.redraw(this.viewer);
                  TextPageViewer.this.repaintDisplay();

              }
          }
      }).start();
  }

  /**
   * Stores the top line's byte offset as the book's resume position, creating its record if
   * needed; does nothing when no book is shown.
   */
  public final void saveReadingPosition() {
      /* 
       * 方法名称: paintContent
       * 功能概要: 保存当前阅读位置
       */
      if (!showContent || store==null) return;
      FileRecord record = BookmarkManager.getInstance().findBookmark(bookFileName);
      if (record == null) {
          record = new FileRecord(bookFileName, store.getSize(), bookFormat);
      }
      try {
          record.priority = chapters[cursor].offset;
          BookmarkManager.getInstance().addBookmark(record);
      }
      catch (Exception e) {
          this.showError("1042:" + e.toString());
      }
  }

  /**
   * Reads chunkSize bytes from store's current position and wraps the pending bytes plus that
   * chunk into chapters, with this.offset as the file offset of the first byte. quiet is true only
   * for the backward load in loadPrevPage, which changes how the chunk edges are treated.
   */
  public final synchronized void layoutText(boolean quiet) {
      /* 
       * 方法名称: layoutText
       * 功能概要: 读取文件内容并排版
       */
      int offset = 0;
      // Here offset is the count of pending bytes, placed before the new chunk in data.
      if (buffer != null) {
          offset = this.buffer.length;
      }

      // Font indexes 1 to 3 pick a built-in size for wrapping; any other index keeps the text
      // renderer's font.
      Font f = TextRenderer.getFont();
      switch (SettingsStore.fontIndex) {
          case 1:
              f = Component.tinyFont;
              break;
          case 2:
              f = Component.plainFont;
              break;
          case 3:
              f = Component.largeFont;
              break;
      }
      byte[] buf = this.store.readBytes(chunkSize);
      // A short read means end of file: this chunk is the last one. lastChunk is set so forward
      // paging stops at the boundary instead of realigning.
      if (buf.length != chunkSize) {
          this.lastChunk = true;
          // The last chunk is kept whole: nothing is trimmed and no bytes stay pending.
          this.data = new byte[buf.length + offset];
          System.arraycopy(this.buffer, 0, this.data, 0, offset);
          System.arraycopy(buf, 0, this.data, offset, buf.length);
          this.buffer = new byte[]{};
          switch (this.bookFormat) {
              case 2: {
                  String decoded = this.decodeUtf16(this.data);
                  // Each wrapper gets the window's file offset, so line offsets come out as file
                  // positions.
                  this.chapters = TextWrapper.wrapString(this.offset, decoded, this.contentWidth, BitmapFont.getCharWidth(), f);
                  break;
              }
              case 3: {
                  String decoded = this.decodeUtf8(this.data);
                  this.chapters = TextWrapper.wrapUtf8(this.offset, decoded, this.contentWidth, BitmapFont.getCharWidth(), f);
                  break;
              }
              case 1: {
                  this.chapters = TextWrapper.wrapBytes(this.offset, this.data, this.contentWidth, BitmapFont.getCharWidth(), f);
                  break;
              }
          }
          SettingsStore.collectGarbage();
          // Example: 120 lines with line height 14 and padding 2 give a content height of 1920.
          this.contentHeight = this.chapters.length * (BitmapFont.getLineHeight()+SettingsStore.padding);
          this.cursor = 0;
      } else {
          this.lastChunk = false;
          int size = buf.length;
          switch (this.bookFormat) {
              case 3: {
                  if (!quiet) {
                      // 截掉末尾不完整的 UTF-8 字符
                      if (size > 0) {
                          // When this chunk is not the last one, trailing bytes are dropped until
                          // the buffer appears to end on a complete UTF-8 character. The loop
                          // stops on an ASCII last byte. It also stops on a continuation byte
                          // preceded by a byte with bit 5 clear, or on two continuation bytes
                          // preceded by a byte with bit 4 clear. The dropped bytes become pending
                          // input for the next chunk.
                          while (size > 3 && ((buf[size - 1] & 0xFF) & 127) != (buf[size - 1] & 0xFF)) {
                              byte c2 = buf[size - 2];
                              byte c3 = buf[size - 3];
                              if ((c2 & 223) == (c2 & 255) && (buf[size - 1] & 191) == (buf[size - 1] & 255)) {
                                  break;
                              }
                              if ((c3 & 239) == (c3 & 255) && (c2 & 191) == (c2 & 255) && (buf[size - 1] & 191) == (buf[size - 1] & 255)) {
                                  break;
                              }
                              // Example: a chunk ending in 'a', 0xE4, 0xB8 drops 0xB8, then 0xE4,
                              // and stops on 'a', leaving 2 pending bytes.
                              --size;
                          }
                      }
                      break;
                  }
                  // In a quiet load the pending bytes (a byte-order mark check leftover from
                  // loadPrevPage) are merged into buf, and offset drops to 0 so they are not
                  // copied a second time below.
                  // size grows with them, so none of the merged bytes is dropped.
                  if (offset > 0) {
                      byte[] merged = new byte[buf.length + offset];
                      System.arraycopy(this.buffer, 0, merged, 0, this.buffer.length);
                      System.arraycopy(buf, 0, merged, this.buffer.length, buf.length);
                      buf = new byte[merged.length];
                      System.arraycopy(merged, 0, buf, 0, buf.length);
                      this.buffer = new byte[]{};
                      size = buf.length;
                      offset = 0;
                  }
                  // A backward chunk can start in the middle of a UTF-8 character. Up to three
                  // leading continuation bytes are overwritten with spaces so decoding does not
                  // begin mid-sequence.
                  for (int i = 0; i < 3 && i < buf.length && ((buf[i] & 0xFF) & 127) != (buf[i] & 0xFF) && (buf[i] & 191) == (buf[i] & 255); ++i) {
                      buf[i] = 32;
                  }
                  break;
              }
              case 1: {
                  if (!quiet) {
                      // Outside a backward load, trailing bytes of 127 or more and a trailing
                      // carriage return are dropped, keeping at least one byte, so a two-byte
                      // character is not cut at the chunk edge; the dropped bytes become pending.
                      // Example: an ending of 'x', 0xB0, 0xA1 drops two bytes.
                      while (size > 1 && ((buf[size - 1] & 0xFF) >= 127 || buf[size - 1] == 13)) {
                          --size;
                      }
                  } else {
                      // Scanning from the end to the start leaves oddRun true exactly when the
                      // chunk begins with an odd-length run of bytes of 128 or more. Example: 0xB0
                      // 0xA1 0xC4 'a' is a run of 3, which is odd, so the first byte is a stray
                      // trail byte. It is replaced with a space so the remaining pairs line up.
                      int cc = buf.length;
                      boolean oddRun = false;
                      if (cc > 0) {
                          while (cc > 0) {
                              if (buf[cc - 1] < 0) {
                                  oddRun = !oddRun;
                              } else {
                                  oddRun = false;
                              }
                              --cc;
                          }
                      }
                      if (oddRun) {
                          buf[0] = 32;
                      }
                      break;
                  }
              }
          }
          // size only reaches 0 when chunkSize is 0, since the trims above stop at one byte or
          // more.
          if (size == 0) {
              this.showContent = false;
              this.caption = Localizer.translate("decode error");
              return;
          }
          this.data = new byte[size + offset];
          // Here overflow is the number of bytes trimmed above (none after a merge).
          // They are saved as pending and prepended to the next chunk. Example: chunkSize 4096
          // with 2 bytes trimmed leaves 2 pending bytes.
          int overflow = buf.length - size;
          System.arraycopy(this.buffer, 0, this.data, 0, offset);
          System.arraycopy(buf, 0, this.data, offset, size);
          this.buffer = new byte[overflow];
          System.arraycopy(buf, size, this.buffer, 0, overflow);
          switch (this.bookFormat) {
              case 1: {
                  this.chapters=TextWrapper.wrapBytes(this.offset, this.data, this.contentWidth, BitmapFont.getCharWidth(), f);
                  break;
              }
              case 2: {
                  String decoded = this.decodeUtf16(this.data);
                  this.chapters = TextWrapper.wrapString(this.offset, decoded, this.contentWidth, BitmapFont.getCharWidth(), f);
                  break;
              }
              case 3: {
                  String decoded = this.decodeUtf8(this.data);
                  this.chapters = TextWrapper.wrapUtf8(this.offset, decoded, this.contentWidth, BitmapFont.getCharWidth(), f);
                  break;
              }
          }
          SettingsStore.collectGarbage();
          this.contentHeight = this.chapters.length * (BitmapFont.getLineHeight()+SettingsStore.padding);
          this.cursor = 0;
      }
  }

  /**
   * Loads the chunk before the window when paging back past its first line. Callers set offset to
   * a line's file offset first; the new window is read from one chunkSize earlier and the top is
   * placed lineCount + 1 lines above that line.
   */
  private synchronized void loadPrevPage() {
      /* 
       * 方法名称: loadPrevPage
       * 功能概要: 回退到行缓冲前一页
       * 参数名称：（无）
       */
      if (atStart) {
          // At the text start there is nothing earlier to load, so the view stays on the first
          // line.
          this.cursor = 0;
          return;
      }
      int preOffset = this.offset;
      this.lastChunk = false;
      // Example with chunkSize 4096: offset 5000 reloads from 904; offset 3000 reloads from 0 and
      // marks the start.
      if (this.offset - chunkSize <= 0) {
          this.atStart = true;
          this.offset = 0;
      } else {
          this.offset -= chunkSize;
      }
      this.store.seek(this.offset);
      this.buffer = new byte[]{};
      switch (this.bookFormat) {
          case 2: {
              // If the two bytes are the mark they are dropped and offset becomes 2; otherwise
              // they are text and stay pending, to be placed in front of the chunk by layoutText.
              this.buffer = this.store.readBytes(2);
              if (this.buffer[0] != -1 || this.buffer[1] != -2) break;
              this.buffer = new byte[]{};
              this.offset = 2;
              break;
          }
          case 3: {
              // The same for the 3-byte UTF-8 mark, with offset 3.
              this.buffer = this.store.readBytes(3);
              if (this.buffer[0] != -17 || this.buffer[1] != -69 || this.buffer[2] != -65) break;
              this.buffer = new byte[]{};
              this.offset = 3;
              break;
          }
      }
      // A quiet layout: the trailing edge is not trimmed, and stray leading bytes are patched as
      // layoutText describes.
      this.layoutText(true);
      this.cursor = 0;
      // Finds the first line at or after preOffset, the line the caller paged back from.
      while ( this.cursor < this.chapters.length) {
          if (this.chapters[this.cursor].offset < preOffset) {
              ++this.cursor;
          } else break;
      }
      // Example with 10 lines per page: if that line has index 40, the top becomes 29; a negative
      // result is clamped to 0.
      this.cursor -= this.lineCount + 1;
      this.cursor = this.cursor < 0 ? 0 : this.cursor;
      this.offset = this.chapters[this.cursor].offset;
  }

  /**
   * Called when paging forward runs off the window and more of the file remains. The bytes from
   * the new top line to the window's end, plus the pending bytes, become the new pending buffer,
   * and layoutText reads the next chunk after them; store is not seeked because its position
   * already lies right after those bytes.
   */
  private synchronized void realignBuffer() {
      /* 
       * 方法名称: realignBuffer
       * 功能概要: 转到下一页并重设读缓冲
       */
      if (this.cursor == this.chapters.length) {
          // With cursor equal to the line count, the new window starts just past data.
          this.offset = this.chapters[0].offset + this.data.length;
      } else {
          this.offset = this.chapters[this.cursor].offset;
      }
      int startOffset = this.offset - this.chapters[0].offset;
      int delta = this.data.length - startOffset;
      // Example: data of 4000 bytes from file offset 10000 with the top at 13500 gives startOffset
      // 3500 and delta 500; with 3 pending bytes the new buffer holds 503 bytes starting at 13500.
      byte[] data = new byte[delta + this.buffer.length];
      System.arraycopy(this.data, startOffset, data, 0, delta);
      System.arraycopy(this.buffer, 0, data, delta, this.buffer.length);
      this.buffer = new byte[data.length];
      System.arraycopy(data, 0, this.buffer, 0, data.length);
      SettingsStore.collectGarbage();
      this.layoutText(false);
      // atStart is true only when the new first line sits at the start of the text for this
      // format.
      switch (this.bookFormat) {
          case 2: {
              this.atStart = this.chapters[0].offset <= 2;
              break;
          }
          case 3: {
              this.atStart = this.chapters[0].offset <= 3;
              break;
          }
          case 1: {
              this.atStart = this.chapters[0].offset == 0;
              break;
          }
      }
      this.cursor = 0;
  }

  /**
   * Starts a background search for searchString in the book's own encoding. The thread lays the
   * page out at the match, or back at the old top line with a "Not Found" message.
   */
  private void search(final String searchString, boolean fromStart, boolean caseSensitive) {
      /* 
       * 方法名称: search
       * 功能概要: 搜索
       * 参数名称：searchString 1.String searchString
       *           2.boolean fromStart
       *          3. boolean caseSensitive
       */
      if (searchString == null) return;
      this.searchText = searchString;
      this.searchFromStart = fromStart;
      this.caseSensitive = caseSensitive;
      // Paused until the thread calls setPaused(false), which each of its three return paths does.
      this.setPaused(true);
      (new Thread() {
          public final TextPageViewer viewer;

          {
             this.viewer = TextPageViewer.this;
          }

          public final void run() {
              int numBytes;
              int patternLength = 0;
              byte[] pattern = new byte[0];
              // The pattern is encoded like the file so raw bytes can be compared without
              // decoding.
              switch (TextPageViewer.getMode(this.viewer)) {
                  case 1: {
                      pattern = BitmapFont.getGlyphs(TextPageViewer.getSearchText(this.viewer));
                      patternLength = pattern.length;
                      break;
                  }
                  case 2: {
                      // Each UTF-16 unit is written low byte first, as in the little-endian text.
                      // Example: 'A' (0x41) becomes 0x41 0x00.
                      pattern = new byte[TextPageViewer.getSearchText(this.viewer).length() * 2];
                      for(int i = 0; i < TextPageViewer.getSearchText(this.viewer).length(); ++i) {
                          int s = TextPageViewer.getSearchText(this.viewer).charAt(i);
                          pattern[i * 2] = (byte)(s & 0xFF);
                          pattern[i * 2 + 1] = (byte)(s >> 8);
                      }
                      patternLength = pattern.length;
                      break;
                  }
                  case 3: {
                      try {
                          pattern = TextPageViewer.getSearchText(this.viewer).getBytes("UTF-8");
                          patternLength = pattern.length;
                      }
                      catch (Exception e) {
                          TextPageViewer.this.setPaused(false);
                          this.viewer.showError(1047 + e.toString());
                          return;
                      }
                  }
              }
              // The ASCII fold is applied to both pattern and text only when the caseSensitive flag
              // is false. toLowerCase changes only bytes 65 to 90.
              if (!TextPageViewer.isCaseSensitive(this.viewer)) {
                  TextPageViewer.applyLowerCase(this.viewer, pattern);
              }
              System.out.println("searchString = " + TextPageViewer.getSearchText(this.viewer) + ", " + TextPageViewer.getSearchText(this.viewer).length() + ", " + patternLength);
              if (patternLength < 1) {
                  // An empty text ends the search: the busy screen goes and the keys work again.
                  TextPageViewer.this.setPaused(false);
                  this.viewer.showError("Not Found");
                  return;
              }
              // The search starts from the top line's offset, which is also restored if nothing is
              // found.
              int savedOffset = TextPageViewer.getLines(this.viewer)[TextPageViewer.getLineIndex(this.viewer)].offset;
              TextPageViewer.setPending(this.viewer, new byte[0]);
              boolean found = false;
              boolean endOfText = false;
              int index = 0;
              // The search starts at the top line of the page, or at the text start.
              TextPageViewer.setOffset(this.viewer, savedOffset);
              if (TextPageViewer.isSearchFromStart(this.viewer)) {
                  TextPageViewer.setOffset(this.viewer, 0);
              }
              TextPageViewer.getFileHandle(this.viewer).seek(TextPageViewer.getOffset(this.viewer));
              // 重复搜索同一字符串时从下一个字节开始
              if (TextPageViewer.getLastMatch(this.viewer).equals(TextPageViewer.getSearchText(this.viewer))) {
                  TextPageViewer.getFileHandle(this.viewer).readBytes(1);
                  TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 1);
              }
              // Each chunk is folded as it is read, the same way as the pattern, so their bytes
              // line up. In UTF-16 and byte mode, bytes 65 to 90 inside non-ASCII characters are
              // folded too, on both sides alike.
              byte[] localBuffer = TextPageViewer.getFileHandle(this.viewer).readBytes(chunkSize);
              if (!TextPageViewer.isCaseSensitive(this.viewer)) {
                  TextPageViewer.applyLowerCase(this.viewer, localBuffer);
              }
              // remaining counts the bytes from index to the end of localBuffer.
              int remaining = localBuffer.length;

              // index and the file offset advance together, so on a match offset is the
              // file position of the match.
              while(!found && !endOfText) {
                  if (TextPageViewer.matchAtPosition(this.viewer, pattern, localBuffer, index)) {
                      found = true;
                  } else {
                      ++index;
                      TextPageViewer.setOffset(this.viewer, TextPageViewer.getOffset(this.viewer) + 1);
                      --remaining;
                      // When fewer bytes than the pattern remain, they are carried to the front of
                      // the next chunk so a match across the chunk edge is still found. Example:
                      // with a 4-byte pattern and 3 bytes left, those 3 start the new buffer and
                      // index goes back to 0, while offset keeps counting file positions.
                      if (remaining < patternLength) {
                          numBytes = remaining;
                          byte[] overflow = new byte[numBytes];
                          System.arraycopy(localBuffer, index, overflow, 0, numBytes);
                          index = 0;
                          byte[] b = TextPageViewer.getFileHandle(this.viewer).readBytes(chunkSize);
                          if (b != null && b.length != 0) {
                              localBuffer = new byte[overflow.length + b.length];
                              System.arraycopy(overflow, 0, localBuffer, 0, overflow.length);
                              System.arraycopy(b, 0, localBuffer, overflow.length, b.length);
                              // The carried bytes are folded a second time, and folding leaves
                              // lowercase bytes unchanged.
                              if (!TextPageViewer.isCaseSensitive(this.viewer)) {
                                  TextPageViewer.applyLowerCase(this.viewer, localBuffer);
                              }
                              remaining = localBuffer.length;
                          } else {
                              // No more data: the search ends without a match.
                              endOfText = true;
                          }
                      }
                  }
              }
              if (!found) {
                  // offset returns to the old top line so the page is laid out where it was.
                  TextPageViewer.setOffset(this.viewer, savedOffset);
                  this.viewer.showError(Localizer.translate("Not Found"));
              }
              // Recorded even when nothing was found, so repeating the same text starts one byte
              // later.
              TextPageViewer.setLastMatch(this.viewer, TextPageViewer.getSearchText(this.viewer));
              TextPageViewer.setAtStart(this.viewer, TextPageViewer.getOffset(this.viewer) == 0);
              TextPageViewer.this.setPaused(false);
              TextPageViewer.setLineIndex(this.viewer, 0);
              // Pending input was cleared above, so layout begins exactly at the found offset, or
              // at the restored one.
              TextPageViewer.getFileHandle(this.viewer).seek(TextPageViewer.getOffset(this.viewer));
              this.viewer.layoutText(false);
              TextPageViewer.redraw(this.viewer);
              TextPageViewer.this.repaintDisplay();
          }
      }).start();
  }

  /**
   * True when s occurs in ss at offset; an empty s matches anywhere. Reads ss up to offset +
   * s.length - 1.
   */
  private static boolean matchAt(byte[] s, byte[] ss, int offset) {
      for (int i = 0; i < s.length; ++i) {
          if (s[i] == ss[offset + i]) continue;
          return false;
      }
      return true;
  }

  /**
   * Folds ASCII 'A' to 'Z' in place by adding 32; Java bytes are signed, so bytes of 128 and above
   * are negative and never change. A null array is ignored.
   */
  private static void toLowerCase(byte[] ss) {
      if (ss == null) return;
      for (int i = 0; i < ss.length; ++i) {
          if (ss[i] < 65 || ss[i] > 90) continue;
          ss[i] += 32;
      }
  }

  /**
   * Paints the visible lines when needsRedraw is set, otherwise only the chrome and the scroll
   * countdown bar. Lines come from chapters starting at cursor; byte-mode lines are drawn from the
   * raw bytes in data, others from their text.
   */
  public final synchronized void paintContent(Graphics g, int x, int y) {
      /* 
       * 方法名称: paint
       * 功能概要: 渲染，回调 Canvas paint
       * 参数名称：Graphics g x y 画笔，参数忽略
       */
      if(!this.needsRedraw){
          this.paintChrome(g);
          if(showSoftKeys)
              switch(autoScrollMode){
              case 0:
                  break;
              case 2:
              case 3:
                  // In line and page scrolling modes a short bar shows the remaining countdown.
                  // scrollCountdown counts down to 0, and the bar width is scrollCountdown/10, so
                  // 50 gives 5 pixels. Subtracting from 0xFFFFFF inverts each RGB channel of the
                  // panel colour.
                  int fw = scrollCountdown/10;
                  // Subtraction binds tighter than the shift, so this is (width - fw) / 2, which
                  // centres the bar. Example: width 240 and fw 5 give 117.
                  int sx = width-fw>>1;
                  int sy = (height-getBottomBarHeight())+1;
                  g.setColor(0x00FFFFFF - Theme.panelColor);
                  g.drawLine(sx, sy, sx+fw, sy);
                  break;
              case 1:
                  break;
              case 4:
                  break;
              }
          return;
      }
      // The renderer's font follows fontIndex 1 to 3; other indexes leave it as it is.
      switch (SettingsStore.fontIndex) {
          case 1:
              TextRenderer.setFont(Component.tinyFont);
              break;
          case 2:
              TextRenderer.setFont(Component.plainFont);
              break;
          case 3:
              TextRenderer.setFont(Component.largeFont);
              break;
      }
      g.setColor(SettingsStore.backgroundColor);
      g.fillRect(0,0,width,height);

      // With no content only the caption is drawn, centred, in black.
      if (!this.showContent) {
          int x2 = this.width - BitmapFont.measure(this.caption);
          int y2 = this.height - BitmapFont.getLineHeight();
          BitmapFont.setColor(0x000000);
          BitmapFont.draw(g, this.caption, x2 >> 1, y2 >> 1);
          this.paintChrome(g);
          return;
      }
      // lineTop starts at the title height minus scrollCount, which makes by-pixel scrolling slide
      // the text up. startOffset maps line offsets into data as in addBookmark.
      int lineTop = getTitleHeight() - this.scrollCount,
              row = 0, i = this.cursor, 
              startOffset = this.chapters == null ? 0 : this.chapters[0].offset;
      
      // The underline stroke and colour are set once here and reused for each line's underline.
      if (SettingsStore.showUnderline) {
          if (SettingsStore.dottedUnderline) {
              g.setStrokeStyle(Graphics.DOTTED);
          } else {
              g.setStrokeStyle(Graphics.SOLID);
          }
          g.setColor(SettingsStore.highlightColor);
      }
      // The background image is turned to match screenRotation 1, 2 or 3, using the sprite
      // rotations by 270, 180 and 90.
      if (backgroundCache != null) {
          int iw = backgroundCache.getWidth();
          int ih = backgroundCache.getHeight();
          switch (SettingsStore.screenRotation) {
              case 0: {
                  g.drawImage(backgroundCache, 0, 0, Graphics.TOP | Graphics.LEFT);
                  break;
              }
              case 1: {
                  g.drawRegion(backgroundCache, 0, 0, iw, ih, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
                  break;
              }
              case 2: {
                  g.drawRegion(backgroundCache, 0, 0, iw, ih, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
                  break;
              }
              case 3: {
                  g.drawRegion(backgroundCache, 0, 0, iw, ih, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                  break;
              }
          }
      }
      Chapter chapter;
      while (this.chapters != null && i < this.chapters.length) {
          chapter = this.chapters[i];
          int index;
          // In wave mode, rows above waveLines draw the line one page further on, so the next page
          // replaces the current one from the top, one row per step; near the window's end the
          // current line is kept.
          if (row < this.waveLines) {
              System.out.println("waveAdjusty: " + row + "/" + this.waveLines);
              index = i + this.lineCount;
              if (index < this.chapters.length) {
                  chapter = this.chapters[index];
              }
          }
          // With shadowStyle each line is drawn twice: once one pixel down and right in
          // foreground2Color, then in place in foregroundColor.
          if(SettingsStore.shadowStyle){
              if (this.bookFormat == 1 && (TextRenderer.isLoaded() || BitmapFont.isBitmap())) {
                  byte[] bytes = new byte[chapter.length];
                  // In byte mode with a loaded font the shadow and text are drawn from the line's
                  // raw bytes; otherwise from its text.
                  System.arraycopy(this.data, chapter.offset - startOffset, bytes, 0, chapter.length);
                  BitmapFont.setColor(SettingsStore.foreground2Color);
                  BitmapFont.drawBytes(g, bytes, this.leftMargin+1, lineTop+1);
                  BitmapFont.setColor(SettingsStore.foregroundColor);
                  BitmapFont.drawBytes(g, bytes, this.leftMargin, lineTop);
              } else {
                  BitmapFont.setColor(SettingsStore.foreground2Color);
                  BitmapFont.draw(g, chapter.text, this.leftMargin+1, lineTop+1);
                  BitmapFont.setColor(SettingsStore.foregroundColor);
                  BitmapFont.draw(g, chapter.text, this.leftMargin, lineTop);
              }
          } else {
              // Without shadow, each row takes its colour from lineGradient by row number,
              // repeating after its length.
              BitmapFont.setColor(this.lineGradient[row % this.lineGradient.length]);
              if (this.bookFormat == 1) {
                  byte[] bytes = new byte[chapter.length];
                  System.arraycopy(this.data, chapter.offset - startOffset, bytes, 0, chapter.length);
                  BitmapFont.drawBytes(g, bytes, this.leftMargin, lineTop);
              } else {
                  BitmapFont.draw(g, chapter.text, this.leftMargin, lineTop);
              }
          }
          // In wave mode a two-pixel divider in the border colour is drawn above the first row
          // that still shows the current page.
          if (this.autoScrollMode == 4 && row > 0 && row == this.waveLines) {
              g.setColor(Theme.borderColor);
              g.drawLine(this.leftMargin, lineTop - SettingsStore.padding, this.contentWidth , lineTop - SettingsStore.padding);
              g.drawLine(this.leftMargin, lineTop - SettingsStore.padding + 1, this.contentWidth, lineTop - SettingsStore.padding + 1);
          }
          lineTop += this.lineHeight;
          if (SettingsStore.showUnderline) {
              g.setColor(SettingsStore.highlightColor);
              // The underline runs across the content width, padding - 1 pixels above the next
              // line's top.
              g.drawLine(this.leftMargin, lineTop - SettingsStore.padding+1, this.contentWidth , lineTop - SettingsStore.padding+1);
          }
          row++;
          i++;
          // In manual mode drawing stops after lineCount rows; in auto modes it goes on while rows
          // start within the viewport, so a shifted or partly visible row is also drawn.
          if ((this.autoScrollMode == 0 && row == this.lineCount) || lineTop > this.viewportHeight + getTitleHeight()){
              break;
          }
      }
      int progress = this.getProgressPercent();
      if (this.chapters == null || chapters.length<1) {
          g.setStrokeStyle(Graphics.SOLID);
          this.paintChrome(g);
      } else if (this.cursor >= this.chapters.length || this.cursor < 0 ) {
          // A cursor outside chapters returns before the chrome is drawn, leaving needsRedraw set.
          return;
      } else {
          g.setColor(SettingsStore.indicatorColor);
          // Indicator styles: 1 top edge, 2 bottom edge, 3 left edge, 4 right edge, each as long
          // as the progress share. Example: width 240 at 50% gives a line to x 119.
          switch (SettingsStore.readerIndicator) {
              case 1: {
                  g.setStrokeStyle(Graphics.SOLID);
                  g.drawLine(0, this.getTitleHeight(), (this.width - 1)*progress/100, this.getTitleHeight());
                  break;
              }
              case 2: {
                  g.setStrokeStyle(Graphics.SOLID);
                  g.drawLine(0, this.getTitleHeight()+this.viewportHeight-1, (this.width - 1)*progress/100, this.getTitleHeight()+this.viewportHeight-1);
                  break;
              }
              case 3: {
                  g.setStrokeStyle(Graphics.SOLID);
                  g.drawLine(0, this.getTitleHeight(), 0, this.getTitleHeight()+ (this.viewportHeight)*progress/100);
                  break;
              }
              case 4: {
                  g.setStrokeStyle(Graphics.SOLID);
                  g.drawLine(this.width-1, this.getTitleHeight(), this.width-1, this.getTitleHeight()+ (this.viewportHeight)*progress/100);
                  break;
              }
          }
          this.paintChrome(g);
          if(showSoftKeys)
              switch(autoScrollMode){
              case 0:
                  break;
              case 2:
              case 3:
                  int fw = scrollCountdown/10;
                  int sx = width-fw>>1;
                  int sy = (height-getBottomBarHeight())+1;
                  g.setColor(0x00FFFFFF - Theme.panelColor);
                  g.drawLine(sx, sy, sx+fw, sy);
                  break;
              case 1:
                  break;
              case 4:
                  break;
              }
          // Later paints draw only the chrome until a change sets needsRedraw again.
          this.needsRedraw = false;
      }
  }

  /**
   * Returns the top line's byte offset as a percentage of the file size, rounded down, or -1 on
   * any failure such as no lines, an out-of-range cursor or a zero size. Example: offset 250000 in
   * a 1000000-byte file gives 25.
   */
  public final int getProgressPercent() {
      /* 
       * 方法名称: getProgressPercent
       * 功能概要: 获得进度
       * 参数名称：无
       */
      try{
          return (int)(this.chapters[this.cursor].offset*100/this.fileLength);
      }catch(Exception e){
          return -1;
      }
  }

  /**
   * In manual mode moves back one line; in an auto mode raises that mode's delay, by 1 for pixels
   * and by 5 otherwise, which slows the scroll, and restarts the countdown with it.
   */
  public final void upPressed() {
      /* 
       * 方法名称: onSelect
       * 功能概要: 选择按键响应,配置模式相关
       * 参数名称：无
       */
      switch(autoScrollMode){
      case 0:
          this.turnPage(false);
          break;
      case 1:
          SettingsStore.pixelScrollDelay++;
          scrollCountdown = SettingsStore.pixelScrollDelay;
          break;
      case 2:
          SettingsStore.lineScrollDelay += 5;
          scrollCountdown = SettingsStore.lineScrollDelay;
          break;
      case 3:
          SettingsStore.pageScrollDelay += 5;
          scrollCountdown = SettingsStore.pageScrollDelay;
          break;
      case 4:
          SettingsStore.waveScrollDelay += 5;
          scrollCountdown = SettingsStore.waveScrollDelay;
          break;
      }
  }

  /**
   * In manual mode moves forward one line; in an auto mode lowers the delay by the same step as
   * upPressed, never below 1, and restarts the countdown.
   */
  public final void downPressed() {
      /* 
       * 方法名称: onBack
       * 功能概要: 退格按键响应,配置模式相关
       * 参数名称：无
       */
      switch(autoScrollMode){
      case 0:
          this.turnPage(true);
          break;
      case 1:
          SettingsStore.pixelScrollDelay--;
          SettingsStore.pixelScrollDelay = SettingsStore.pixelScrollDelay<1 ? 1 : SettingsStore.pixelScrollDelay;
          scrollCountdown = SettingsStore.pixelScrollDelay;
          break;
      case 2:
          SettingsStore.lineScrollDelay -=5;
          SettingsStore.lineScrollDelay = SettingsStore.lineScrollDelay<1 ? 1 : SettingsStore.lineScrollDelay;
          scrollCountdown = SettingsStore.lineScrollDelay;
          break;
      case 3:
          SettingsStore.pageScrollDelay -= 5;
          SettingsStore.pageScrollDelay =SettingsStore.pageScrollDelay<1 ? 1 : SettingsStore.pageScrollDelay;
          scrollCountdown = SettingsStore.pageScrollDelay;
          break;
      case 4:            
          SettingsStore.waveScrollDelay -= 5;
          SettingsStore.waveScrollDelay = SettingsStore.waveScrollDelay<1 ? 1 : SettingsStore.waveScrollDelay;
          scrollCountdown = SettingsStore.waveScrollDelay;
          break;
      }
  }

  /**
   * Pages back by the step scrollLines uses; nextPage below pages forward.
   */
  public final void previousPage() {
      /* 
       * 方法名称: previousPage
       * 功能概要: 向前翻页
       * 参数名称：无
       */
      this.scrollLines(false);
  }

  public final void nextPage() {
      /* 
       * 方法名称: nextPage
       * 功能概要: 向后翻页
       * 参数名称：无
       */
      this.scrollLines(true);
  }

  /**
   * Both bars take the negated title bar flag, so they stay in step even if they differed before.
   */
  public final void onZoom() {
      /* 
       * 方法名称: onZoom
       * 功能概要: 切换全屏
       * 参数名称：无
       */
      this.showTitleBar = this.showSoftKeys = !this.showTitleBar;
      this.recalculateLayout();
      this.repaintDisplay();
  }

  public final void key1Pressed() {
      /* 
       * 方法名称: key1Pressed
       * 功能概要: 增加书签
       * 参数名称：无
       */
      addBookmark();
  }

  public final void key3Pressed() {
      /* 
       * 方法名称: key3Pressed
       * 功能概要: 开关自动滚动
       * 参数名称：无
       */
      if(autoScrollMode!=0){
          // Acts as a toggle: any running auto-scroll stops. Otherwise the mode last chosen in the
          // menu (SettingsStore.autoScrollMode) restarts with its own delay.
          autoScrollMode = 0;
          return;
      }
      // Wave mode begins with no rows replaced.
      waveLines = 0;
      autoScrollMode = SettingsStore.autoScrollMode;
      switch(autoScrollMode){
      case 0:
          break;
      case 1:
          scrollCountdown = SettingsStore.pixelScrollDelay;
          break;
      case 2:
          scrollCountdown = SettingsStore.lineScrollDelay;
          break;
      case 3:
          scrollCountdown = SettingsStore.pageScrollDelay;
          break;
      case 4:
          scrollCountdown = SettingsStore.waveScrollDelay;
          break;
      }
  }

  public final void key7Pressed() {
      /* 
       * 方法名称: key7Pressed
       * 功能概要: 打开跳转界面
       * 参数名称：无
       */
      JumpScreen jpb = new JumpScreen(this,this.getProgressPercent());
      // The jump screen starts at the current percentage; its result comes back as a label holding
      // the target percent.
      display.pushScreenWithTransition(jpb, 3);
      jpb.moveFocusTo(1);
  }

  public final void key9Pressed() {
      /* 
       * 方法名称: key9Pressed
       * 功能概要: 打开搜索界面
       * 参数名称：无
       */
      SearchForm sf=new SearchForm(this);
      display.pushScreenWithTransition(sf, 3);
  }

  /**
   * Moves the top line by one. Forward past the window loads the next window, forward at the end
   * sets atBoundary, and backward before the first line loads the previous chunk unless at the
   * text start.
   */
  private synchronized void turnPage(boolean forward) {
      /* 
       * 方法名称: turnPage
       * 功能概要: 逐行移动
       */
      if (this.chapters == null) {
          return;
      }
      this.needsRedraw = true;
      this.scrollCount = 0;
      if (forward) {
          // A second forward move at the end leaves the book through handleEndOfText.
          if (this.atBoundary) {
              this.handleEndOfText();
              return;
          }
          ++this.cursor;
          // More lines are needed than the window holds. In the last chunk the top may advance
          // while at least three lines remain from it. Example: with 20 lines, moving to 18 fails,
          // so the top returns to 17 and atBoundary is set. Otherwise realignBuffer reloads with
          // the new top as the first line.
          if (this.cursor + this.lineCount > this.chapters.length) {
              if (this.lastChunk) {
                  if (this.cursor + 3 > this.chapters.length) {
                      --this.cursor;
                      this.cursor = this.cursor < 0 ? 0 : this.cursor;
                      this.atBoundary = true;
                      return;
                  }
              } else if (!this.lastChunk) {
                  this.realignBuffer();
                  return;
              }
          }
      } else {
          this.atBoundary = false;
          --this.cursor;
          if (this.cursor < 0) {
              if (this.atStart) {
                  this.cursor = 0;
                  return;
              }
              // cursor becomes lineCount - 1, clamped to the last line, and loadPrevPage reloads
              // the earlier chunk around that line's offset. Example with 10 lines per page:
              // cursor -1 becomes 9.
              this.cursor += this.lineCount;
              this.cursor = this.cursor > this.chapters.length - 1 ? this.chapters.length - 1 : this.cursor;
              this.offset = this.chapters[this.cursor].offset;
              this.loadPrevPage();
          }
      }
  }

  // Past the last line the file browser offers the next book.
  private void handleEndOfText() {
      this.showFileChooser();
  }

  /**
   * Moves the top by a page in either direction, with the same end, reload and start rules as
   * turnPage.
   */
  private synchronized void scrollLines(boolean scrollDirection) {
      /* 
       * 方法名称: scrollLines
       * 功能概要: 处理翻页
       * 参数名称：scrollDirection 1.boolean fwd
       */
      if (this.chapters == null) {
          return;
      }
      this.needsRedraw = true;
      this.scrollCount = 0;
      // A page moves lineCount lines, or one fewer with reserveLine so one line stays in view.
      // Example: 12 lines per page advance by 11.
      int offset = this.lineCount;
      if (SettingsStore.reserveLine) {
          --offset;
      }
        if (scrollDirection) {
          if (this.atBoundary) {
              this.handleEndOfText();
              return;
          }
          this.cursor += offset;
          // Near the window's end: in the last chunk a move is allowed while the top still lands
          // on a line, and with more file realignBuffer reloads with the new top as the first
          // line.
          if (this.cursor + this.lineCount > this.chapters.length - 1) {
              if (this.lastChunk) {
                  if (this.cursor > this.chapters.length - 1) {
                      this.cursor -= offset;
                      this.cursor = this.cursor < 0 ? 0 : this.cursor;
                      this.atBoundary = true;
                      return;
                  }
              } else if (!this.lastChunk) {
                  this.realignBuffer();
                  return;
              }
          }
      } else {
          this.atBoundary = false;
          this.cursor -= offset;
          if (this.cursor < 0) {
              if (this.atStart) {
                  this.cursor = 0;
                  return;
              }
              // The step is undone, so the old top's offset becomes the point loadPrevPage pages
              // back from.
              this.cursor += offset;
              this.cursor = this.cursor > this.chapters.length - 1 ? this.chapters.length - 1 : this.cursor;
              this.offset = this.chapters[this.cursor].offset;
              this.loadPrevPage();
          }
      }
  }

  public final void firePressed() {
      /* 
       * 方法名称: onAction
       * 功能概要: 旋转屏幕
       * 参数名称：无
       */
      switch (SettingsStore.screenRotation) {
          // Each press turns the rotation one step, 0 to 3 and back to 0; any other value restarts
          // at 0.
          case 0: {
              SettingsStore.screenRotation = 1;
              break;
          }
          case 1: {
              SettingsStore.screenRotation = 2;
              break;
          }
          case 2: {
              SettingsStore.screenRotation = 3;
              break;
          }
          default: {
              SettingsStore.screenRotation = 0;
          }
      }
      this.reflow();
  }

    /**
     * Rebuilds the layout after a size or rotation change, keeping the same top line by its
     * offset.
     */
    private void reflow() {
      /* 
       * 方法名称: reflow
       * 功能概要: 刷新版式
       * 参数名称：无
       */
        this.recalculateLayout();
        this.onShow();
        int newOffset = 0;
        // Without lines, or with cursor out of range, the text is laid out from offset 0.
        if (this.chapters != null && this.chapters.length > cursor) {
            newOffset = this.chapters[this.cursor].offset;
        }
        this.retypeset(newOffset);
        this.repaintDisplay();
    }

  /**
   * Re-wraps the current data for the new width without reading the file, then puts the top on the
   * line that contains offset. Auto-scroll is stopped.
   */
  private synchronized void retypeset(int offset) {
      /* 
       * 方法名称: retypeset
       * 功能概要: 重新设置版面
       * 参数名称：offset 1.int offset
       */
      this.setPaused(true);
      this.autoScrollMode = 0;
      this.width = display.getScreenWidth();
      this.height = display.getScreenHeight();
        Font f = TextRenderer.getFont();
        switch (this.bookFormat) {
            case 1: {
                this.chapters = TextWrapper.wrapBytes(this.offset, this.data, this.contentWidth, BitmapFont.getCharWidth(), f);
                break;
            }
            case 2: {
                String decoded=decodeUtf16(this.data);
                this.chapters = TextWrapper.wrapString(this.offset, decoded, this.contentWidth, BitmapFont.getCharWidth(), f);
                break;
            }
            case 3: {
                String decoded = this.decodeUtf8(this.data);
                this.chapters = TextWrapper.wrapUtf8(this.offset, decoded, this.contentWidth, BitmapFont.getCharWidth(), f);
                break;
            }
        }
        SettingsStore.collectGarbage();
        System.out.println("retypeset: currentOffset = "+ this.offset);
        this.cursor = 0;
        int i = 0;
        while(i < this.chapters.length) {
            if (this.chapters[i].offset <= offset && this.chapters[i].offset + this.chapters[i].length > offset) {
                this.cursor = i;
                break;
            }
            ++i;
        }
        // If less than a page remains and more of the file follows, realignBuffer loads the next
        // window from the top line.
        if (this.cursor + this.lineCount > this.chapters.length && !this.lastChunk) {
            this.realignBuffer();
        }
        System.out.println("after retypeset: currentLine = "+ this.cursor);
        this.setPaused(false);
  }
  
  /**
   * Advances auto-scroll once per tick. Returns super.tick's result in manual mode and while the
   * countdown runs; once a step runs it returns true.
   */
  public final boolean tick() {
      /* 
       * 方法名称: tick
       * 功能概要: 步进帧处理
       */
        boolean result = super.tick();   
        // scrollCountdown counts ticks. Each time it expires it is reloaded from the setting of the
        // current mode and one scroll step runs.
        switch(this.autoScrollMode){
        case 0:  
            return result;
        case 1:
            scrollCountdown--;
            if(scrollCountdown>0) return result;
            this.needsRedraw = true;
            scrollCountdown = SettingsStore.pixelScrollDelay;
            // Example: delay 3 and lineHeight 16 turn a line after 17 steps, about every 51 ticks.
            scrollCount++;
            if(scrollCount>this.lineHeight){
                turnPage(true);
            }
            break;
        case 2:
            scrollCountdown--;
            if(scrollCountdown>0) return result;
            this.needsRedraw = true;
            scrollCountdown = SettingsStore.lineScrollDelay;
            turnPage(true);
            break;
        case 3:
            scrollCountdown--;
            if(scrollCountdown>0) return result;
            this.needsRedraw = true;
            scrollCountdown = SettingsStore.pageScrollDelay;
            scrollLines(true);
            autoScrollMode = 3;
            break;
        case 4:
            scrollCountdown--;
            if(scrollCountdown>0) return result;
            this.needsRedraw = true;
            scrollCountdown = SettingsStore.waveScrollDelay;
            // Example: with 10 lines per page the page turns on every tenth step.
            waveLines++;
            if(waveLines==lineCount){
                waveLines = 0;
                scrollLines(true);
            }
            break;
        }
        return true;
  }
  /**
   * Opens a text editor with up to count pages of text from the top line, decoded from data in
   * byte mode.
   */
  private void copyLines(int count){
      // Stops when there are no lines, or when the window is not the last and holds less than a
      // page.
      if(chapters==null || (!this.lastChunk && chapters.length < lineCount)) return;
      int i = this.cursor, j=0, startOffset = this.chapters[0].offset;
      StringBuffer buf = new StringBuffer();
      Chapter chapter;
      while(i < this.chapters.length && j<this.lineCount * count) {              
          j++;
          chapter = this.chapters[i++];
          if(bookFormat == 1){
              byte[] bytes = new byte[chapter.length];
              System.arraycopy(this.data, chapter.offset-startOffset, bytes, 0, chapter.length);
              buf.append(BitmapFont.bytesToString(bytes));
          }else buf.append(chapter.text);
      }
      MainCanvas.show(new TextEditor2(this,buf.toString()));
  }
  
  public final boolean hasPendingInput(int command) {
      /* 
       * 方法名称: hasPendingInput    
       * 功能概要: 始终返回 false
       * 参数名称：command  
       */      
      return false;
  }

  /**
   * Static accessors used by the seek and search threads: each reads or writes one viewer field,
   * where buffer holds the pending bytes, cursor the top line index and atBoundary the end flag.
   */
  public static ByteSource getFileHandle(TextPageViewer viewer) {
    return viewer.store;
  }

  public static boolean isLoaded(TextPageViewer viewer) {
    return viewer.showContent;
  }

  public static void setOffset(TextPageViewer viewer, int value) {
    viewer.offset = value;
  }

  public static void setPending(TextPageViewer viewer, byte[] data) {
    viewer.buffer = data;
  }

  public static byte getMode(TextPageViewer viewer) {
    return viewer.bookFormat;
  }

  public static int getOffset(TextPageViewer viewer) {
    return viewer.offset;
  }

  public static byte[] getPending(TextPageViewer viewer) {
    return viewer.buffer;
  }

  public static void setAtStart(TextPageViewer viewer, boolean value) {
    viewer.atStart = value;
  }

  public static void setLineIndex(TextPageViewer viewer, int value) {
    viewer.cursor = value;
  }

  public static void setLastChunk(TextPageViewer viewer, boolean value) {
    viewer.lastChunk = value;
  }

  public static void setEndReached(TextPageViewer viewer, boolean value) {
    viewer.atBoundary = value;
  }

  public static void redraw(TextPageViewer viewer) {
    viewer.requestRepaint();
  }

  public static String getSearchText(TextPageViewer viewer) {
    return viewer.searchText;
  }

  public static boolean isCaseSensitive(TextPageViewer viewer) {
    return viewer.caseSensitive;
  }

  public static void applyLowerCase(TextPageViewer viewer, byte[] data) {
    toLowerCase(data);
  }

  public static Chapter[] getLines(TextPageViewer viewer) {
    return viewer.chapters;
  }

  public static int getLineIndex(TextPageViewer viewer) {
    return viewer.cursor;
  }

  public static boolean isSearchFromStart(TextPageViewer viewer) {
    return viewer.searchFromStart;
  }

  public static String getLastMatch(TextPageViewer viewer) {
    return viewer.lastMatch;
  }

  public static boolean matchAtPosition(TextPageViewer viewer, byte[] searchBytes, byte[] data, int index) {
    return matchAt(searchBytes, data, index);
  }

  public static void setLastMatch(TextPageViewer viewer, String match) {
    viewer.lastMatch = match;
  }

  /**
   * Handles every menu pick and screen result. Popup labels are compared in order with translated
   * item names, and the first match acts and returns; other sources are told apart by their class.
   */
  public final void onItemCommandWithArgs(Component source, Command command, Object[] data) {

      String label = command.getLabel();
      if (source instanceof PopupMenu) {
          // Each scroll mode is also stored in SettingsStore.autoScrollMode so key 3 restarts it;
          // "stop" leaves that stored mode unchanged.
          if (label.equals(Localizer.translate("by Pixel"))) {
              this.autoScrollMode = 1;
              this.scrollCountdown = SettingsStore.pixelScrollDelay;
              SettingsStore.autoScrollMode = 1;
              this.waveLines = 0;
              return;
          }
          if (label.equals(Localizer.translate("stop"))) {
              this.autoScrollMode = 0;
              return;
          }
          if (label.equals(Localizer.translate("by Line"))) {
              this.autoScrollMode = 2;
              this.scrollCountdown = SettingsStore.lineScrollDelay;
              SettingsStore.autoScrollMode = 2;
              this.waveLines = 0;
              return;
          }
          if (label.equals(Localizer.translate("by Page"))) {
              this.autoScrollMode = 3;
              this.scrollCountdown = SettingsStore.pageScrollDelay;
              SettingsStore.autoScrollMode = 3;
              this.waveLines = 0;
              return;
          }
          if (label.equals(Localizer.translate("by Wave"))) {
              this.autoScrollMode = 4;
              this.scrollCountdown = SettingsStore.waveScrollDelay;
              this.waveLines = 0;
              SettingsStore.autoScrollMode = 4;
              return;
          }
          if (label.equals(Localizer.translate("Full Screen"))) {
              this.showTitleBar = this.showSoftKeys = !this.showTitleBar;
              this.recalculateLayout();
              return;
          }
          if (label.equals(Localizer.translate("Add"))) {
              this.key1Pressed();
              return;
          }
          if (label.equals(Localizer.translate("Management"))) {
              display.pushScreenWithTransition(new BookmarkScreen(this, this.bookFileName), 2);
              return;
          }
          if (label.equals(Localizer.translate("Close"))) {
              this.releaseResources();
              display.setScreen(new MainScreen());
              return;
          }
          if (label.equals(Localizer.translate("Auto Analysis"))) {
              this.showError(Localizer.translate("Auto Analysis"));
              return;
          }
          if (label.equals(Localizer.translate("Jump"))) {
              this.key7Pressed();
              return;
          }
          if (label.equals(Localizer.translate("Search"))) {
              this.key9Pressed();
              return;
          }
          // Opens the file manager over this viewer and starts it in the last used path.
          if (label.equals(Localizer.translate("Open"))) {
              display.pushScreenWithTransition(FileManager.create(null, this), 3);
              FileManager.create(null,null).open(SettingsStore.lastPath, (byte)1);
              return;
          }
          if (label.equals(Localizer.translate("Estreat"))) {
              this.copyLines(2);
              return;
          }
          if (label.equals(Localizer.translate("Foreground Color"))) {
              this.colorTarget = 0;
              display.pushScreen(new ColorSelector(this, false, true));
              return;
          }
          if (label.equals(Localizer.translate("Foreground Color2"))) {
              this.colorTarget = 1;
              display.pushScreen(new ColorSelector(this, false, true));
              return;
          }
          if (label.equals(Localizer.translate("Background Color"))) {
              this.colorTarget = 2;
              display.pushScreen(new ColorSelector(this, false, true));
              return;
          }
          if (label.equals(Localizer.translate("Underline Color"))) {
              this.colorTarget = 3;
              display.pushScreen(new ColorSelector(this, false, true));
              return;
          }
          if (label.equals(Localizer.translate("Indicator Color"))) {
              this.colorTarget = 4;
              display.pushScreen(new ColorSelector(this, false, true));
              return;
          }
          // Enabling reloads the background; disabling below drops the cached image.
          if (label.equals(MainScreen.enableItem.name)) {
              SettingsStore.backgroundMode = 1;
              this.loadBackground();
              return;
          }
          if (label.equals(this.invertItem.name)) {
              // 16777215 is 0xFFFFFF, so subtracting inverts each RGB channel. Example: 0x336699
              // becomes 0xCC9966.
              SettingsStore.foregroundColor = 16777215 - SettingsStore.foregroundColor;
              SettingsStore.foreground2Color = 16777215 - SettingsStore.foreground2Color;
              SettingsStore.backgroundColor = 16777215 - SettingsStore.backgroundColor;
              SettingsStore.highlightColor = 16777215 - SettingsStore.highlightColor;
              SettingsStore.indicatorColor = 16777215 - SettingsStore.indicatorColor;
              // The line gradient is rebuilt from the inverted text colours.
              this.lineGradient = gradient(SettingsStore.foregroundColor, SettingsStore.foreground2Color, this.lineCount);
              this.repaintDisplay();
              return;
          }
          if (label.equals(MainScreen.disableItem.name)) {
              SettingsStore.backgroundMode = 0;
              backgroundCache = null;
              SettingsStore.collectGarbage();
              return;
          }
          // A rotation that is already set falls through to the final return without reflowing.
          if (label.equals("0")) {
              if (SettingsStore.screenRotation != 0) {
                  SettingsStore.screenRotation = 0;
                  this.reflow();
                  return;
              }
          } else if (label.equals("90")) {
              if (SettingsStore.screenRotation != 1) {
                  SettingsStore.screenRotation = 1;
                  this.reflow();
                  return;
              }
          } else if (label.equals("180")) {
              if (SettingsStore.screenRotation != 2) {
                  SettingsStore.screenRotation = 2;
                  this.reflow();
                  return;
              }
          } else if (label.equals("270")) {
              if (SettingsStore.screenRotation != 3) {
                  SettingsStore.screenRotation = 3;
                  this.reflow();
                  return;
              }
          } else {
              // Releasing first saves the reading position before the application shuts down.
              if (label.equals(Localizer.translate("Exit"))) {
                  this.releaseResources();
                  display.shutdown();
                  Anyview.exit();
                  return;
              }
              // Entries tagged in the constructor carry their type in data[0].
              if (data != null && data.length > 0) {
                  String type = (String)data[0];                    
                  if ("Font".equals(type)) {
                      int selected = -1;
                      for (int i = 0; i < this.fontNames.size(); ++i) {
                          String n = (String)this.fontNames.elementAt(i);
                          if (!n.equals(label)) continue;
                          selected = i;
                          break;
                      }
                      if (selected > -1) {
                          // Index 0 uses the text renderer and loads its font data when not yet
                          // loaded; 1 to 3 unload the renderer and use a built-in size; 4 and
                          // above load the named file from the font directory.
                          if (selected == 0) {
                              if (!TextRenderer.isLoaded()) {
                                  TextRenderer.loadFontData();
                              }
                              BitmapFont.load("");
                              SettingsStore.fontIndex = 0;
                              SettingsStore.fontFile = "";
                          } else if (selected < 4) {
                              TextRenderer.unload();
                              BitmapFont.load("");
                              SettingsStore.fontIndex = (byte)selected;
                              SettingsStore.fontFile = "";
                          } else {
                              SettingsStore.fontFile = label;
                              BitmapFont.load(SettingsStore.systemPath + "font/" + SettingsStore.fontFile);
                          }
                          // The top line's offset is taken before the layout changes, so retypeset
                          // keeps the same text on top.
                          int offset = 0;
                          if (this.chapters != null && this.chapters.length > cursor) {
                              offset = this.chapters[this.cursor].offset;
                          }
                          System.out.println("font change: currentLine = "+ this.cursor +", offset = "+ offset +", currentOffset = "+ this.offset);
                          this.recalculateLayout();
                          this.retypeset(offset);
                          this.onShow();
                          this.repaintDisplay();
                          return;
                      }
                      return;
                  }
                  if ("Profile".equals(type)) {
                      int index = -1;
                      String[] profileNames = SettingsStore.loadProfileNames();
                      for (int i = 0; i < profileNames.length; ++i) {
                          if (!profileNames[i].equals(label)) continue;
                          index = i;
                          break;
                      }
                      if (index > -1) {
                          // The backlight level is restored from savedBacklight before the profile
                          // switch and read back after it.
                          SettingsStore.backlightLevel = (byte)savedBacklight;
                          SettingsStore.switchProfile(index);
                          Theme.loadTheme(SettingsStore.backgroundPath);
                          this.recalculateLayout();
                          this.repaintDisplay();
                          savedBacklight = SettingsStore.backlightLevel;
                          return;
                      }
                      return;
                  }
              }
          }
          return;
      }
      {
          // A bookmark result's label is the byte offset to show, used as is.
          if(source instanceof BookmarkScreen){
              seekTo(Integer.parseInt(label),false);
              return;
          }
          if(source instanceof JumpScreen){
              if (this.store == null || !this.showContent || this.fileLength < 1L) return;
              this.setPaused(true);
              // Example: 37% of a 1000000-byte file seeks to 370000 with boundary adjustment; the
              // percent is capped at 99 so the target stays before the end.
              int targetPercent = Integer.parseInt(label);
              if (targetPercent > 99) {
                  targetPercent = 99;
              }
              this.seekTo((int)(this.store.getSize() * targetPercent / 100L), true);
              // seekTo only starts its thread, so the pause is lifted right after.
              this.setPaused(false);
              return;
          }
          // The form supplies the text, the from-start flag and the caseSensitive flag, in that
          // order.
          if(source instanceof SearchForm){
              if(this.store == null || !this.showContent) return;
              this.search((String)data[0], ((Boolean)data[1]).booleanValue(), ((Boolean)data[2]).booleanValue());
              return;
          }
          if(source instanceof FileBrowser){
              String path = (String)data[0];
              // The pick opens in the viewer of its type, in place of this one.
              if (!HistoryScreen.openEntry(new FileRecord(path, 0L, (byte)0))) {
                  this.showError(Localizer.translate("Failed"));
              }
              return;
          }
          if(source instanceof ColorSelector){
              switch (this.colorTarget) {
                  // Setting the first text colour also sets the second one unless shadow drawing
                  // (shadowStyle) is on. The gradient between them is then rebuilt.
                  case 0:
                      SettingsStore.foregroundColor = ColorSelector.selectedColor;
                      if(!SettingsStore.shadowStyle)
                          SettingsStore.foreground2Color = ColorSelector.selectedColor;
                      this.lineGradient = gradient(SettingsStore.foregroundColor, SettingsStore.foreground2Color, this.lineCount);
                      break;
                  case 1: {
                      SettingsStore.foreground2Color = ColorSelector.selectedColor;
                      this.lineGradient = gradient(SettingsStore.foregroundColor, SettingsStore.foreground2Color, this.lineCount);
                      break;
                  }
                  case 2: {
                      SettingsStore.backgroundColor = ColorSelector.selectedColor;
                      break;
                  }
                  case 3: {
                      SettingsStore.highlightColor = ColorSelector.selectedColor;
                      break;
                  }
                  case 4: {
                      SettingsStore.indicatorColor = ColorSelector.selectedColor;
                      break;
                  }
              }
              // The new colour shows on the next full paint.
              this.needsRedraw = true;
              repaintDisplay();
          }
      }                
  }
}
