/*
 * Shows a message between two separators as a dialog pinned to the bottom of the screen, with a
 * Close soft key. Pressing any key code listed in keys pops the dialog off the display stack.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Message dialog with a Close command, dismissed by any of the given keys.
 */
public final class AlertPanel extends BaseScreen {

    private int[] keys = null;

    public AlertPanel(String message, int[] keys) {
        // The title falls back to the translated "Info" string.
        this(Localizer.translate("Info"), message, keys);
    }

    /**
     * 
     * @param message
     */
    public AlertPanel(String title, String message, int[] keys) {
        setTitle(title);
        this.keys = keys;
        Form2 entries = new Form2();
        entries.addItem(new Separator(3));
        entries.addItem(new TextItem(message));
        entries.addItem(new Separator(3));
        addItem(entries);
        maxHeight = 160;
        layout();
        // Height is only known once layout has run, so absY is set afterwards to line up the
        // dialog's bottom edge with the screen's bottom edge.
        absY = display.getScreenHeight() - height;
        // The command has EXIT type, so it is meant for the right soft key.
        setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
    }

    /**
     * 
     * @param key
     * @return
     */
    public final boolean handleKeyPress(int key) {
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (key == keys[i]) {
                    display.popScreen();
                    break;
                }
            }
        }
        // Returns false even when a matching key has closed the dialog.
        return false;
    }
}
