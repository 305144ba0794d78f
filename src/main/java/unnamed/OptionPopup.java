/*
 * Lists a ListItem's strings as menu rows, each carrying its index as its value. Choosing a row
 * selects that index in the list and fires the list's action, instead of notifying an owner.
 */
package unnamed;

/**
 * The list of a ListItem's options, shown below it; choosing one selects it in the ListItem.
 */
public final class OptionPopup extends PopupMenu {

    private ListItem list;
    private int listOffset;

    public OptionPopup(ListItem list, int scrollOffset) {
        super(list.getRoot(), entriesOf(list));
        this.list = list;
        this.listOffset = scrollOffset;
    }

    private static MenuEntry[] entriesOf(ListItem list) {
        MenuEntry[] entries = new MenuEntry[list.items.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new MenuEntry((String) list.items.elementAt(i), new Integer(i));
        }
        return entries;
    }

    public final void showPopup() {
        // Layout comes first, because the placement below needs the popup's height.
        layout();
        int y = list.absY + list.height - listOffset;
        // The popup is lifted so its bottom stays 20 px above the screen bottom, then clamped at
        // 0. For example, a 320 px screen, a 100 px popup and y 250 give y 200.
        y = y + height > display.getScreenHeight() - 20 ? display.getScreenHeight() - 20 - height : y;
        setPosition(list.absX, y < 0 ? 0 : y);
        display.pushScreen(this);
    }

    protected final void choose(MenuEntry entry) {
        list.select(((Integer) entry.value).intValue());
        list.fireAction();
    }
}
