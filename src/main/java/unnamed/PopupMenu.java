package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Pop-up menu of a panel's soft key: one row an entry; an entry with children opens a sub-menu, a
 * disabled one (enabled false) can't be chosen. Choosing an entry closes the menus and gives the owner
 * onItemCommandWithArgs(menu, Command(entry name), {entry value} or null).
 */
public class PopupMenu extends BaseScreen {

    /** True: the left soft key's menu opens in the left corner, the right one's in the right corner. */
    public static boolean besideSoftKeys = true;

    public MenuEntry[] entries;

    public PopupMenu(Panel owner, MenuEntry[] entries) {
        super(owner);
        this.entries = entries;
        this.showTitleBar = false;
        this.showSoftKeys = false;
        this.maxHeight = display.getScreenHeight() - 20;
    }

    /**
     * Builds the rows from the entries as they are now, lays them out, then narrows the menu to its widest row.
     */
    public synchronized void layout() {
        reset();
        Form2 form = new Form2();
        for (int i = 0; i < entries.length; i++) {
            String label = entries[i].name + (entries[i].children != null ? " >" : "");
            // handleCommand reads the entry index from the command label, so enabled rows get "" +
            // i; disabled rows get none.
            form.addItem(entries[i].enabled ? new TextItem(label, "" + i, true) : new TextItem(label, true));
        }
        addItem(form);
        super.layout();
        int widest = 0;
        for (int i = 0; i < entries.length; i++) {
            // Every row is measured with " >", so any row has room for the marker; 12 px padding.
            int w = TextRenderer.getStringWidth(entries[i].name + " >") + 12;
            widest = w > widest ? w : widest;
        }
        width = widest < display.getScreenWidth() - 2 ? widest : display.getScreenWidth() - 2;
        form.width = width;
        setPosition(absX, absY); // the new rows follow the menu's place (a sub-menu is not at x 0)
    }

    public void handleCommand(Command command, Component item) {
        MenuEntry entry = entries[Integer.parseInt(command.getLabel())];
        if (entry.children != null) {
            PopupMenu sub = new PopupMenu(parent, entry.children);
            sub.layout();
            // A sub-menu overlaps its parent by 10 px and moves left when it would pass the right
            // edge.
            int x = absX + width - 10;
            x = x + sub.width > display.getScreenWidth() ? display.getScreenWidth() - sub.width : x;
            // Subtracting scrollOffset gives the chosen row's top on screen.
            int y = item.absY - scrollOffset;
            y = y + sub.height > display.getScreenHeight() - 20 ? display.getScreenHeight() - 20 - sub.height : y;
            sub.setPosition(x, y < 0 ? 0 : y);
            display.pushScreen(sub);
            return;
        }
        // All menu levels close before the owner acts on the choice.
        display.removeDialogs();
        choose(entry);
    }

    /**
     * Hands the chosen entry to the owner.
     */
    protected void choose(MenuEntry entry) {
        parent.onItemCommandWithArgs(this, new Command(entry.name, Command.OK, 1),
                entry.value == null ? null : new Object[] {entry.value});
    }

    public boolean handleKeyPress(int key) {
        int k = KeyMapper.translateKey(key);
        // These keys close only this level, so leaving a sub-menu goes back to the menu below it.
        if (k == SettingsStore.keySoftRight || k == SettingsStore.keyHash || k == SettingsStore.keyDelete
                || k == SettingsStore.keyReturn || k == SettingsStore.keyLeft) {
            display.popScreen();
            return true;
        }
        if (k == SettingsStore.keySoftLeft || k == SettingsStore.keyRight) {
            // Left soft key and Right act as Fire, so Right also opens a sub-menu.
            key = SettingsStore.keyFire;
        }
        return super.handleKeyPress(key);
    }

    public boolean onPointerReleased(int x, int y) {
        // A tap outside the menu closes this level only.
        if (x < absX || x > absX + width || y < absY || y > absY + height) {
            display.popScreen();
            return true;
        }
        return super.onPointerReleased(x, y);
    }
}
