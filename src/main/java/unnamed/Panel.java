/*
 * Base screen that stacks child Form2 forms vertically below an optional 20-pixel title bar and
 * above an optional 20-pixel soft key bar. It scrolls those forms through scrollOffset and moves
 * focus across the focusable components collected in hotspots. addItem registers forms, and layout
 * then sizes them and calls rebuildHotspots, so hotspots and focusIndex are valid only after
 * layout. Key, pointer and tick handlers all change the same focusIndex and scrollOffset, and
 * paintContent reads them. Left and right keys set scrollState, and later tick calls advance the
 * scroll one step at a time. Every panel shares the static display field.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base screen with a title bar, soft keys, scrollable forms and focusable hotspots.
 */
public abstract class Panel extends Component implements CommandHandler {

    /**
     * Focusable components gathered from every form in form order by rebuildHotspots; focusIndex
     * indexes into this vector.
     */
    public Vector hotspots = new Vector(64);
    public Command leftCommand = null;
    public Command rightCommand = null;
    /**
     * When non-null, the matching soft key opens this popup instead of dispatching the command
     * directly.
     */
    public Panel leftMenu = null;
    public Panel rightMenu = null;

    public String title = "";
    public boolean showTitleBar = true;
    public boolean showSoftKeys = true;
    public Image titleIcon = null;
    public Image background = null;
    public int backgroundAlign = Graphics.TOP | Graphics.LEFT;
    /**
     * Static, so all panels share it; each constructor assigns it again from
     * MainCanvas.getInstance().
     */
    public static MainCanvas display = null;
    public int contentHeight = 0;
    public int scrollOffset = 0; // scrolled viewport top overtop of actual content top
    /**
     * Screen height minus the title and soft key bars, as computed in layout.
     */
    public int viewportHeight = 0;
    public boolean scrollable = false;
    public int color = Theme.backColor;
    /**
     * -1 when idle, 3 while tick scrolls up, 4 while tick scrolls down; the left and right keys
     * set it.
     */
    public int scrollState = -1;
    /**
     * Number of tick steps left in the scroll that scrollState describes.
     */
    private int scrollCount = 0;

    /**
     * Scrollbar thumb height in pixels, recomputed by layout whenever content overflows.
     */
    public int scrollbarHeight = 16;
    /**
     * Index into hotspots of the focused component, or -1 when nothing has focus.
     */
    public int focusIndex = -1;
    private int scrollbarY = 0;
    /**
     * When true, moving up from the first hotspot jumps to the last one, and moving down from the
     * last jumps to the first.
     */
    public boolean wrapFocus = false;
    /**
     * Text drawn on the right soft key; only setCommand with an EXIT command assigns it.
     */
    public String rightLabel = "";
    public Panel parent = null;
    public AlertPanel dialog = null;

    public Hashtable properties = new Hashtable();

    public ImageCache imageCache = new ImageCache(this);
    /**
     * Pointer state: the item hit by the last press, whether the pointer is still down, when the
     * press started, whether it is a scrollbar drag, and where it landed.
     */
    public Component pressedItem = null;
    public boolean pressed = false;
    public long pressTime = 0;
    public boolean scrollbarDrag = false;
    public int pressX = 0;
    public int pressY = 0;

    public Panel() {
        this(null, null);
    }

    public Panel(Panel parent) {
        this(parent, null);
    }

    public Panel(Panel parent, Panel owner0) {
        // Starts full-screen at the origin and makes itself the command listener, so commands
        // fired by its items come back to handleCommand.
        this.parent = parent;
        this.display = MainCanvas.getInstance();
        absX = 0;
        absY = 0;
        width = display.getScreenWidth();
        height = display.getScreenHeight();
        commandListener = this;
    }

    /**
     * 
     * @param graphics
     */
    public void paint(Graphics graphics) {
        // Paints with no horizontal shift and with the current scroll offset as the vertical
        // shift.
        paintContent(graphics, 0, scrollOffset);
    }

    public final void paintChrome(Graphics g) {
        // With both bars hidden there is no chrome to draw.
        if (!showSoftKeys && !showTitleBar) {
            return;
        }
        int softKeysH = getBottomBarHeight();
        TextRenderer.setFont(getFont());
        TextRenderer.setAllColors(Theme.borderColor);
        int headerY = 0;
        if (showTitleBar) {
            // Centres the text in the bar; with a line height of 14 the text sits (20 - 14) / 2 =
            // 3 pixels below absY.
            headerY = absY + (getTitleHeight() - TextRenderer.getLineHeight()) / 2;
            // Header background gradient
            Theme.drawPanelBar(g, absX, absY, display.getScreenWidth());
            // Header icon
            int titleX = 2;
            if (titleIcon != null) {
                g.drawImage(titleIcon, absX + 2, absY + 2, Graphics.TOP | Graphics.LEFT);
                // The icon takes 16 pixels plus a 2-pixel gap, so the title text starts at x = 20
                // instead of 2.
                titleX += 16 + 2;
            }
            // Header text
            TextRenderer.setFont(defaultFont);
            TextRenderer.drawString(g, title, absX + titleX, headerY);
        }
        // Soft keys
        if (showSoftKeys) {
            // Bottom gradient
            int softkeyY = height - softKeysH;
            // headerY is reused as the baseline for the soft key labels, centred in the bottom bar
            // the same way as the title.
            headerY = absY + softkeyY + (softKeysH - TextRenderer.getLineHeight()) / 2;
            Theme.drawPanelBar(g, absX, absY + softkeyY, display.getScreenWidth());
            // Softkey labels
            if (leftCommand != null) {
                String label = leftCommand.getLabel();
                TextRenderer.setFont(defaultFont);
                TextRenderer.drawString(g, label, absX + 2, headerY);
            }
            TextRenderer.setFont(defaultFont);
            // Right-aligned with a 3-pixel margin; it is drawn even when rightLabel is empty.
            TextRenderer.drawString(g, rightLabel, display.getScreenWidth()
                    - TextRenderer.getStringWidth(rightLabel) - 3, headerY);
        }
    }

    /**
     * Adds a form to this panel and returns its index.
     * @param form
     */
    public final synchronized int addItem(Form2 form) {
        // The index stored on the form equals its position in children; call layout after adding
        // forms so they get positions and hotspots.
        form.parent = this;
        children.addElement(form);
        form.index = children.size() - 1;
        return form.index;
    }

    /**
     * 
     * @param key
     * @return true if 'we' did something with this key - eat it!
     */
    public boolean handleKeyRepeat(int key) {
        // Repeats the navigation rules of handleKeyPress, but Fire is only passed on to an
        // ArrowButton and the soft keys do nothing on repeat.
        System.out.println("keyRepeated = " + key);
        key = KeyMapper.translateKey(key);
        if (key == SettingsStore.keyUp || key == SettingsStore.key2 || key == SettingsStore.keyCustomC) {
            // 1 > focusIndex means the first hotspot has focus, or nothing does.
            if (1 > focusIndex) {
                // Roll over to last item?
                if (hotspots.size() != 0 && wrapFocus) {
                    ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                    // Setting focusIndex one past the end makes the backward search in
                    // nextFocusIndex begin at the last element.
                    focusIndex = hotspots.size();
                    int i = nextFocusIndex(false, false);
                    Component item = (Component) hotspots.elementAt(i);
                    item.setFocused(true);
                    focusIndex = i;
                    if (!isVisible(item, false) || item.absY < absY + scrollOffset + getTitleHeight()) {
                        // Scrolls so the item's bottom edge meets the bottom of the viewport; an
                        // item at absY 300 with height 20, a viewport of 240 and a title of 20
                        // gives an offset of 60.
                        scrollOffset = item.absY + item.height - viewportHeight - getTitleHeight();
                        scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                    }
                } else {
                    if (scrollable) {
                        // Each key step scrolls one font line plus one pixel, and the offset stops
                        // at 0.
                        scrollOffset -= getFont().getHeight() + 1;
                        scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                    }
                }
                return true;
            }
            int i = nextFocusIndex(false, false);
            Component item = (Component) hotspots.elementAt(i);
            // Focus moves straight to the previous item only if it is in view and its top edge is
            // not hidden under the title bar.
            if (isVisible(item, false) && item.absY >= absY + scrollOffset + getTitleHeight()) {
                ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                item.setFocused(true);
                focusIndex = i;
                if (scrollable && scrollOffset > item.absY) {
                    scrollOffset = item.absY;
                }
            } else {
                // Otherwise the view scrolls up one line first, and moveFocus then picks a visible
                // item if the focused one has left the view.
                scrollOffset -= getFont().getHeight() + 1;
                scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                // Check if next item (up) is on screen yet!
                // if not, scroll up & refocus next up.
                moveFocus(false, false);
            }
            return true;
        }
        if (key == SettingsStore.keyDown || key == SettingsStore.key8 || key == SettingsStore.keyCustomD) {
            // Scroll down
            if (focusIndex > (hotspots.size() - 2)) {
                // Roll over to first?
                if (hotspots.size() != 0 && wrapFocus) {
                    ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                    // Setting -1 makes the forward search in nextFocusIndex begin at index 0, and
                    // the view returns to the top.
                    focusIndex = -1;
                    int i = nextFocusIndex(true, false);
                    Component item = (Component) hotspots.elementAt(i);
                    item.setFocused(true);
                    focusIndex = i;
                    scrollOffset = 0;
                } else {
                    if (scrollable) {
                        // bump canvas up
                        scrollOffset += getFont().getHeight() + 1;
                        // The offset is clamped so the viewport never runs past the end of the
                        // content.
                        scrollOffset = (scrollOffset > (contentHeight - viewportHeight)) ? (contentHeight - viewportHeight) : scrollOffset;
                    }
                }
                return true;
            }
            // Check if next item is on screen yet!
            // if not, scroll canvas up.
            int i = nextFocusIndex(true, false);
            Component item = (Component) hotspots.elementAt(i);
            // The view scrolls down one line, and focus follows only if the focused item has left
            // the view.
            if (!isVisible(item, false)) {
                scrollOffset += getFont().getHeight() + 1;
                scrollOffset = (scrollOffset > (contentHeight - viewportHeight)) ? (contentHeight - viewportHeight) : scrollOffset;
                moveFocus(true, false);
            } else {
                ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                item.setFocused(true);
                focusIndex = i;
            }
            return true;
        }
        if (key == SettingsStore.keyFire || key == SettingsStore.key5 || key == SettingsStore.keyCustomE) {
            if (focusIndex == -1) {
                return false;
            }
            Component item = (Component) hotspots.elementAt(focusIndex);
            item.commandListener = this;
            // Only an ArrowButton responds to a held Fire key; other items fire once per press.
            if (item instanceof ArrowButton) {
                return ((ArrowButton) item).handleKeyRepeat(key);
            }
            return false;
        }
        if (key == SettingsStore.keyLeft || key == SettingsStore.key4 || key == SettingsStore.keyCustomA) {
            if (scrollState != -1) {
                return false;
            }
            // A page scroll starts only when the content overflows; the key is still reported as
            // unhandled.
            if (viewportHeight < contentHeight) {
                scrollCount = KeyMapper.rowCount;
                scrollState = 3;
            }
            return false;
        }
        if (key == SettingsStore.keyRight || key == SettingsStore.key6 || key == SettingsStore.keyCustomB) {
            if (scrollState != -1) {
                return false;
            }
            if (viewportHeight < contentHeight) {
                scrollCount = KeyMapper.rowCount;
                scrollState = 4;
            }
            return false;
        }
        if (key == SettingsStore.keySoftLeft || key == SettingsStore.keyStar) {
            return false;
        }
        if (key == SettingsStore.keySoftRight || key == SettingsStore.keyHash) {
            return false;
        }
        if (key == SettingsStore.keyReturn) {
            // onSelect's result is ignored here, so a repeated Return is always reported as
            // unhandled.
            onSelect();
            return false;
        }
        return false;
    }

    public boolean handleKeyPress(int key) {
        System.out.println("panel key: " + key + ", hotpots = " + hotspots.size());
        // A hotspot whose keyCode equals the raw, untranslated key is activated before any
        // navigation rule is checked.
        if (activateByKey(key)) {
            return true;
        }
        // Only after that check is the key mapped to the configured key codes.
        key = KeyMapper.translateKey(key);
        boolean handledKey = false;
        if (key == SettingsStore.keyUp || key == SettingsStore.key2 || key == SettingsStore.keyCustomC) {
            if (1 > focusIndex) {
                // Roll over to last item?
                if (hotspots.size() != 0 && wrapFocus) {
                    ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                    focusIndex = hotspots.size();
                    int i = nextFocusIndex(false, false);
                    Component item = (Component) hotspots.elementAt(i);
                    item.setFocused(true);
                    focusIndex = i;
                    if (!isVisible(item, false) || item.absY < absY + scrollOffset + getTitleHeight()) {
                        scrollOffset = item.absY + item.height - viewportHeight - getTitleHeight();
                        scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                    }
                } else {
                    if (scrollable) {
                        scrollOffset -= getFont().getHeight() + 1;
                        scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                    }
                }
                return true;
            }
            int i = nextFocusIndex(false, false);
            Component item = (Component) hotspots.elementAt(i);
            if (isVisible(item, false) && item.absY >= absY + scrollOffset + getTitleHeight()) {
                ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                item.setFocused(true);
                focusIndex = i;
                if (scrollable && scrollOffset > item.absY) {
                    scrollOffset = item.absY;
                }
            } else {
                scrollOffset -= getFont().getHeight() + 1;
                scrollOffset = (scrollOffset < 0) ? 0 : scrollOffset;
                // Check if next item (up) is on screen yet!
                // if not, scroll up & refocus next up.
                moveFocus(false, false);
            }
            return true;
        }
        if (key == SettingsStore.keyDown || key == SettingsStore.key8 || key == SettingsStore.keyCustomD) {
            // Scroll down
            if (focusIndex > (hotspots.size() - 2)) {
                // Roll over to first?
                if (hotspots.size() != 0 && wrapFocus) {
                    ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                    focusIndex = -1;
                    int i = nextFocusIndex(true, false);
                    Component item = (Component) hotspots.elementAt(i);
                    item.setFocused(true);
                    focusIndex = i;
                    scrollOffset = 0;
                } else {
                    if (scrollable) {
                        // bump canvas up
                        scrollOffset += getFont().getHeight() + 1;
                        scrollOffset = (scrollOffset > (contentHeight - viewportHeight)) ? (contentHeight - viewportHeight) : scrollOffset;
                    }
                }
                return true;
            }
            // Check if next item is on screen yet!
            // if not, scroll canvas up.
            int i = nextFocusIndex(true, false);
            Component item = (Component) hotspots.elementAt(i);
            if (!isVisible(item, false)) {
                scrollOffset += getFont().getHeight() + 1;
                scrollOffset = (scrollOffset > (contentHeight - viewportHeight)) ? (contentHeight - viewportHeight) : scrollOffset;
                moveFocus(true, false);
            } else {
                ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                item.setFocused(true);
                focusIndex = i;
            }
            return true;
        }
        if (key == SettingsStore.keyFire || key == SettingsStore.key5 || key == SettingsStore.keyCustomE) {
            if (focusIndex == -1) {
                return false;
            }
            Component item = (Component) hotspots.elementAt(focusIndex);
            // Fire acts on the focused hotspot, which may open an editor, open a popup or fire a
            // command.
            return activateItem(item);
        }
        if (key == SettingsStore.keyLeft || key == SettingsStore.key4 || key == SettingsStore.keyCustomA) {
            if (scrollState != -1) {
                return false;
            }
            if (viewportHeight < contentHeight) {
                // tick performs the scroll in KeyMapper.rowCount steps; a page key is ignored
                // while a scroll is still running.
                scrollCount = KeyMapper.rowCount;
                scrollState = 3;
            }
            return false;
        }
        if (key == SettingsStore.keyRight || key == SettingsStore.key6 || key == SettingsStore.keyCustomB) {
            if (scrollState != -1) {
                return false;
            }
            if (viewportHeight < contentHeight) {
                scrollCount = KeyMapper.rowCount;
                scrollState = 4;
            }
            return false;
        }
        if (key == SettingsStore.keySoftLeft || key == SettingsStore.keyStar) {
            // Needs both a listener and a command; a command without a menu is dispatched
            // directly.
            if (commandListener != null && leftCommand != null) {
                if (leftMenu == null) {
                    commandListener.handleCommand(leftCommand, null);
                    handledKey = true;
                } else {
                    // The menu is laid out first so that its height and width are known before it
                    // is positioned.
                    leftMenu.layout();
                    // PopupMenu.besideSoftKeys chooses which screen corner the left menu hugs; the right
                    // menu uses the opposite corner.
                    if (PopupMenu.besideSoftKeys) {
                        leftMenu.setPosition(1, display.getScreenHeight() - leftMenu.height - getBottomBarHeight());
                    } else {
                        leftMenu.setPosition(width - 1 - leftMenu.width, display.getScreenHeight() - leftMenu.height - getBottomBarHeight());
                    }
                    display.pushScreenWithTransition(leftMenu, 3);
                }
            }
            // Reports true only for direct dispatch; opening the menu reports false.
            return handledKey;
        }
        if (key == SettingsStore.keySoftRight || key == SettingsStore.keyHash) {
            if (commandListener != null && rightCommand != null) {
                if (rightMenu == null) {
                    commandListener.handleCommand(rightCommand, null);
                    handledKey = true;
                } else {
                    rightMenu.layout();
                    if (PopupMenu.besideSoftKeys) {
                        rightMenu.setPosition(width - 1 - rightMenu.width, display.getScreenHeight() - rightMenu.height - getBottomBarHeight());
                    } else {
                        rightMenu.setPosition(1, display.getScreenHeight() - rightMenu.height - getBottomBarHeight());
                    }
                    display.pushScreenWithTransition(rightMenu, 3);
                }
            }
            return handledKey;
        }
        if (key == SettingsStore.keyReturn) {
            // Return and Delete go to the overridable hooks onSelect and onAlternate, and their
            // results are returned.
            return onSelect();
        }
        if (key == SettingsStore.keyDelete) {
            return onAlternate();
        }
        return handledKey;
    }

    public boolean onSelect() {
        return false;
    }

    /**
     * Called for back button on panel.
     */
    public boolean onAlternate() {
        return false;
    }

    private boolean activateByKey(int key) {
        // The first hotspot with a matching keyCode wins; true is returned whatever activateItem
        // returns.
        for (int i = 0; i < hotspots.size(); i++) {
            Component item = (Component) hotspots.elementAt(i);
            if (item.keyCode == key) {
                activateItem(item);
                return true;
            }
        }
        return false;
    }

    private boolean activateItem(Component item) {
        // Pointing the item's listener at this panel makes its command reach handleCommand here.
        item.commandListener = this;

        if (item instanceof TextField2) {
            // Edits the item argument, which activateByKey may find away from the focus.
            showScreen(new SettingTextBox((TextField2) item, this));
            return false;
        }
        if (item instanceof ListItem) {
            // The popup receives the current scrollOffset, presumably so it can place itself
            // relative to the scrolled item.
            OptionPopup popup = new OptionPopup((ListItem) item, scrollOffset);
            popup.showPopup();
            return false;
        }

        if (item instanceof ArrowButton) {
            // An ArrowButton gets a synthetic Fire press, and other items fire their own command.
            return ((ArrowButton) item).handleKeyPress(SettingsStore.keyFire);
        } else {
            return item.fireCommand();
        }
    }

    // True if the item overlaps the area between the title bar and the soft key bar.
    private boolean isVisible(Component item, boolean byPointer) {
        if (byPointer) {
            // Item absY is in content coordinates, so the visible band moves with scrollOffset;
            // with absY 0, scrollOffset 100, height 320 and both bars at 20, an item counts if its
            // bottom is past 120 and its top is above 400.
            if (item.absY + item.height > absY + getTitleHeight() + scrollOffset && item.absY < absY + scrollOffset + height - getBottomBarHeight()) {
                return true;
            }
        } else {
            if (item.absY + item.height > absY + getTitleHeight() + scrollOffset && item.absY < absY + scrollOffset + height - getBottomBarHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the left soft key command, or the right one for EXIT commands.
     *
     * @param cmd
     */
    public final void setCommand(Command cmd) {
        // Any non-EXIT command goes to the left soft key, and any previous left menu is dropped.
        if (cmd.getCommandType() != Command.EXIT) {
            leftCommand = cmd;
            leftMenu = null;
        } else {
            rightCommand = cmd;
            rightMenu = null;
            // Only EXIT commands update rightLabel; setCommandWithMenu leaves it unchanged.
            rightLabel = cmd.getLabel();
        }
    }
    public final void clearCommands() {
        // Menus stay assigned, but handleKeyPress needs a non-null command before it opens one, so
        // both soft keys do nothing until a new command is set.
        leftCommand = null;
        rightCommand = null;
    }

    /**
     * Sets a soft key command together with the popup menu it opens.
     * 
     * @param cmd
     */
    public final void setCommandWithMenu(Command cmd, PopupMenu panel) {
        if (cmd.getCommandType() != Command.EXIT) {
            leftCommand = cmd;
            leftMenu = panel;
            // Positioned here already; handleKeyPress lays out and positions the menu again each
            // time it is opened.
            leftMenu.layout();
            if (PopupMenu.besideSoftKeys) {
                leftMenu.setPosition(1, display.getScreenHeight() - leftMenu.height - getBottomBarHeight());
            } else {
                leftMenu.setPosition(width - 1 - leftMenu.width, display.getScreenHeight() - leftMenu.height - getBottomBarHeight());
            }
        } else {
            rightCommand = cmd;
            rightMenu = panel;
            rightMenu.layout();
            if (PopupMenu.besideSoftKeys) {
                rightMenu.setPosition(width - 1 - rightMenu.width, display.getScreenHeight() - rightMenu.height - getBottomBarHeight());
            } else {
                rightMenu.setPosition(1, display.getScreenHeight() - rightMenu.height - getBottomBarHeight());
            }
        }
    }

    /**
     * Advances key scrolling, pointer long-press handling and form refreshes.
     */
    public boolean tick() {
        boolean doPaint = false;
        // One tick scrolls rowHeight pixels; without animation a single tick scrolls the whole
        // page, for example rowHeight 20 and rowCount 5 give one step of 100 instead of five steps
        // of 20.
        int scrollamount = KeyMapper.rowHeight;
        if (!SettingsStore.animateScreens) {
            scrollamount *= KeyMapper.rowCount;
            scrollCount = 1;
        }
        if (scrollState == 3) {
            scrollOffset -= scrollamount;
            scrollCount--;
            // Reaching the top ends the scroll early, however many steps are left.
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                scrollCount = 0;
            }

            if (scrollCount <= 0) {
                scrollState = -1;
                // When the scroll ends, focus moves to a visible item if the focused one has
                // scrolled out of view.
                moveFocus(false, false);
            }
            return true;
        } else if (scrollState == 4) {
            scrollOffset += scrollamount;
            scrollCount--;
            // Reaching the end of the content likewise ends the scroll early.
            if (scrollOffset > (contentHeight - viewportHeight)) {
                scrollOffset = contentHeight - viewportHeight;
                scrollCount = 0;
            }
            if (scrollCount <= 0) {
                scrollState = -1;
                moveFocus(true, false);
            }
            return true;
        }
        if (pressed && !scrollbarDrag) {
            if (pressedItem != null) {
                // While an item is held, pressTime is refreshed each tick, so the long-press timer
                // only runs when the press landed on empty space.
                pressTime = System.currentTimeMillis();
                // A held item gets a repeated Fire every tick, which only an ArrowButton acts on.
                return handleKeyRepeat(SettingsStore.keyFire);
            } else {
                // A press on empty space held for more than 2000 ms calls setPausedAt with the
                // press position.
                if (System.currentTimeMillis() - pressTime > 2000) {
                    setPausedAt(true, pressX, pressY);
                }
            }
            return true;
        }
        for (int i = 0; i < children.size(); i++) {
            Form2 f = (Form2) children.elementAt(i);
            // Forms lie in vertical order, so forms above the viewport are skipped and the loop
            // ends at the first form below it.
            if(f.absY + f.height >= scrollOffset){
                if(f.absY > scrollOffset + viewportHeight){
                    break;
                }
                // Only forms that report they are scrolling at this viewport are stepped, and each
                // step asks for a repaint.
                if (f.isScrollingAt(scrollOffset, viewportHeight)) {
                    f.scrollStepAt(scrollOffset, viewportHeight);
                    doPaint = true;
                }
            }
        }
        return doPaint;
    }

    /**
     * Returns the index of the next (or previous) selectable hotspot, or the
     * current index if there is none.
     * 
     * @param forward
     * @return
     */
    public final int nextFocusIndex(boolean forward, boolean adjacent) {
        // With no selectable hotspot in the given direction, the current focusIndex is returned
        // unchanged.
        int i = focusIndex;
        if (adjacent) {
            // The adjacent mode returns the neighbouring index without bounds checks or command
            // checks.
            return (forward) ? (i + 1) : (i - 1);
        }
        if (forward) {
            while (true) {
                if (++i >= hotspots.size()) {
                    return focusIndex;
                }

                Component item = (Component) hotspots.elementAt(i);
                // Hotspots without any command are skipped; with a(command), b(none), c(command)
                // and focus on a, a forward search returns 2.
                if (item.hasAnyCommand()) {
                    return i;
                }
            }
        }
        Component item;
        while (true) {
            // Searches back until index -1, which means no earlier selectable hotspot exists.
            if (--i == -1) {
                return focusIndex;
            }

            item = (Component) hotspots.elementAt(i);
            if (item.hasAnyCommand()) {
                return i;
            }
        }
    }

    /**
     * Moves focus to the nearest visible selectable hotspot if the focused one is off screen.
     * 
     * @param forward
     */
    private void moveFocus(boolean forward, boolean byPointer) {
        // The loop conditions require focusIndex != -1, so when nothing has focus this method
        // changes nothing.
        if (focusIndex == -1 || !isVisible((Component) hotspots.elementAt(focusIndex), byPointer)) {
            if (forward) {
                for (int i = focusIndex + 1; focusIndex != -1; i++) {
                    if (i >= hotspots.size()) {
                        break;
                    }
                    Component item;
                    // Picks the first hotspot after the focused one that has a command and lies in
                    // the visible band.
                    if ((item = (Component) hotspots.elementAt(i)).hasAnyCommand() && isVisible(item, byPointer)) {
                        ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                        focusIndex = i;
                        ((Component) hotspots.elementAt(focusIndex)).setFocused(true);
                        return;
                    }
                }
            } else {
                // Same search going backwards, stopping at index 0.
                for (int i = focusIndex - 1; focusIndex != -1 && i > -1; i--) {
                    Component item;
                    if ((item = (Component) hotspots.elementAt(i)).hasAnyCommand() && isVisible(item, byPointer)) {
                        ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
                        focusIndex = i;
                        ((Component) hotspots.elementAt(focusIndex)).setFocused(true);
                        return;
                    }
                }
            }
        }
    }

///////////////////////////////////
// Screen manager
///////////////////////////////////
    public static void showScreen(Displayable d) {
        // Hands a native Displayable to the device display, outside the panel stack; this does
        // nothing until some Panel has been constructed.
        if (display != null) {
            DeviceHelper.getDisplay().setCurrent(d);
        }
    }

    /**
     * Lays out the forms and, on overflow, lays them out again with room for
     * the scrollbar.
     */
    public synchronized void layout() {
        int new_width = display.getScreenWidth();
        // Every layout returns scrollOffset to 0, and rebuildHotspots moves focus back to the
        // first hotspot.
        viewportHeight = display.getScreenHeight() - getTitleHeight() - getBottomBarHeight();
        scrollable = false;
        contentHeight = 0;
        scrollOffset = 0;

        // Sizing pass
        int y = getTitleHeight();
        // The first pass stops at the first form that makes the content taller than the viewport.
        for (int i = 0; i < children.size(); i++) {
            Form2 f = (Form2) children.elementAt(i);
            f.setPosition(0, y);
            f.width = new_width;
            f.layout();
            contentHeight += f.height;
            y += f.height;
            if (contentHeight > viewportHeight) {
                scrollable = true;
                break;
            }
        }
        if (!scrollable) {
            // Everything fits, so the forms keep the full screen width and no scrollbar is needed.
            width = new_width; // panel width
            height = display.getScreenHeight(); // panel height
            rebuildHotspots();
            return;
        }

        // Layout pass
        scrollable = true;
        contentHeight = 0;
        // The second pass lays out every form again at the narrower width, because a narrower form
        // can wrap to a different height.
        new_width -= KeyMapper.touchMargin; // reduce width to allow extra scrollbar for scrollable panels

        y = getTitleHeight(); // start at first entry
        for (int i = 0; i < children.size(); i++) {
            Form2 f = (Form2) children.elementAt(i);
            f.setPosition(0, y);
            f.width = new_width;
            f.layout();
            contentHeight += f.height;
            y += f.height;
        }

        // Adds 5 pixels of padding below the last form.
        contentHeight += 5;
        width = new_width; // panel now smaller
        // The thumb is sized in proportion to the share of content in view; a viewport of 260 and
        // content of 520 give 130, with a minimum of 16.
        scrollbarHeight = viewportHeight * viewportHeight / contentHeight;
        scrollbarHeight = (scrollbarHeight < 16) ? 16 : scrollbarHeight;
        height = display.getScreenHeight(); // panel same height
        rebuildHotspots();
    }

    /**
     * 
     * @return
     */
    public final int getTitleHeight() {
        // Fixed 20-pixel bar; the same height is used in layout, painting and pointer hit tests.
        return showTitleBar ? 20 : 0;
    }

    /**
     * Draw the vertical scrollbar.
     */
    public final void paintScrollbar(Graphics g, int offset) {
        int outerWidth = width;
        if (scrollable) {
            // layout narrowed width by touchMargin, so adding it back gives the full width, and
            // scrollX is the left edge of the scrollbar strip.
            outerWidth += KeyMapper.touchMargin;
        }
        int trackHeight = height - getTitleHeight() - getBottomBarHeight();
        int scrollX = outerWidth - KeyMapper.touchMargin - offset;
        // Paint the scrollTrack
        Theme.drawScrollTrack(g, scrollX, absY + getTitleHeight(), trackHeight - 1);
        if (scrollable) {
            // Maps the scroll range to the free track; with track 260, thumb 130, content 520,
            // offset 130 and absY 0, the thumb top is 20 + 130 * 130 / 260 = 85.
            scrollbarY = absY + getTitleHeight() + (trackHeight - scrollbarHeight) * scrollOffset / (contentHeight - trackHeight);
        }
        // Paint the little scroller
        Theme.drawScrollBottom(g, scrollX, scrollbarY, scrollbarHeight);
    }

    /**
     * Paints background, scrollbar, background image, visible forms and the title/soft key bars.
     * 
     * @param g
     * @param scrollXShift
     * @param scrollYShift
     */
    public void paintContent(Graphics g, int scrollXShift, int scrollYShift) {
        // Paint order: fill, scrollbar, background image, forms, then the bars last so they cover
        // any form content that scrolls under them.
        paintBackground(g, scrollXShift, scrollYShift);

        int scrollbarWidth = 0;
        if (scrollable) {
            paintScrollbar(g, scrollXShift);
            scrollbarWidth = KeyMapper.touchMargin;
        }

        if (background != null) {
            int outx = 0;
            int outy = 0;
            if ((backgroundAlign & Graphics.HCENTER) == Graphics.HCENTER) {
                // Centres the image within the width left beside the scrollbar; >> 1 halves the
                // remaining space.
                outx = (width - scrollbarWidth - background.getWidth()) >> 1;
            } else if ((backgroundAlign & Graphics.RIGHT) == Graphics.RIGHT) {
                outx = (width - scrollbarWidth - background.getWidth());
            }
            if ((backgroundAlign & Graphics.VCENTER) == Graphics.VCENTER) {
                outy = (height - getTitleHeight() - getBottomBarHeight() - background.getHeight()) >> 1;
            } else if ((backgroundAlign & Graphics.BOTTOM) == Graphics.BOTTOM) {
                outy = height - getBottomBarHeight() - background.getHeight();
            }
            g.drawImage(background, outx, outy, Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < children.size(); i++) {
            Form2 form = (Form2) children.elementAt(i);
            // Forms wholly above the shifted view are skipped, and the loop stops at the first
            // form that starts below the soft key bar.
            if(form.absY + form.height >= scrollYShift){
                if(form.absY - scrollYShift > (height - getBottomBarHeight())){
                    break;
                }
                form.paint(g, absX + scrollXShift, absY + scrollYShift);
            }
        }

        paintChrome(g);
    }

    /**
     * 
     * @param g
     */
    public final void paintBackground(Graphics g, int scrollXShift, int scrollYShift) {
        g.setColor(color);
        int x1 = absX - scrollXShift;
        // Clips the fill rectangle to the screen and gives up if its corner lies past the right or
        // bottom edge.
        x1 = (x1 < 0) ? 0 : x1;
        if (x1 > display.getScreenWidth()) {
            return;
        }
        int y1 = absY - scrollYShift;
        y1 = (y1 < 0) ? 0 : y1;
        if (y1 > display.getScreenHeight()) {
            return;
        }
        int w = display.getScreenWidth() - x1;
        // Width and height are the smaller of the panel size and the space left on screen.
        w = (w < width) ? w : width;
        int h = display.getScreenHeight() - y1;
        h = (h < height) ? h : height;
        g.fillRect(x1, y1, w, h);
    }

    /**
     * True while scrolling, while pressed, or if a visible form needs a repaint.
     */
    public boolean needsRepaint() {
        // Applies the same tests as tick without changing anything, so a caller can decide whether
        // to keep repainting.
        if (scrollState != -1) {
            return true;
        }
        if (pressed && !scrollbarDrag) {
            return true;
        }
        for (int i = 0; i < children.size(); i++) {
            Form2 f = (Form2) children.elementAt(i);
            if(f.absY + f.height >= scrollOffset){
                if(f.absY > scrollOffset + viewportHeight){
                    return false;
                }
                if (f.isScrollingAt(scrollOffset, viewportHeight)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the hotspots of all forms and focuses the first one.
     */
    public final void rebuildHotspots() {
        focusIndex = -1;
        // Each form adds its own focusable components in order.
        hotspots.removeAllElements();
        for (int i = 0; i < children.size(); i++) {
            Form2 f = (Form2) children.elementAt(i);
            f.collectHotspots(hotspots);
        }
        if (hotspots.size() > 0) {
            // The first hotspot gets focus whether or not it has a command.
            focusIndex = 0;
            ((Component) hotspots.elementAt(0)).setFocused(true);
        }
    }

    /**
     * 
     * @param focusIndex0
     */
    public final void setFocusIndex(int focusIndex0) {
        int oldIndex = focusIndex;

        // Out-of-range values are ignored. When focusIndex was -1, oldIndex is -1 when it is
        // unfocused.
        if (hotspots == null || hotspots.size() == 0 || focusIndex0 < 0) {
            return;
        }
        if (focusIndex0 > (hotspots.size() - 1)) {
            return;
        }
        // The old item loses focus and the new item gains it.
        focusIndex = focusIndex0;
        ((Component) hotspots.elementAt(oldIndex)).setFocused(false);
        ((Component) hotspots.elementAt(focusIndex)).setFocused(true);
    }

    /**
     * 
     * @return
     */
    public final Component getFocusedItem() {
        if (focusIndex == -1) {
            return null;
        }
        return (Component) hotspots.elementAt(focusIndex);
    }

    /**
     * 
     * @return
     */
    public final Component findItemByName(String name) {
        // Only hotspots are searched, so a named component that is not focusable is not found; the
        // first match wins.
        for (int i = 0; i < hotspots.size(); i++) {
            Component item = (Component) hotspots.elementAt(i);
            if ((item.name != null) && (item.name.equals(name))) {
                return item;
            }
        }
        return null;
    }

    public void handleCommand(Command cmd, Component item) {
    }

  
    public final void reset() {
        // Removes all forms and hotspots and resets scrolling but keeps the title, commands and
        // menus; add forms and call layout again before use.
        scrollState = -1;
        focusIndex = -1;
        scrollOffset = 0;
        contentHeight = 0;
        scrollable = false;
        children.removeAllElements();
        hotspots.removeAllElements();
    }

    /**
     * 
     * @return
     */
    public final int getBottomBarHeight() {
        // Fixed 20-pixel bar, mirroring getTitleHeight.
        return (showSoftKeys) ? 20 : 0;
    }

    /**
     * Sets the title, shortened with "..." if it is too wide.
     * 
     * @param title0
     */
    public final void setTitle(String title0) {
        // Measured with whichever font TextRenderer currently has, against the current panel width
        // minus a 10-pixel margin.
        int textWidth = TextRenderer.getStringWidth(title0);
        if (textWidth < width - 10) {
            title = title0;
        } else {
            char[] charArray = title0.toCharArray();
            // With width 240 and "..." 12 pixels wide, the budget is 218; characters are appended
            // until the budget falls to 0 or below, so the last one may run over by up to one
            // character width.
            int w = width - 10 - TextRenderer.getStringWidth("...");
            int i = 0;
            StringBuffer txt = new StringBuffer();
            while (i < charArray.length) {
                if (w <= 0) {
                    break;
                }
                w -= TextRenderer.getCharWidth(charArray[i]);
                txt.append(charArray[i]);
                i++;
            }
            title = txt.toString() + "...";
        }
    }

    public static void repaintDisplay() {
        display.repaintAll();
    }

///////////////////////////////////////////////////////////////////////
// POINTER SUPPORT
///////////////////////////////////////////////////////////////////////
    public final boolean containsPoint(int newx, int newy) {
        // Always false, so panel-level hit tests never match.
        return false;
    }

    /**
     * @param x
     * @param y
     * @return true if we responded
     */
    public boolean onPointerPressed(int x, int y) {
        pressedItem = null;
        pressed = true;
        // The press is timed from here; tick uses this time to detect a long press.
        pressTime = System.currentTimeMillis();

        scrollbarDrag = false;
        pressX = x;
        pressY = y;
        // Presses on the bars are recorded but not handled; onPointerReleased uses pressX and
        // pressY to recognise soft key taps.
        if (getBottomBarHeight() > 0 && y > display.getScreenHeight() - getBottomBarHeight()) {
            return false;
        }
        if (getTitleHeight() > 0 && y < getTitleHeight()) {
            return false;
        }
        // A press in the right-hand strip of a scrollable panel begins a scrollbar drag instead of
        // hitting an item.
        if (scrollable && x > display.getScreenWidth() - KeyMapper.touchMargin) {
            scrollbarDrag = true;
            return false;
        }

        for (int i = 0; i < hotspots.size(); i++) {
            Component item = (Component) hotspots.elementAt(i);
            if (!isVisible(item, true)) {
                continue;
            }
            // Adding scrollOffset turns the screen y into content coordinates before the hit test.
            if (!item.containsPoint(x, y + scrollOffset)) {
                continue;
            }
            ((Component) hotspots.elementAt(focusIndex)).setFocused(false);
            item.setFocused(true);
            pressedItem = item;
            focusIndex = i;
            // A press only moves focus; the item fires on release.
            return true;
        }
        return false;
    }

    /**
     * 
     * @param y
     */
    public boolean dragScrollbar(int y) {
        // Drags only count when the press began in the scrollbar strip.
        if (pressX < display.getScreenWidth() - KeyMapper.touchMargin) {
            return false;
        }
        int diffY = y - pressY;
        // Ignores moves of 8 pixels or less; pressY then moves to the new point, so the next
        // difference is measured from here.
        if (diffY > 8 || diffY < -8) {
            if (scrollable) {
                pressY = y;
                int softKeysTop = display.getScreenHeight() - getBottomBarHeight();
                // Scales thumb movement to content movement; with diffY 10, content 520, soft keys
                // at 300 and thumb 130, the view scrolls 10 * 520 / 170 = 30 pixels.
                int totalScroll = diffY * contentHeight / (softKeysTop - scrollbarHeight);
                scrollOffset += totalScroll;
                if (scrollOffset <= 0) {
                    scrollOffset = 0;
                }
                if (scrollOffset > contentHeight - viewportHeight) {
                    scrollOffset = contentHeight - viewportHeight;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @param x
     * @param y
     * @return 
     */
    public boolean onPointerReleased(int x, int y) {
        // A press held over 2000 ms calls setPaused(false) on release.
        if (pressed && System.currentTimeMillis() - pressTime > 2000) {
            setPaused(false);
        }
        pressed = false;
        if (getBottomBarHeight() > 0) {
            // A soft key tap counts only if press and release both fall in the bottom bar, on the
            // same half of the screen.
            if (pressY > display.getScreenHeight() - getBottomBarHeight()) {
                if (y > display.getScreenHeight() - getBottomBarHeight()) {
                    if ((leftCommand != null)) {
                        if (x < display.getScreenWidth() / 2 && pressX < display.getScreenWidth() / 2) {
                            return handleKeyPress(SettingsStore.keySoftLeft);
                        }
                    }
                    if ((rightCommand != null)) {
                        if (x > width / 2 && pressX > display.getScreenWidth() / 2) {
                            return handleKeyPress(SettingsStore.keySoftRight);
                        }
                    }
                }
                // Any other release that began in the bottom bar is dropped.
                return false;
            }
        }
        if (pressedItem != null) {
            if (pressedItem.containsPoint(x, y + scrollOffset)) {
                // The pressed item fires only if the pointer is released over it; dragging off
                // cancels.
                return handleKeyPress(SettingsStore.keyFire);
            }
        }
        return false;
    }

///////////////////////////////////////////////////////////////////////////////////////////////
// CALBACKS FROM SUBSCREENS & MESSAGES
///////////////////////////////////////////////////////////////////////////////////////////////

    public void onItemCommandWithArgs(Component item, Command command, Object[] args) {
    }

    /**
     * Show a simple default infoBox (modal alert with CLOSE)
     * 
     * @param title
     * @param msg
     */
    public final void showInfo(String title, String msg) {
        // Both helpers close the dialog with the right soft key or the hash key.
        showDialog(title, msg, new int[]{SettingsStore.keySoftRight, SettingsStore.keyHash});
    }

    /**
     * Show a simple default errorBox
     * 
     * @param msg
     */
    public final void showError(String msg) {
        // A null title makes showDialog use the AlertPanel constructor that supplies the
        // translated "Info" title.
        showDialog(null, msg, new int[]{SettingsStore.keySoftRight, SettingsStore.keyHash});
    }

    public final void showDialog(String title, String msg, int[] commands) {
        if (title == null) {
            dialog = new AlertPanel(msg, commands);
        } else {
            dialog = new AlertPanel(title, msg, commands);
        }
        // The dialog is also kept in the dialog field, so the panel still holds a reference to it
        // after it is pushed.
        display.pushScreen(dialog);
    }

    public void onAttach() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public final void resetColor() {
        color = Theme.backColor;
        // Children get their colours refreshed after the panel colour is reset.
        refreshChildColors();
    }

    /**
     * 
     * @param paused
     */
    public static void setPaused(boolean paused) {
        MainCanvas.setPaused(paused);
    }
    /**
     * 
     * @param paused
     * @param x
     * @param y
     */
    public static void setPausedAt(boolean paused, int x, int y) {
        MainCanvas.setPausedAt(paused, x, y);
    }

    public void releaseResources() {
        // Clears the shared image cache through a static call and drops the background image.
        ImageCache.clearCache();
        background = null;
    }

    public final void putProperty(String key, int value) {
        // Hashtable stores only objects, so the int is boxed as an Integer.
        properties.put(key, new Integer(value));
    }

    /**
     * Updates the current scroll offset to the given position.
     *
     * @param pos
     */
    public final void scrollTo(int pos) {
        // pos is measured from the top of the panel including the title bar, so the title height
        // is taken off; pos 200 with a 20-pixel title gives offset 180, which is then capped at
        // the end of the content.
        boolean forward = scrollOffset < pos - getTitleHeight();
        scrollOffset = pos - getTitleHeight();
        scrollOffset = (scrollOffset > (contentHeight - viewportHeight)) ? (contentHeight - viewportHeight) : scrollOffset;
        // Focus is then pulled onto a visible item, searching in the direction the view moved.
        moveFocus(forward, false);
    }

    /**
     *
     * @param img
     * @param align
     */
    public final void setBackground(Image img, int align) {
        background = img;
        backgroundAlign = align;
    }
}
