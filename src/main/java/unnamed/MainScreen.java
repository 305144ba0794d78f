package unnamed;

import com.veltenia.anyview.Anyview;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * 主界面：菜单、历史记录与提示信息。
 */
public final class MainScreen extends Panel {

    private int tick = 0;

    private static boolean startupDone = false;

    public MenuEntry[] menuItems;

    public static MenuEntry openItem = new MenuEntry(Messages.translate("Open"));

    public static MenuEntry closeItem = new MenuEntry(Messages.translate("Close"));

    public static MenuEntry enableItem;

    public static MenuEntry disableItem;

    private boolean hasBackground = false;

    private String notice = null;

    static {
        new MenuEntry(Messages.translate("Share"));
        enableItem = new MenuEntry(Messages.translate("Enable"));
        disableItem = new MenuEntry(Messages.translate("Disable"));
    }

    public MainScreen() {
        //----- 初始化Form
        this.setTitle(new StringBuffer("Anyview ").append(SettingsStore.version)
                .toString());

        StringTable dictum = null;

        if (!"".equals(SettingsStore.nickname)) {
            FileFacade f = new FileFacade(new StringBuffer().append(
                    SettingsStore.nickname).append("dictum.rc").toString());
            if (!(f.exists2())) {
                f.close();
                dictum = new StringTable("/dictum.rc");
            } else {
                byte[] data = null;
                try {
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
            String chars = "1234567890"
                    + "abcdefghijklmnopqrstuvwxyz"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

            Random r = new Random(System.currentTimeMillis());
            int vIndex = r.nextInt(chars.length());

            String theKey = new StringBuffer().append(chars.charAt(vIndex)).toString();

            // 查不到时表返回键本身，最多再随机取 10 次
            int index = 0;
            String value = dictum.get(theKey);
            while (theKey.equals(value) && (index++ < 10)) {
                vIndex = new Random(System.currentTimeMillis())
                        .nextInt(chars.length());
                theKey = new StringBuffer().append(chars.charAt(vIndex)).toString();

                value = dictum.get(theKey);
            }

            if (!theKey.equals(value)) {
                notice = value;
            }
        }

        if (dictum != null) {
            dictum.clear();
        }

        buildMenu();

        buildMainList();
    }

    private void resetItems() {
        openItem = new MenuEntry(Messages.translate("Open"));
        closeItem = new MenuEntry(Messages.translate("Close"));
        new MenuEntry(Messages.translate("Share"));
        enableItem = new MenuEntry(Messages.translate("Enable"));
        disableItem = new MenuEntry(Messages.translate("Disable"));

        buildMenu();
    }

    private void buildMenu() {
        MenuEntry[][] levels = new MenuEntry[][]{
                {new MenuEntry(Messages.translate("Preference")),
                        new MenuEntry(Messages.translate("Color")),
                        new MenuEntry(Messages.translate("Reader")),
                        new MenuEntry(Messages.translate("System")),
                        new MenuEntry(Messages.translate("Key Map"))},
                {new MenuEntry(Messages.translate("Chinese")),
                        new MenuEntry(Messages.translate("Chinese_TW")),
                        new MenuEntry(Messages.translate("English")),
                        new MenuEntry(Messages.translate("Russian"))}
        };

        menuItems = new MenuEntry[]{
                new MenuEntry(Messages.translate("History")),
                openItem,
                new MenuEntry(Messages.translate("Setup"), levels[0]),
                new MenuEntry(Messages.translate("Language"), levels[1]),
                new MenuEntry(Messages.translate("Search")),
                new MenuEntry(Messages.translate("Help")),
                new MenuEntry(Messages.translate("About")),
                new MenuEntry(Messages.translate("Exit"))
        };

        PopupMenu cl = new PopupMenu(this, menuItems);

        setCommandWithMenu(new Command(Messages.translate("Menu"),
                Command.OK, 1), cl);
    }

    public final void onAttach() {
        if (SettingsStore.vibrate) {
            if (!startupDone) {
                startupDone = true;

                Bookmark[] bookmarks = BookmarkManager.getInstance().getBookmarks();

                if (bookmarks != null && bookmarks.length > 0) {
                    Bookmark bookmark = bookmarks[bookmarks.length - 1];
                    HistoryScreen.openBookmark(bookmark);
                }
            }
        }
    }

    public final void onShow() {
        int prevFocusIndex = focusIndex;

        buildMainList();

        layout();

        setFocusIndex(prevFocusIndex);
    }

    /**
     * 重建主界面列表：背景、路径提示、历史记录及提示信息
     */
    private void buildMainList() {
        if (!"".equals(SettingsStore.nickname) && background == null) {

            FileFacade f = new FileFacade(new StringBuffer()
                    .append(SettingsStore.nickname).append("bg.png")
                    .toString()
            );

            if (!(f.exists2())) {
                f.close();
            } else {
                byte[] data = null;

                try {
                    data = f.readBytes((int) f.getSize());
                    setBackground(Image.createImage(data, 0, data.length), 40);

                    hasBackground = true;
                } catch (Throwable t) {
                    // NOP
                }

            }

        }

        int index = 0;
        this.reset();

        // 未设置默认目录时提示获取帮助
        if ("".equals(SettingsStore.gateway) ||
                "/".equals(SettingsStore.gateway)) {

            TextPage textpage = new TextPage();
            textpage.focusItem = null;

            String title = Messages.translate("First");
            TextElement themeTitle = new TextElement(title, true);

            String cmd = Messages.translate("get help");
            TextElement themeCmd = new TextElement(cmd, cmd
            );
            FontElement fontEl = new FontElement(1,
                    new Integer(Defaults.fontSize), 1);

            textpage.addElement(themeTitle);
            textpage.addElement(themeCmd);
            textpage.addElement(fontEl);

            if (hasBackground) {
                textpage.focusItem = null;
            }

            addItem(textpage);

        }

        if ("".equals(SettingsStore.nickname) ||
                "/".equals(SettingsStore.nickname)) {

            TextPage textpage = new TextPage();
            textpage.focusItem = null;

            String title = Messages.translate("System Path");
            TextElement themeTitle = new TextElement(title, true);

            String cmd = Messages.translate("System Path");
            TextElement themeCmd = new TextElement(cmd, cmd
            );
            FontElement fontEl = new FontElement(1,
                    new Integer(Defaults.fontSize), 1);

            textpage.addElement(themeTitle);
            textpage.addElement(themeCmd);
            textpage.addElement(fontEl);

            if (hasBackground) {
                textpage.focusItem = null;
            }

            addItem(textpage);
        }

        // 历史记录
        Bookmark[] bookmarks = BookmarkManager.getInstance().getBookmarks();

        if (SettingsStore.languageId > 0 && bookmarks != null
                && bookmarks.length > 0) {
            TextPage textpage = new TextPage();

            String title = Messages.translate("History");
            TextElement themeTitle = new TextElement(title, true);
            textpage.addElement(themeTitle);

            // 设置最新浏览历史记录。
            {
                int count = 0;
                for (int i = bookmarks.length - 1; i > -1; i--) {
                    ScrollingTextItem themeLink = null;
                    if (bookmarks[i].visited) {
                        themeLink = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name),
                                Constants.lockIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".txt")) {
                        themeLink = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), Constants.txtIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".umd")) {
                        themeLink = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), Constants.umdIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".pdb")) {
                        themeLink = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), Constants.pdbIcon
                        );
                    } else if (bookmarks[i].name.toLowerCase().endsWith(".html")) {
                        themeLink = new ScrollingTextItem(
                                fileNameOf(bookmarks[i].name), Constants.htmlIcon
                        );
                    } else {
                        themeLink = new ScrollingTextItem(fileNameOf(bookmarks[i].name),
                                Constants.txtIcon);
                    }

                    themeLink.tag = bookmarks[i];
                    textpage.addElement(themeLink);
                    count++;

                    if (count == SettingsStore.languageId) {
                        break;
                    }
                }
            }

            //或者更多记录
            if (bookmarks.length > SettingsStore.languageId) {
                TextElement themeCmd1 = new TextElement(Messages
                        .translate("More"), Messages.translate("More"));
                textpage.addElement(themeCmd1);
            }

            FontElement fontEl = new FontElement(1,
                    new Integer(Defaults.fontSize), 1);
            textpage.addElement(fontEl);

            if (hasBackground) {
                textpage.focusItem = null;
            }

            addItem(textpage);
        }

        if (SettingsStore.languageId == 0) {

            TextPage textpage = new TextPage();

            String cmd = Messages.translate("Open");
            ImageElement themeCmd = new ImageElement(scroller, "jar:///res/folder.png");
            TextElement themeCmd1 = new TextElement(cmd, cmd);

            FontElement fontEl = new FontElement(1,
                    new Integer(Defaults.fontSize), 1);

            textpage.addElement(themeCmd);
            textpage.addElement(themeCmd1);
            textpage.addElement(fontEl);

            if (hasBackground) {
                textpage.focusItem = null;
            }

            addItem(textpage);
        }

        if ("".equals(SettingsStore.nickname)
                || "/".equals(SettingsStore.nickname)) {
            TextPage textpage = new TextPage();
            String title = Messages.translate("Auto Setup");
            TextElement themeTitle = new TextElement(title, true);
            String Cmd = Messages.translate("Auto Setup");
            TextElement themeCmd = new TextElement(Cmd, Cmd);

            FontElement fontEl = new FontElement(1, new Integer(Defaults.fontSize), 1);
            textpage.addElement(themeTitle);
            textpage.addElement(themeCmd);
            textpage.addElement(fontEl);

            if (hasBackground) {
                textpage.focusItem = null;
            }

            addItem(textpage);
        }

        {
            TextPage textpage = new TextPage();
            String title = Messages.translate("How Are You?");
            TextElement themeTitle = new TextElement(title, true);
            String tmpCmd = Messages.translate("Change Theme");
            TextElement themeCmd = new TextElement(tmpCmd, tmpCmd);

            textpage.addElement(themeTitle);
            textpage.addElement(themeCmd);

            if (hasBackground) {
                textpage.focusItem = null;
            }

            addItem(textpage);
        }

        {
            if ("".equals(SettingsStore.anyviewId) && "zh.rc".equals(SettingsStore.defaultKeymap)) {
                TextPage _textpage = new TextPage();
                String item = ">> 参与Anyview用户统计 <<";
                TextElement title = new TextElement(item, "AnyviewID", true);
                _textpage.addElement(title);

                if (hasBackground) {
                    _textpage.focusItem = null;
                }

                addItem(_textpage);
            }
        }


        {
            String pubKey = null;

            if ((pubKey = DeviceHelper.getAppProperty("thx")) == null || "".equals(pubKey.trim()))
                pubKey = "007700770077002E00690073006D0079007700610079002E0063006F006D";

            // 每 4 位十六进制数对应一个字符
            StringBuffer bb = new StringBuffer(16);
            StringBuffer cc = new StringBuffer(16);
            int len = 0;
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
                    TextPage _textpage = new TextPage();

                    FontElement fontEl = new FontElement(1,
                            new Integer(Defaults.fontSize), 1);
                    _textpage.addElement(fontEl);

                    final String text = cc.toString();

                    TextElement child = new TextElement(text);
                    _textpage.addElement(child);

                    fontEl = new FontElement(1,
                            new Integer(Defaults.fontSize), 1);
                    _textpage.addElement(fontEl);

                    if (hasBackground) {
                        _textpage.focusItem = null;
                    }

                    addItem(_textpage);
                }
            }

        }

        {
            if (notice != null) {
                TextPage _textpage = new TextPage();
                FontElement fontEl = new FontElement(5);
                _textpage.addElement(fontEl);

                TextElement child = new TextElement(notice);
                _textpage.addElement(child);

                if (hasBackground) {
                    _textpage.focusItem = null;
                }

                addItem(_textpage);
            }
        }

        if ("zh.rc".equals(SettingsStore.defaultKeymap)) {
            TextPage _textpage = new TextPage();
            TextElement child = new TextElement(Anyview.status);
            _textpage.addElement(child);

            if (hasBackground) {
                _textpage.focusItem = null;
            }

            addItem(_textpage);
        }
    }

    private static String fileNameOf(String token) {
        String restOfToken = token.toLowerCase();
        int idx = 0;

        if (restOfToken.indexOf(".zip#") == -1) { // 正常处理路径
            if ((idx = token.lastIndexOf('/')) != -1) {
                restOfToken = restOfToken.substring(idx + 1);
            } else {
                return token;
            }

        } else {
            idx = token.indexOf(".zip#");

            if (idx == -1) {
                return token;
            }

            restOfToken = restOfToken.substring(idx + 5);
        }

        return restOfToken;
    }

    public final void handleCommand(Command cmd, CommandListener2 handler) {
        String label = cmd.getLabel();
        if (label.equals(Messages.translate("Change Theme"))) {
            SettingsStore.backgroundPath = Defaults.nextTheme();
            color = Defaults.defaultColor;

            resetColor();
        } else if (label.equals(Messages.translate("Open"))) {
            Navigator.push(Constants.create(null, null), 3);

            Constants.create(null, null).open(SettingsStore.gateway, (byte) 1);
        } else if (label.equals("Open Music")) {
            Navigator.push(Constants.create(null, null), 3);

            Constants.create(null, null).open(SettingsStore.region, (byte) 1);
        } else if (label.equals(Messages.translate("get help"))) {
            if (SettingsStore.defaultKeymap.indexOf("zh") > -1) {
                Navigator.replace(HelpBrowser.getInstance(), 4);

                HelpBrowser.getInstance().load("jar:///readme.htm");
            } else if (SettingsStore.defaultKeymap.indexOf("tw") > -1) {
                Navigator.replace(HelpBrowser.getInstance(), 4);

                HelpBrowser.getInstance().load("jar:///readme_tw.htm");
            } else {
                Navigator.replace(HelpBrowser.getInstance(), 4);

                HelpBrowser.getInstance().load("jar:///readme.htm");
            }
        } else if (label.equals(Messages.translate("System Path"))) {
            Constants.setMode((byte) 2);

            Navigator.push(Constants.create(null, null), 3);
        } else if (label.equals(Messages.translate("More"))) {
            Navigator.push(new HistoryScreen(), 4);
        } else if (label.equals(Messages.translate("Auto Setup"))) {
            // 在后台线程中创建目录
            new Thread() {
                public void run() {
                    MainScreen.runCreateFolders(MainScreen.this);
                }
            }.start();

        } else if (label.equals("AnyviewID")) {
            Navigator.push(new FeedbackPlanForm(this), 4);
        } else if (label.equals("ColorSelector")) {
            Navigator.push(new ColorSelector(this, true, false), 4);
        }

        if (handler instanceof ScrollingTextItem) {
            Bookmark bookmark = (Bookmark) ((ScrollingTextItem) (getFocusedItem())).tag;

            if (!HistoryScreen.openBookmark(bookmark)) {
                // 如果此书签不能打开，则提示
                showError(Messages.translate("Failed"));
            }
        }
    }

    /**
     * 在最后一个存储根下创建 Anyview 目录结构
     */
    private void createFolders() {
        String base = null;
        String[] roots = FileFacade.getRoots();

        for (int i = 0; i < roots.length; i++) {
            base = roots[i];
        }

        if (base == null) {
            showError(Messages.translate("failed!"));
            return;
        }

        base = base + "Anyview/";

        {
            boolean result = FileFacade
                    .makeDirectory(base);
            if (!result) {
                showError(Messages.translate("failed!"));
                return;
            }
        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "font/");
            if (!result) {
                showError(Messages.translate("failed!"));
                return;
            }
        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "theme/");
            if (!result) {
                showError(Messages.translate("failed!"));
                return;
            }

        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "lrc/");
            if (!result) {
                showError(Messages.translate("failed!"));
                return;
            }
        }

        {
            boolean result = FileFacade
                    .makeDirectory(base + "download/");
            if (!result) {
                showError(Messages.translate("failed!"));
                return;
            }

            // Reset directory.
            SettingsStore.provider = base + "download/";
        }

        SettingsStore.nickname = base;
        SettingsStore.region = base;

        showError(Messages.translateWithArgs("create success: %1",
                new String[]{base}));
    }

    public final void handleMenuAction(CommandListener2 handler, Command cmd,
                                       Object[] params) {
        String label = cmd.getLabel();
        if (label.equals(Messages.translate("Exit"))) {
            Navigator.clear();

            Anyview.exit();

        } else if (label.equals(Messages.translate("System"))) {

            Navigator.push(new SetupForm(), 2);

        } else if (label.equals(Messages.translate("Open"))) {// 文本
            Constants.setMode((byte) 1);

            Navigator.push(Constants.create(null, null), 3);

            Constants.create(null, null).open(SettingsStore.gateway, (byte) 1);
        } else if (label.equals(Messages.translate("About"))) {

            Navigator.push(new AboutScreen(), 1);

        } else if (label.equals(Messages.translate("Reader"))) {

            Navigator.push(new ReaderScreen(), 1);

        } else if (label.equals(Messages.translate("History"))) {

            Navigator.push(new HistoryScreen(), 4);

        } else if (label.equals(Messages.translate("Help"))) {
            if (SettingsStore.defaultKeymap.indexOf("zh") > -1) {
                Navigator.replace(HelpBrowser.getInstance(), 4);

                HelpBrowser.getInstance().load("jar:///readme.htm");

            } else if (SettingsStore.defaultKeymap.indexOf("tw") > -1) {
                Navigator.replace(HelpBrowser.getInstance(), 4);

                HelpBrowser.getInstance().load("jar:///readme_tw.htm");
            } else {
                Navigator.replace(HelpBrowser.getInstance(), 4);

                HelpBrowser.getInstance().load("jar:///readme.htm");
            }
        } else if (label.equals(Messages.translate("Color"))) {

            Navigator.push(new ColorSetupForm(), 4);

        } else if (label.equals(Messages.translate("Preference"))) {

            Navigator.push(new ProfileForm(), 1);

        } else if (label.equals(Messages.translate("Search"))) {

            Navigator.push(new SearchScreen(), 4);
        } else if (label.equals(Messages.translate("Chinese"))) {
            SettingsStore.defaultKeymap = "zh.rc";

            Messages.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Messages.translate("English"))) {
            SettingsStore.defaultKeymap = "en.rc";

            Messages.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Messages.translate("Chinese_TW"))) {
            SettingsStore.defaultKeymap = "tw.rc";

            Messages.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Messages.translate("Russian"))) {
            SettingsStore.defaultKeymap = "ru.rc";

            Messages.reloadLanguage();

            resetItems();

            onShow();
        } else if (label.equals(Messages.translate("Key Map"))) {

            Navigator.push(new KeyMapScreen(), 4);
        }
    }

    public final boolean needsRepaint() {
        super.needsRepaint();

        return true;
    }

    public final boolean tick() {
        boolean painted = super.tick();

        if (painted) {
            return painted;
        }

        Object rightCmd = null;

        String value = null;

        // 右侧标签先显示命令名，之后改为显示当前时间
        if (rightCommand != null) {
            if (tick++ < 50) {
                value = rightCommand.getLabel();
            } else {
                value = Anyview.getTime();
            }
        } else {
            value = Anyview.getTime();
        }

        if (rightLabel.equals(Anyview.getTime())) {
            return false;
        }

        rightLabel = value;

        if (tick > 100) {
            tick = 0;
        }

        return true;
    }

    public static void runCreateFolders(MainScreen mainScreen) {
        mainScreen.createFolders();
    }

}
