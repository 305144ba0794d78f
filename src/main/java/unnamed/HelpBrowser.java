package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class HelpBrowser
    extends Panel implements Runnable {
  public MenuEntry forwardItem;
  public MenuEntry backwardItem;
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static HelpBrowser instance;
  /**
   * 1 means reading, 3 rendering and 9 loaded; 4 is a page that can't be read and 5 one too large
   * for the memory. paintContent shows a message for the values 1 to 5.
   */
  private byte state;
  public HtmlParser loader;
  private static Vector history;
  /**
   * The number of back pages: entries before this index are pages to return to, and the entry at
   * the index, if any, is the forward page.
   */
  private static int historyIndex;
  /**
   * Scheme and host part, up to but not including the third slash; used for URLs that begin with
   * "/".
   */
  private String baseUrl;
  /**
   * Current URL up to and including its last slash; used as the starting point for relative URLs.
   */
  private String basePath;
  private String currentUrl;
  /**
   * Entry for the page on screen: its label is the resolved URL, and position and index hold its
   * scroll offset and focus once it is left.
   */
  private LabelEntry currentPage;

  private HelpBrowser() {
    this.forwardItem = new MenuEntry(Localizer.translate("Forward"));
    this.backwardItem = new MenuEntry(Localizer.translate("Backward"));
    this.state = 0;
    this.loader = new HtmlParser();
    this.baseUrl = null;
    this.basePath = null;
    this.currentUrl = null;
    this.currentPage = null;
    if (ReaderCanvas.backgroundCache != null) {
      ReaderCanvas.backgroundCache = null;
    }

    PopupMenu menu = new PopupMenu(this, new MenuEntry[] {
        MainScreen.openItem, this.backwardItem, MainScreen.closeItem});
    this.setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1),
                            menu);
    this.titleIcon = FileManager.htmlIcon;
    this.setTitle("about:blank");
  }

  public static HelpBrowser getInstance() {
    if (instance == null) {
      instance = new HelpBrowser();
    }

    return instance;
  }

  private void open(String url, LabelEntry page, boolean goingBack) {
    byte[] data = null;
    // The "reading..." status is painted before any work, so it stays visible during the load.
    this.state = 1;
    this.repaintDisplay();
    // The page being left records the user's place, so returning to it through history restores
    // that view.
    if (this.currentPage != null) {
      this.currentPage.position = this.scrollOffset;
      this.currentPage.index = this.focusIndex;
      this.pushHistory();
    }

    if (page == null) {
      this.currentPage = new LabelEntry();
    }
    else {
      if (goingBack) {
        // Going back: viewing B with history [A] and index 1, the push gives [A, B] and index 2.
        // Subtracting 2 gives 0, removing A leaves [B], and A becomes current with B as the
        // forward entry.
        historyIndex -= 2;
        history.removeElementAt(historyIndex);
        this.currentPage = page;
      }
      else {
        --historyIndex;
        history.removeElementAt(historyIndex);
        this.currentPage = page;
      }
    }

    this.backwardItem.enabled = false;
    if (historyIndex > 0) {
      this.backwardItem.enabled = true;
    }

    this.forwardItem.enabled = false;
    // Forward is enabled only when an entry follows the current index; with [B] and index 0 the
    // size minus one is 0, so it stays off.
    if (historyIndex < history.size() - 1 &&
        history.elementAt(historyIndex + 1) != null) {
      this.forwardItem.enabled = true;
    }

    // The right soft key reads Backward while there is a page to return to, and Close otherwise.
    if (historyIndex > 0) {
      this.setCommand(new Command(Localizer.translate("Backward"), Command.EXIT, 1));
    }
    else {
      this.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
    }

    System.out.println(new StringBuffer("open: ").append(url).toString());
    // "#name" scrolls within the current page and "page#name" opens the page at the anchor; the '#'
    // of a zip entry path ("a.zip#b.htm") is part of the path.
    int hash = url.lastIndexOf('#');
    // For "a.zip#b.htm" the '#' is at 5 and ".zip" starts at 1, which is hash - 4, so hash becomes
    // -1. With no '#' the offset is -5, and startsWith returns false.
    if (url.toLowerCase().startsWith(".zip", hash - 4)) {
      hash = -1;
    }
    String anchor = hash < 0 ? null : url.substring(hash);
    // A URL starting with '#' keeps currentUrl as the page already shown; any other URL replaces
    // it with the resolved part before the '#'.
    if (hash != 0) {
      this.currentUrl = hash < 0 ? url : url.substring(0, hash);
      this.currentUrl = this.resolveUrl(this.currentUrl);
    }
    this.currentPage.label = this.currentUrl;
    if (hash == 0) {
      this.state = 9;
      this.scrollToAnchor(anchor);
    }
    else {
      // http addresses are not fetched: showError is given the URL, and the state is set to loaded
      // so no status bar covers the error.
      if (this.currentUrl.toLowerCase().startsWith("http://")) {
        this.state = 9;
        this.showError(this.currentUrl);
      }
      else {
        if (this.currentUrl.toLowerCase().startsWith("jar://")) {
          // The panel and its anchor map are emptied before parsing, so the parser fills them from
          // nothing.
          this.reset();
          // the anchors of the page left behind
          this.properties.clear();
          this.updateBasePaths();
          String resourcePath = this.currentUrl.substring(6);
          System.out.println(Runtime.getRuntime().freeMemory() >> 10);

          try {
            InputStream stream;
            // The whole resource goes into one array, read to its end.
            data = Util.readAll(stream = this.getClass()
                                  .getResourceAsStream(resourcePath));
            stream.close();
            this.loader.parse(this, this.currentUrl, data);
            // State 3 is painted while layout runs. Afterwards focus and scroll offset come from
            // the entry, which holds its defaults for a newly created page.
            this.state = 3;
            this.repaintDisplay();
            this.layout();
            this.state = 9;
            this.setFocusIndex(this.currentPage.index);
            this.scrollOffset = this.currentPage.position;
            // The anchor is applied only to a newly opened page; a page reached through history
            // returns to its saved position instead.
            if (page == null) {
              this.scrollToAnchor(anchor);
            }
            this.repaintDisplay();
          }
          catch (Exception e) {
            e.printStackTrace();
            this.state = 4;
            this.repaintDisplay();
          }

        }
        else {
          if (this.currentUrl.toLowerCase().startsWith("file://")) {
            this.reset();
            this.properties.clear();
            this.updateBasePaths();
            String filePath = this.currentUrl.substring(7);

            try {
              FileFacade file;
              // A missing file returns without parsing.
              if (!(file = new FileFacade(filePath)).exists()) {
                file.close();
                this.state = 4;
                this.repaintDisplay();
                return;
              }

              // The size is cast to int, so the whole file is requested in a single read.
              data = file.readBytes((int) file.getSize());
              file.close();
              // a file too large for the memory is read as nothing
              if (data.length < file.getSize()) {
                throw new OutOfMemoryError();
              }
              this.loader.parse(this, this.currentUrl, data);
              this.state = 3;
              this.repaintDisplay();
              this.layout();
              this.state = 9;
              this.setFocusIndex(this.currentPage.index);
              this.scrollOffset = this.currentPage.position;
              if (page == null) {
                this.scrollToAnchor(anchor);
              }
              this.repaintDisplay();
            }
            catch (Exception e) {
              e.printStackTrace();
              this.state = 4;
              this.repaintDisplay();
            }
            catch (OutOfMemoryError e) {
              // OutOfMemoryError is not an Exception, so it skips the catch above and lands here.
              // That covers the one thrown after a short read as well as any raised while reading
              // or parsing.
              this.state = 5;
              this.repaintDisplay();
            }
          }
          else {
            // Any other scheme shows a fixed error message instead of loading.
            this.showError("i don't know!");
          }

        }
      }
    }
  }

  // baseUrl ends before the third slash (scheme and host), basePath at the last slash.
  private void updateBasePaths() {
    int slashCount = 0;
    char[] chars = this.currentUrl.toCharArray();
    int index;
    for (index = 0; index < chars.length; ++index) {
      if (chars[index] == '/' && ++slashCount == 3) {
        break;
      }
    }

    this.baseUrl = this.currentUrl.substring(0, index);
    // If no slash is found after position 0 the scan stops at 0, and basePath is just the first
    // character.
    for (index = this.currentUrl.length() - 1; index > 0 && this.currentUrl
         .charAt(index) != '/'; --index) {
      ;
    }

    this.basePath = this.currentUrl.substring(0, index + 1);
    // A page without a title or <body bgcolor> keeps neither of the page before: it shows its file
    // name and the theme's colour.
    this.setTitle(this.currentUrl.substring(index + 1));
    this.color = Theme.backColor;
  }

  public final void navigateTo(String url) {
    this.open(url, null, false);
  }

  // When the history is full, the end farthest from the current position is dropped.
  private void pushHistory() {
    if (this.currentPage == null) {
      return;
    }

    // The list can reach 31 entries; after that one is removed before each insert, so it stays at
    // 31.
    if (history.size() > 30) {
      // With the current position in the first half, the last entry is dropped; otherwise the
      // oldest entry at the front is dropped.
      if (historyIndex < 15) {
        history.removeElementAt(history.size() - 1);
      }
      else {
        history.removeElementAt(0);
        // the entries after element 0 move down one place, the position with them
        --historyIndex;
      }
    }

    history.insertElementAt(this.currentPage, historyIndex++);
  }

  private void goBack() {
    if (historyIndex <= 0) {
      return;
    }

    // The entry just before the index is the most recent back page; going back passes it to open
    // so its saved position is restored.
    LabelEntry previous = (LabelEntry) history.elementAt(historyIndex - 1);
    this.open(previous.label, previous, true);
  }

  public final void paintContent(Graphics graphics, int offsetX, int offsetY) {
    super.paintContent(graphics, offsetX, offsetY);
    // state 9: the page is loaded, no status bar is drawn
    if (this.state == 9) {
      return;
    }

    String message = "";
    switch (this.state) {
      case 1:
        message = Localizer.translate("reading...");
        break;
      case 2:
        message = Localizer.translate("parsering...");
        break;
      case 3:
        message = Localizer.translate("rendering...");
        break;
      case 4:
        message = Localizer.translate("file not found");
        break;
      case 5:
        message = Localizer.translate("file too large");
    }

    // The bar sits one font line plus 4 pixels above the bottom bar. Subtraction binds before >>,
    // so the text is centred: a width of 240 and a text width of 100 give x 70.
    int top = this.height - defaultFont.getHeight() - this.getBottomBarHeight() - 4;
    int textX = this.width - defaultFont.stringWidth(message) >> 1;
    // Two half-width gradients with swapped colours mirror each other about the centre line.
    Theme
        .drawGradient(graphics, this.width / 2, top, this.width / 2,
                      defaultFont.getHeight() + 3, Theme.gradientStart,
                      Theme.gradientEnd);
    Theme
        .drawGradient(graphics, 0, top, this.width / 2,
                      defaultFont.getHeight() + 3, Theme.gradientEnd,
                      Theme.gradientStart);
    graphics.setColor(Theme.lightColor);
    graphics.drawString(message, textX, top + 2, Graphics.TOP | Graphics.LEFT);
  }

  public final void run() {
  }

  String resolveUrl(String url) {
    if (url.toLowerCase().indexOf("://") > 1) {
      return url;
    }

    String result;
    if (url.charAt(0) == '/') {
      if (this.baseUrl.charAt(this.baseUrl.length() - 1) == '/') {
        result = this.baseUrl + url.substring(1);
      }
      else {
        result = this.baseUrl + url;
      }

      return result;
    }

    Vector segments = splitPath(this.basePath);
    Vector relative = splitPath(url);
    int count = segments.size();
    if (count > 0) {
      segments.removeElementAt(segments.size() - 1);
      --count;
    }

    int i;
    String segment;
    for (i = 0; i < relative.size(); ++i) {
      segment = (String) relative.elementAt(i);
      if ("..".equals(segment)) {
        // A ".." with no segment left to remove is ignored.
        if (count > 0) {
          segments.removeElementAt(segments.size() - 1);
          --count;

        }
      }
      else {
        segments.addElement(segment);
        ++count;
      }
    }

    StringBuffer buffer = new StringBuffer();
    // Segments are joined with '/' between them and none after the last.
    for (i = 0; i < count - 1; ++i) {
      buffer.append((String) segments.elementAt(i)).append("/");
    }

    buffer.append((String) segments.elementAt(count - 1));
    result = buffer.toString();
    segments.removeAllElements();
    relative.removeAllElements();
    return result;
  }

  /**
   * Splits on '/': consecutive slashes give empty segments, and a trailing slash adds a "/"
   * segment, which resolveUrl removes.
   */
  private static Vector splitPath(String path) {
    Vector parts = new Vector(10);
    StringBuffer part = new StringBuffer();

    for (int i = 0; i < path.length(); ++i) {
      char c;
      if ((c = path.charAt(i)) == '/') {
        parts.addElement(part.toString());
        part.delete(0, part.length());
        // a trailing slash is kept as a segment of its own
        if (i + 1 == path.length()) {
          parts.addElement("/");
        }

      }
      else {
        part.append(c);
      }
    }

    if (part.length() > 0) {
      parts.addElement(part.toString());
      part.delete(0, part.length());
    }

    return parts;
  }

  // An anchor missing from the map (or no anchor) leaves the view unchanged.
  private void scrollToAnchor(String anchor) {
    Integer anchorPosition;
    if (anchor != null && (anchorPosition = (Integer) this.properties.get(anchor)) != null) {
      System.out.println(new StringBuffer(String.valueOf(anchor))
                         .append(", ").append(anchorPosition.intValue()).toString());
      this.scrollTo(anchorPosition.intValue());
      this.repaintDisplay();
    }
  }

  public final void handleCommand(Command command, Component item) {
    // Links arrive as TextItems whose label holds the target URL.
    if (item instanceof TextItem) {
      TextItem link = (TextItem) item;
      System.out.println(
          new StringBuffer(String.valueOf(link.text)).append(", ").append(link
          .label).toString());
      this.navigateTo(link.label);

    }
    else {
      String label;
      if ((label = command.getLabel()).equals(this.backwardItem.name)) {
        this.goBack();

      }
      else {
        if (label.equals(Localizer.translate("Close"))) {
          // History is cleared before the browser is popped and a new MainScreen is set.
          this.releaseResources();
          display.popScreen();
          display.setScreen(new MainScreen());
        }
        else {
          if (label.equals("GO")) {
            TextField2 field;
            if ((field = (TextField2) this.findItemByName("name")) !=
                null) {
              String address = field.text;
              if (!"".equals(address)) {
                if (!address.startsWith("http://")) {
                  address = "http://" + address;
                }

                this.navigateTo(address);
              }
            }
          }
        }
      }
    }
  }

  // Closing forgets the pages, so the browser opens again with Close on the right soft key.
  public final void releaseResources() {
    super.releaseResources();
    history.removeAllElements();
    historyIndex = 0;
    this.currentPage = null;
  }

  public final boolean needsRepaint() {
    return true;
  }

  public final boolean tick() {
    return super.tick();
  }

  public final void onItemCommandWithArgs(Component item, Command command,
                                          Object[] args) {
    String label;
    if ((label = command.getLabel()).equals(MainScreen.openItem.name)) {
      // Switches FileManager to mode 1, pushes it with transition 3, then calls create again and
      // opens SettingsStore.lastPath in the result.
      FileManager.setMode((byte) 1);
      display.pushScreenWithTransition(FileManager
                                       .create( (Panel) null,
                                              (Panel) null), 3);
      FileManager
          .create( (Panel) null, (Panel) null)
          .open(SettingsStore.lastPath, (byte) 1);

    }
    else {
      if (label.equals(MainScreen.closeItem.name)) {
        this.releaseResources();
        display.popScreen();
        display.setScreen(new MainScreen());

      }
      else {
        if (label.equals(this.backwardItem.name)) {
          this.goBack();

        }
        else {
          label.equals(this.forwardItem.name);
        }
      }
    }
  }

  static {
    // History starts empty with room for 30 entries, and the index starts at 0.
    instance = null;
    history = new Vector(30);
    historyIndex = 0;
  }

}
