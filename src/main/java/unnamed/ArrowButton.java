package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 16 pixel arrow button of a NumberSlider: kind 3 points left (decrease), 4 right (increase). Fire
 * presses it; a repeatable one also acts while the key or pointer is held.
 */
public final class ArrowButton extends Control {

    public NumberSlider owner;
    public int kind = 3;
    public boolean repeatable = false;
    public boolean pressed = false;

    public ArrowButton(NumberSlider owner) {
        this.owner = owner;
        this.width = 16;
        this.height = 16;
        // A non-null command makes Component.hasAnyCommand count the button, and lets fireCommand
        // dispatch when a listener is set.
        setCommand(emptyCommand);
    }

    public final void paint(Graphics g, int offx, int offy) {
        int x = absX - offx;
        int y = absY - offy;
        g.setColor(focused ? Theme.gradientStart : Theme.panelColor);
        g.fillRect(x, y, width, height);
        g.setColor(Theme.borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        Theme.drawSpriteTinted(g, x + 6, y + 4, kind, focused ? Theme.lightColor : Theme.borderColor);
    }

    public final void layoutIn(int[] bounds, int width) {
    }

    /**
     * pressed is true only while owner.handleInput runs. The key is always reported as handled.
     */
    public final boolean handleKeyPress(int key) {
        pressed = true;
        owner.handleInput();
        pressed = false;
        return true;
    }

    public final boolean handleKeyRepeat(int key) {
        // Held keys act again only for repeatable buttons. Otherwise the repeat is declined.
        return repeatable && handleKeyPress(key);
    }
}
