/*
 * Lists the bookmarks stored for one book and acts on the focused one. refresh gets the book's
 * FileRecord from BookmarkManager and rebuilds the form with three items per entry, newest first:
 * a running number, the text labelled with its array index, and a separator. Open and item
 * activation parse that index back, send the entry's offset to the parent panel and pop. Delete
 * and Empty change the record, then refresh, lay out and repaint.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/*
 * 书签窗口类
 */

public final class BookmarkScreen extends Panel {

	/**
	 * 书签文件读取类
	 */
    public FileRecord bookRecord;
    
    /**
     * 书签文件内部实体
     */
    public TextPosition[] entries;
    
    /**
     * 书签列表
     */
    public Form2 items;
    
    /**
     * 当前显示文章的路径名
     */
    public String path;

    public BookmarkScreen(Panel parent, String bookPath) {
        super(parent);

        bookRecord = null;
        entries = null;
        items = new Form2();

        // Whether focus wraps from the last row to the first follows the wrapLists setting.
        wrapFocus = SettingsStore.wrapLists;
        path = bookPath;

        setTitle(Localizer.translate("Bookmark Management"));

        setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));

        MenuEntry[] menu = new MenuEntry[4];

        menu[0] = new MenuEntry(Localizer.translate("Open"));
        menu[1] = new MenuEntry(Localizer.translate("Delete"));
        menu[2] = new MenuEntry(Localizer.translate("Empty"));
        menu[3] = new MenuEntry(Localizer.translate("Close"));

        PopupMenu popupMenu = new PopupMenu(this, menu);
        setCommandWithMenu(new Command(Localizer.translate("Menu"), Command.OK, 1), popupMenu);

        addItem(items);
        refresh();

    }

    /**
     * Clears the form before refilling it, so calling it after each change never duplicates rows.
     * With no record for the path the form stays empty.
     */
    private void refresh() {

        items.clear();
        bookRecord = BookmarkManager.getInstance().findBookmark(path);

        if (bookRecord != null) {
            entries = bookRecord.getEntries();
            if (entries != null) {
                // The reverse loop puts the last entry on top. The shown number counts from 1, so
                // with 3 entries index 2 is shown as "1".
                for (int i = entries.length - 1; i > -1; i--) {
                    items.addItem(new TextItem(new StringBuffer().append(entries.length - i).toString()));
                    // A leading '\b' in the stored text is dropped from what is shown; the index
                    // label is the same either way.
                    if (entries[i].text.charAt(0) == '\b') {
                        items.addItem(new TextItem(entries[i].text.substring(1),
                                new StringBuffer().append(i).toString()));
                    } else {
                        items.addItem(new TextItem(entries[i].text,
                                new StringBuffer().append(i).toString()));
                    }
                    items.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
                }
            }
        }

    }

    public final void onItemCommandWithArgs(Component item, Command command, java.lang.Object[] argv) {

        String label = command.getLabel();
        if (label.equals(Localizer.translate("Close"))) {
            display.popScreen();
        } else if (label.equals(Localizer.translate("Delete"))) {
        	// 只有书签文件和书签列表都存在才可以删除
            if (bookRecord != null && entries != null) {
                TextItem bookmark = ((TextItem) getFocusedItem());
                // The focused row's label is the entry index that refresh stored, not its position
                // in the list.
                int i = Integer.parseInt(bookmark.label);

                // 删除并刷新，得到新的焦点位置并恢复
                bookRecord.removeEntry(i);
                // The focus keeps its row in the list, which shows the newest first.
                i = focusIndex;
                refresh();
                layout();

                // Deleting near the bottom can leave the old focus index past the end, so it is
                // moved to the last hotspot.
                if (i > hotspots.size() - 1) {
                    i = hotspots.size() - 1;
                }

                setFocusIndex(i);
                repaintDisplay();
            }
        } else if (label.equals(Localizer.translate("Open"))) {
        	//只有书签文件和列表都存在才可以打开
            if (bookRecord != null && entries != null && parent != null) {
                try {
                    TextItem bookmark = (TextItem) getFocusedItem();
                    
                    // The entry's offset goes to the parent as the text of a new command's label,
                    // with null argv; offset 5120 arrives as "5120".
                    int i = Integer.parseInt(bookmark.label);
                    
                    // 在母窗体中打开书签所记录的当前位置
                    parent.onItemCommandWithArgs(this, new Command(new StringBuffer().append(
                            entries[i].offset).toString(), Command.OK, 1), null);

                    // 关闭本窗体
                    display.popScreen();
                } catch (Exception e) {
                    // Failures, such as a focused row whose label is not a number, are shown with
                    // code 1070.
                    showError(new StringBuffer("1070:").append(e.toString()).toString());
                }
            }
        } else if (label.equals(Localizer.translate("Empty"))) {
        	// 只有书签文件和列表和母窗体都存在才可删除
            if (bookRecord != null && entries != null && parent != null) {
                try {
                	// 清空书签列表
                    bookRecord.clear();
                    // After clear, refresh finds no entries and the list empties.
                    refresh();
                    layout();
                    repaintDisplay();
                } catch (Exception e) {
                    // Failures while emptying are shown with code 1071.
                    showError(new StringBuffer("1071:").append(e.toString()).toString());
                }
            }
        }

    }

    /**
     * Activating any TextItem opens the focused bookmark the same way the Open menu command does,
     * with the same error code.
     */
    public final void handleCommand(Command command, Component item) {

        String label = command.getLabel();

        if (label.equals(Localizer.translate("Close"))) {
            display.popScreen();
        }

        if (item instanceof TextItem) {
        	// 只有书签文件和列表和母窗体都存在才可打开
            if (bookRecord != null && entries != null && parent != null) {
                try {
                	// 过程同上
                    TextItem bookmark = (TextItem) getFocusedItem();
                    int i = Integer.parseInt(bookmark.label);
                    parent.onItemCommandWithArgs(this, new Command(new StringBuffer().append(
                            entries[i].offset).toString(), Command.OK, 1), null);
                    display.popScreen();
                } catch (Exception e) {
                    showError(new StringBuffer("1070:").append(e.toString()).toString());
                }
            }
        }

    }

}
