/*
 * Builds the start screen: a panel whose list is rebuilt from settings on each show, with a popup
 * menu and list commands that open other screens. The constructor picks one random notice from a
 * dictum table, then builds the menu and the list. buildMainList adds sections in a fixed order:
 * background, setup hints when paths are unset, recent history, theme and optional text blocks.
 * Menu choices arrive in onItemCommandWithArgs and list items in handleCommand; both compare
 * command labels with translated strings, so a language switch must rebuild the menu through
 * resetItems. tick switches the right soft label between the command name and the clock.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主界面：菜单、历史记录与提示信息。
 */
public final class MainScreen extends Panel {

    /**
     * Counts ticks while a right command exists; tick sets it back to 0 once it passes 100.
     */
    private int tickCount = 0;

    /**
     * Static, so the last book is opened automatically at most once per run, however often a
     * screen is attached.
     */
    private static boolean startupDone = false;

    public MenuEntry[] menuItems;

    /**
     * Static entries that resetItems creates again, so their labels follow the current language;
     * openItem is placed in menuItems.
     */
    public static MenuEntry openItem = new MenuEntry(Localizer.translate("Open"));

    public static MenuEntry closeItem = new MenuEntry(Localizer.translate("Close"));

    public static MenuEntry enableItem;

    public static MenuEntry disableItem;

    /**
     * Set to true once bg.png was decoded and set as the background.
     */
    private boolean hasBackground = false;

    /**
     * Text chosen at random from the dictum table, or null when no key was found.
     */
    private String notice = null;

    static {
        new MenuEntry(Localizer.translate("Share"));
        enableItem = new MenuEntry(Localizer.translate("Enable"));
        disableItem = new MenuEntry(Localizer.translate("Disable"));
    }

    public MainScreen() {
        //----- 初始化Form
        this.setTitle(new StringBuffer("Anyview ").append(SettingsStore.version)
                .toString());

        StringTable dictum = null;

        // With a system path set, dictum.rc there is preferred and the bundled /dictum.rc is used
        // only when that file does not exist; a read or decode failure leaves dictum null, so no
        // notice is shown.
        if (!"".equals(SettingsStore.systemPath)) {
            FileFacade f = new FileFacade(new StringBuffer().append(
                    SettingsStore.systemPath).append("dictum.rc").toString());
            if (!(f.exists())) {
                f.close();
                dictum = new StringTable("/dictum.rc");
            } else {
                byte[] data = null;
                try {
                    // The whole file is read at once and decoded as UTF-8.
                    data = f.readBytes((int) f.getSize());

                    String content = new String(data, "UTF-8");

                    dictum = new StringTable(null);

                    dictum.setContent(content);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    f.close();
                }
            }

        } else {
            dictum = new StringTable("/dictum.rc");
        }

        if (dictum != null) {
            // Keys are single characters drawn from these 62 letters and digits.
            String chars = "1234567890"
                    + "abcdefghijklmnopqrstuvwxyz"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

            Random random = new Random(System.currentTimeMillis());
            int charIndex = random.nextInt(chars.length());

            String theKey = new StringBuffer().append(chars.charAt(charIndex)).toString();

            // 查不到时表返回键本身，最多再随机取 10 次
            int tries = 0;
            String value = dictum.get(theKey);
            while (theKey.equals(value) && (tries++ < 10)) {
                charIndex = random.nextInt(chars.length());
                theKey = new StringBuffer().append(chars.charAt(charIndex)).toString();

                value = dictum.get(theKey);
            }

            // After the initial lookup and up to 10 more have all failed, notice stays null.
            if (!theKey.equals(value)) {
                notice = value;
            }
        }

        if (dictum != null) {
            // Only the chosen string is kept; the table is emptied.
            dictum.clear();
        }

        // The menu is built before the list; onShow rebuilds the list again later.
        buildMenu();

        buildMainList();
    }

    /**
     * Creates the static entries again with the current translations and rebuilds the menu; the
     * language handlers call it after the new language has been loaded.
     */
    private void resetItems() {
        openItem = new MenuEntry(Localizer.translate("Open"));
        closeItem = new MenuEntry(Localizer.translate("Close"));
        new MenuEntry(Localizer.translate("Share"));
        enableItem = new MenuEntry(Localizer.translate("Enable"));
        disableItem = new MenuEntry(Localizer.translate("Disable"));

        buildMenu();
    }

    /**
     * Builds a top level of eight entries, two of them with submenus (setup and language). The
     * PopupMenu is bound to an OK command, and each label here must match a string tested in
     * onItemCommandWithArgs.
     */
    private void buildMenu() {
        MenuEntry[][] levels = new MenuEntry[][]{
                {new MenuEntry(Localizer.translate("Preference")),
                        new MenuEntry(Localizer.translate("Color")),
                        new MenuEntry(Localizer.translate("Reader")),
                        new MenuEntry(Localizer.translate("System")),
                        new MenuEntry(Localizer.translate("Key Map"))},
                {new MenuEntry(Localizer.translate("Chinese")),
                        new MenuEntry(Localizer.translate("Chinese_TW")),
                        new MenuEntry(Localizer.translate("English")),
                        new MenuEntry(Localizer.translate("Russian"))}
        };

        menuItems = new MenuEntry[]{
                new MenuEntry(Localizer.translate("History")),
                openItem,
                new MenuEntry(Localizer.translate("Setup"), levels[0]),
                new MenuEntry(Localizer.translate("Language"), levels[1]),
                new MenuEntry(Localizer.translate("Search")),
                new MenuEntry(Localizer.translate("Help")),
                new MenuEntry(Localizer.translate("About")),
                new MenuEntry(Localizer.translate("Exit"))
        };

        PopupMenu cl = new PopupMenu(this, menuItems);

        setCommandWithMenu(new Command(Localizer.translate("Menu"),
                Command.OK, 1), cl);
    }

    public final void onAttach() {
        // Opens the newest bookmark, the last element of the array, on the first attach only and
        // only when the setting asks for it.
        if (SettingsStore.autoOpenLast) {
            if (!startupDone) {
                startupDone = true;

                FileRecord[] bookmarks = BookmarkManager.getInstance().getBookmarks();

                if (bookmarks != null && bookmarks.length > 0) {
                    FileRecord bookmark = bookmarks[bookmarks.length - 1];
                    HistoryScreen.openEntry(bookmark);
                }
            }
        }
    }

    public final void onShow() {
        // The focus index is saved before the list is rebuilt and set again after layout, so the
        // user keeps the same position.
        int prevFocusIndex = focusIndex;

        buildMainList();

        layout();

        setFocusIndex(prevFocusIndex);
    }

    /**
     * 重建主界面列表：背景、路径提示、历史记录及提示信息
     */
    private void buildMainList() {
        // The background is loaded only while none is set, from bg.png under the system path and
        // anchored bottom-right; any failure leaves hasBackground false.
        if (!"".equals(SettingsStore.systemPath) && background == null) {

            FileFacade f = new FileFacade(new StringBuffer()
                    .append(SettingsStore.systemPath).append("bg.png")
                    .toString()
            );

            if (!(f.exists())) {
                f.close();
            } else {
                byte[] data = null;

                try {
                    data = f.readBytes((int) f.getSize());
                    setBackground(Image.createImage(data, 0, data.length), Graphics.BOTTOM | Graphics.RIGHT);

                    hasBackground = true;
                } catch (Throwable t) {
                    // NOP
                }

            }

        }

        // Every section below is appended again after reset() on each call.
        this.reset();

        // 未设置默认目录时提示获取帮助
        if ("".equals(SettingsStore.lastPath) ||
                "/".equals(SettingsStore.lastPath)) {

            Form2 textpage = new Form2();
            textpage.cachedColor = null;

            String title = Localizer.translate("First");
            TextItem themeTitle = new TextItem(title, true);

            String cmd = Localizer.translate("get help");
            // Here and in the sections below, the second TextItem argument is the string that
            // handleCommand compares with the command label.
            TextItem themeCmd = new TextItem(cmd, cmd
            );
            Separator separator = new Separator(1,
                    new Integer(Theme.borderColor), 1);

            textpage.addItem(themeTitle);
            textpage.addItem(themeCmd);
            textpage.addItem(separator);

            if (hasBackground) {
                textpage.cachedColor = null;
            }

            addItem(textpage);

        }

        // A system path counts as unset when it is empty or just "/".
        if ("".equals(SettingsStore.systemPath) ||
                "/".equals(SettingsStore.systemPath)) {

            Form2 textpage = new Form2();
            textpage.cachedColor = null;

            String title = Localizer.translate("System Path");
            TextItem themeTitle = new TextItem(title, true);

            String cmd = Localizer.translate("System Path");
            TextItem themeCmd = new TextItem(cmd, cmd
            );
            Separator separator = new Separator(1,
                    new Integer(Theme.borderColor), 1);

            textpage.addItem(themeTitle);
            textpage.addItem(themeCmd);
            textpage.addItem(separator);

            if (hasBackground) {
                textpage.cachedColor = null;
            }

            addItem(textpage);
        }

        // 历史记录
        FileRecord[] bookmarks = BookmarkManager.getInstance().getBookmarks();

        if (SettingsStore.historyCount > 0 && bookmarks != null
                && bookmarks.length > 0) {
            Form2 textpage = new Form2();

            String title = Localizer.translate("History");
            TextItem themeTitle = new TextItem(title, true);
            textpage.addItem(themeTitle);

            // 设置最新浏览历史记录。
            {
                int count = 0;
                // Walks the bookmarks from the end, so the newest comes first, and stops after
                // historyCount entries; visited entries get the lock icon, others an icon chosen
                // by extension, with the txt icon as fallback.
                for (int i = bookmarks.length - 1; i > -1; i--) {
                    ScrollingTextItem historyItem = null;
                    if (bookmarks[i].visited) {
                        historyItem = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name),
                                FileManager.lockIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".txt")) {
                        historyItem = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), FileManager.txtIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".umd")) {
                        historyItem = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), FileManager.umdIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".pdb")) {
                        historyItem = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), FileManager.pdbIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".html")) {
                        historyItem = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), FileManager.htmlIcon
                        );
                    } else {
                        historyItem = new ScrollingTextItem(fileNameOf(bookmarks[i].name),
                                FileManager.txtIcon);
                    }

                    // The tag carries the FileRecord that handleCommand opens when this item is
                    // activated.
                    historyItem.tag = bookmarks[i];
                    textpage.addItem(historyItem);
                    count++;

                    if (count == SettingsStore.historyCount) {
                        break;
                    }
                }
            }

            //或者更多记录
            if (bookmarks.length > SettingsStore.historyCount) {
                TextItem themeCmd1 = new TextItem(Localizer
                        .translate("More"), Localizer.translate("More"));
                textpage.addItem(themeCmd1);
            }

            Separator separator = new Separator(1,
                    new Integer(Theme.borderColor), 1);
            textpage.addItem(separator);

            if (hasBackground) {
                textpage.cachedColor = null;
            }

            addItem(textpage);
        }

        // With history display turned off, a folder thumbnail and an Open command take the place
        // of the history section.
        if (SettingsStore.historyCount == 0) {

            Form2 textpage = new Form2();

            String cmd = Localizer.translate("Open");
            ThumbnailItem themeCmd = new ThumbnailItem(imageCache, "jar:///res/folder.png");
            TextItem themeCmd1 = new TextItem(cmd, cmd);

            Separator separator = new Separator(1,
                    new Integer(Theme.borderColor), 1);

            textpage.addItem(themeCmd);
            textpage.addItem(themeCmd1);
            textpage.addItem(separator);

            if (hasBackground) {
                textpage.cachedColor = null;
            }

            addItem(textpage);
        }

        // Automatic folder creation is offered only while the system path is unset.
        if ("".equals(SettingsStore.systemPath)
                || "/".equals(SettingsStore.systemPath)) {
            Form2 textpage = new Form2();
            String title = Localizer.translate("Auto Setup");
            TextItem themeTitle = new TextItem(title, true);
            String cmd = Localizer.translate("Auto Setup");
            TextItem themeCmd = new TextItem(cmd, cmd);

            Separator separator = new Separator(1, new Integer(Theme.borderColor), 1);
            textpage.addItem(themeTitle);
            textpage.addItem(themeCmd);
            textpage.addItem(separator);

            if (hasBackground) {
                textpage.cachedColor = null;
            }

            addItem(textpage);
        }

        {
            // This theme section is always added, whatever the settings.
            Form2 textpage = new Form2();
            String title = Localizer.translate("How Are You?");
            TextItem themeTitle = new TextItem(title, true);
            String cmd = Localizer.translate("Change Theme");
            TextItem themeCmd = new TextItem(cmd, cmd);

            textpage.addItem(themeTitle);
            textpage.addItem(themeCmd);

            if (hasBackground) {
                textpage.cachedColor = null;
            }

            addItem(textpage);
        }

        {
            // Shown only with the Chinese language file and an empty id; its command label is the
            // literal string tested in handleCommand.
            if ("".equals(SettingsStore.anyviewId) && "zh.rc".equals(SettingsStore.languageFile)) {
                Form2 _textpage = new Form2();
                String item = ">> 参与Anyview用户统计 <<";
                TextItem title = new TextItem(item, "AnyviewID", true);
                _textpage.addItem(title);

                if (hasBackground) {
                    _textpage.cachedColor = null;
                }

                addItem(_textpage);
            }
        }


        {
            String pubKey = null;

            // A non-blank "thx" application property replaces the built-in hex text.
            if ((pubKey = DeviceHelper.getAppProperty("thx")) == null || "".equals(pubKey.trim()))
                pubKey = "007700770077002E00690073006D0079007700610079002E0063006F006D";

            // 每 4 位十六进制数对应一个字符
            StringBuffer bb = new StringBuffer(16);
            StringBuffer cc = new StringBuffer(16);
            int len = 0;
            // A length that is not a multiple of 4 means no section is added; bb is emptied after
            // each group so it holds exactly four digits for each parse.
            if ((len = pubKey.length()) % 4 == 0) {
                for (int i = 0; i < len; ) {
                    for (int j = 0; j < 4; j++) {
                        bb.append(pubKey.charAt((i++)));
                    }

                    int code = Integer.parseInt(bb.toString(), 16);
                    cc.append((char) code);

                    bb.delete(0, 4);
                }

                {
                    Form2 _textpage = new Form2();

                    Separator fontEl = new Separator(1,
                            new Integer(Theme.borderColor), 1);
                    _textpage.addItem(fontEl);

                    final String text = cc.toString();

                    TextItem child = new TextItem(text);
                    _textpage.addItem(child);

                    fontEl = new Separator(1,
                            new Integer(Theme.borderColor), 1);
                    _textpage.addItem(fontEl);

                    if (hasBackground) {
                        _textpage.cachedColor = null;
                    }

                    addItem(_textpage);
                }
            }

        }

        {
            // Shown only when the constructor found a notice, after a spacer separator.
            if (notice != null) {
                Form2 _textpage = new Form2();
                Separator separator = new Separator(5);
                _textpage.addItem(separator);

                TextItem child = new TextItem(notice);
                _textpage.addItem(child);

                if (hasBackground) {
                    _textpage.cachedColor = null;
                }

                addItem(_textpage);
            }
        }

        // The status text is added only for the Chinese language file.
        if ("zh.rc".equals(SettingsStore.languageFile)) {
            Form2 _textpage = new Form2();
            TextItem child = new TextItem(Anyview.status);
            _textpage.addItem(child);

            if (hasBackground) {
                _textpage.cachedColor = null;
            }

            addItem(_textpage);
        }
    }

    /**
     * Returns the display name of a bookmark path, lower-cased: the part after ".zip#" for zip
     * entries, or after the last '/'. Examples: "/a/Book.TXT" gives "book.txt", "/a/b.zip#C.txt"
     * gives "c.txt"; a path with no '/' is returned unchanged.
     */
    private static String fileNameOf(String path) {
        String name = path.toLowerCase();
        int idx = 0;

        if (name.indexOf(".zip#") == -1) { // 正常处理路径
            if ((idx = path.lastIndexOf('/')) != -1) {
                name = name.substring(idx + 1);
            } else {
                return path;
            }

        } else {
            // The marker is searched again in the original-case path, so "/a/B.ZIP#c.txt" is
            // returned unchanged.
            idx = path.indexOf(".zip#");

            if (idx == -1) {
                return path;
            }

            name = name.substring(idx + 5);
        }

        return name;
    }

    /**
     * Handles list items by comparing the command label with the translated command strings. The
     * history check runs separately afterwards, so a history entry is opened even when no label
     * matched.
     */
    public final void handleCommand(Command cmd, Component item) {
        String label = cmd.getLabel();
        if (label.equals(Localizer.translate("Change Theme"))) {
            // Stores a random theme in the settings and applies its background colour at once.
            SettingsStore.backgroundPath = Theme.pickRandomTheme();
            color = Theme.backColor;

            resetColor();
        } else if (label.equals(Localizer.translate("Open"))) {
            display.pushScreenWithTransition(FileManager.create(null, null), 3);

            FileManager.create(null, null).open(SettingsStore.lastPath, (byte) 1);
        } else if (label.equals("Open Music")) {
            display.pushScreenWithTransition(FileManager.create(null, null), 3);

            FileManager.create(null, null).open(SettingsStore.musicPath, (byte) 1);
        } else if (label.equals(Localizer.translate("get help"))) {
            // Language files containing "zh" get readme.htm; "tw.rc" does not contain it and gets
            // readme_tw.htm; all others fall back to readme.htm.
            if (SettingsStore.languageFile.indexOf("zh") > -1) {
                display.setScreen(HelpBrowser.getInstance());

                HelpBrowser.getInstance().navigateTo("jar:///readme.htm");
            } else if (SettingsStore.languageFile.indexOf("tw") > -1) {
                display.setScreen(HelpBrowser.getInstance());

                HelpBrowser.getInstance().navigateTo("jar:///readme_tw.htm");
            } else {
                display.setScreen(HelpBrowser.getInstance());

                HelpBrowser.getInstance().navigateTo("jar:///readme.htm");
            }
        } else if (label.equals(Localizer.translate("System Path"))) {
            // File manager mode 2 is set here, whereas the Open menu command uses mode 1.
            FileManager.setMode((byte) 2);

            display.pushScreenWithTransition(FileManager.create(null, null), 3);
        } else if (label.equals(Localizer.translate("More"))) {
            display.pushScreenWithTransition(new HistoryScreen(), 4);
        } else if (label.equals(Localizer.translate("Auto Setup"))) {
            // 在后台线程中创建目录
            new Thread() {
                public void run() {
                    createFolders();
                }
            }.start();

        } else if (label.equals("AnyviewID")) {
            display.pushScreenWithTransition(new FeedbackPlanForm(this), 4);
        } else if (label.equals("ColorSelector")) {
            display.pushScreenWithTransition(new ColorSelector(this, true, false), 4);
        }

        if (item instanceof ScrollingTextItem) {
            // The bookmark is read from the focused item's tag, not from the item argument.
            FileRecord bookmark = (FileRecord) ((ScrollingTextItem) (getFocusedItem())).tag;

            if (!HistoryScreen.openEntry(bookmark)) {
                // 如果此书签不能打开，则提示
                showError(Localizer.translate("Failed"));
            }
        }
    }

    /**
     * 在最后一个存储根下创建 Anyview 目录结构
     */
    private void createFolders() {
        // Creates a fixed base folder under the last storage root, then the font, theme, lrc and
        // download subfolders in that order, stopping with an error message at the first one that
        // fails. Only after every folder exists are the system and music paths set to the base,
        // e.g. root "e:/" gives base "e:/" plus the folder name.
        String base = null;
        String[] roots = FileFacade.getRoots();

        // The loop leaves the last root in base; an empty root list leaves it null, which is
        // reported as a failure.
        for (int i = 0; i < roots.length; i++) {
            base = roots[i];
        }

        if (base == null) {
            showError(Localizer.translate("failed!"));
            return;
        }

        base = base + "Anyview/";

        {
            boolean result = FileFacade
                    .makeDirectory(base);
            if (!result) {
                showError(Localizer.translate("failed!"));
                return;
            }
        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "font/");
            if (!result) {
                showError(Localizer.translate("failed!"));
                return;
            }
        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "theme/");
            if (!result) {
                showError(Localizer.translate("failed!"));
                return;
            }

        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "lrc/");
            if (!result) {
                showError(Localizer.translate("failed!"));
                return;
            }
        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "download/");
            if (!result) {
                showError(Localizer.translate("failed!"));
                return;
            }

            // Reset directory.
            SettingsStore.downloadPath = base + "download/";
        }

        SettingsStore.systemPath = base;
        SettingsStore.musicPath = base;

        showError(Localizer.translateWithArgs("create success: %1",
                new String[]{base}));
    }

    /**
     * Dispatches popup menu choices by label. A language switch sets the file, reloads
     * translations, then rebuilds the menu and the list; reloading must come first, or the new
     * menu would be built with the old labels.
     */
    public final void onItemCommandWithArgs(Component item, Command cmd,
                                       Object[] args) {
        String label = cmd.getLabel();
        if (label.equals(Localizer.translate("Exit"))) {
            // The display is shut down before the application exits.
            display.shutdown();

            Anyview.exit();

        } else if (label.equals(Localizer.translate("System"))) {

            display.pushScreenWithTransition(new SetupForm(), 2);

        } else if (label.equals(Localizer.translate("Open"))) {// 文本
            FileManager.setMode((byte) 1);

            display.pushScreenWithTransition(FileManager.create(null, null), 3);

            FileManager.create(null, null).open(SettingsStore.lastPath, (byte) 1);
        } else if (label.equals(Localizer.translate("About"))) {

            display.pushScreenWithTransition(new AboutScreen(), 1);

        } else if (label.equals(Localizer.translate("Reader"))) {

            display.pushScreenWithTransition(new ReaderScreen(), 1);

        } else if (label.equals(Localizer.translate("History"))) {

            display.pushScreenWithTransition(new HistoryScreen(), 4);

        } else if (label.equals(Localizer.translate("Help"))) {
            if (SettingsStore.languageFile.indexOf("zh") > -1) {
                display.setScreen(HelpBrowser.getInstance());

                HelpBrowser.getInstance().navigateTo("jar:///readme.htm");

            } else if (SettingsStore.languageFile.indexOf("tw") > -1) {
                display.setScreen(HelpBrowser.getInstance());

                HelpBrowser.getInstance().navigateTo("jar:///readme_tw.htm");
            } else {
                display.setScreen(HelpBrowser.getInstance());

                HelpBrowser.getInstance().navigateTo("jar:///readme.htm");
            }
        } else if (label.equals(Localizer.translate("Color"))) {

            display.pushScreenWithTransition(new ColorSetupForm(), 4);

        } else if (label.equals(Localizer.translate("Preference"))) {

            display.pushScreenWithTransition(new ProfileForm(), 1);

        } else if (label.equals(Localizer.translate("Search"))) {

            display.pushScreenWithTransition(new SearchScreen(), 4);
        } else if (label.equals(Localizer.translate("Chinese"))) {
            SettingsStore.languageFile = "zh.rc";

            Localizer.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Localizer.translate("English"))) {
            SettingsStore.languageFile = "en.rc";

            Localizer.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Localizer.translate("Chinese_TW"))) {
            SettingsStore.languageFile = "tw.rc";

            Localizer.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Localizer.translate("Russian"))) {
            SettingsStore.languageFile = "ru.rc";

            Localizer.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Localizer.translate("Key Map"))) {

            DeviceHelper.getDisplay().setCurrent(new KeyMapScreen2());
        }
    }

    public final boolean needsRepaint() {
        // Always reports that a repaint is needed, whatever the superclass returned.
        super.needsRepaint();

        return true;
    }

    public final boolean tick() {
        // When the superclass has already painted, the right label is left as it is this tick.
        boolean painted = super.tick();

        if (painted) {
            return painted;
        }

        String value = null;

        // 右侧标签先显示命令名，之后改为显示当前时间
        if (rightCommand != null) {
            // While a right command exists, its label shows for the first 50 ticks and the clock
            // for the rest; with the reset past 100, the cycle then starts again.
            if (tickCount++ < 50) {
                value = rightCommand.getLabel();
            } else {
                value = Anyview.getTime();
            }
        } else {
            value = Anyview.getTime();
        }

        // Returns false, skipping the repaint, when the label already shows the current time.
        if (rightLabel.equals(Anyview.getTime())) {
            return false;
        }

        rightLabel = value;

        if (tickCount > 100) {
            tickCount = 0;
        }

        return true;
    }

}
