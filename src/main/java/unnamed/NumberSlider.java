/*
 * Draws a numeric slider: arrow buttons (optionally also fast buttons that move by fastStep)
 * around a bar whose fill shows value within min to max, with the value printed as decimal or
 * upper-case hex plus a suffix. layout creates the buttons and computes the bar geometry, so it
 * must run before paint or handleInput. handleInput applies the first pressed button, clamps the
 * value, recomputes the fill and then notifies the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberSlider extends Form2
{
    /**
     * barX is the bar's left edge, barWidth its outline width and fillWidth the width of the
     * filled part.
     */
    public int barX;
    public int barWidth;
    public int fillWidth;
    private ArrowButton decButton;
    private ArrowButton incButton;
    private ArrowButton fastDecButton;
    private ArrowButton fastIncButton;
    private int min = 0;

    private int max = 100;

    public int step = 1;

    public int value = 0;

    public int fastStep = 10;

    private String suffix = "";

    private boolean hasFastButtons = false;
    private boolean showHex = false;

    private ItemListener listener = null;

    /**
     * The new range is stored as given, without clamping the value; the fill updates only at the
     * next layout or handleInput.
     */
    public final void setRange(int min, int max, int value)
    {
        this.min = min;
        this.max = max;
        this.value = value;
    }

    public final void paint(Graphics g, int offx, int offy)
    {
        g.setColor(Theme.backColor);
        g.fillRect(this.absX, this.absY - offy, this.width, this.height);

        g.setColor(Theme.borderColor);
        if (this.hasFastButtons) this.fastDecButton.paint(g, offx, offy);

        this.decButton.paint(g, offx, offy);

        g.setColor(Theme.borderColor);
        g.drawRect(this.barX, this.absY - offy + 2, this.barWidth, 16);
        g.setColor(Theme.gradientStart);
        g.fillRect(this.barX + 1, this.absY - offy + 3, this.fillWidth, 15);

        int textWidth = TextRenderer.getStringWidth(new StringBuffer().append(this.value).append(this.suffix).toString());
        if (this.showHex) {
            textWidth = TextRenderer.getStringWidth(new StringBuffer().append(Integer.toHexString(this.value).toUpperCase()).append(this.suffix).toString());
        }

        // Centers the label inside the bar: a bar 100 wide and text 30 wide start the text 35
        // pixels in.
        int textX = (this.barWidth - textWidth) / 2;
        TextRenderer.setFont(getFont());
        TextRenderer.setAllColors(Theme.borderColor);
        if (this.showHex) {
            TextRenderer.drawString(g, new StringBuffer().append(Integer.toHexString(this.value).toUpperCase()).append(this.suffix).toString(), this.barX + textX, this.absY - offy + 1);
        }
        else {
            TextRenderer.drawString(g, new StringBuffer().append(this.value).append(this.suffix).toString(), this.barX + textX, this.absY - offy + 1);
        }
        this.incButton.paint(g, offx, offy);
        if (this.hasFastButtons) this.fastIncButton.paint(g, offx, offy);
    }

    public final void layout() {
        this.height = 20;

        if (this.hasFastButtons) {
            // With fast buttons the row holds fast-decrease at 3, decrease at 22, increase at
            // width - 38 and fast-increase at width - 19; for width 240 the bar runs from 41 to
            // 199.
            this.fastDecButton = new ArrowButton(this);
            this.fastDecButton.kind = 3;
            this.fastDecButton.repeatable = true;
            this.fastDecButton.setPosition(3, this.absY + 2);

            this.decButton = new ArrowButton(this);
            this.decButton.kind = 3;
            this.decButton.setPosition(22, this.absY + 2);

            this.fastIncButton = new ArrowButton(this);
            this.fastIncButton.kind = 4;
            this.fastIncButton.repeatable = true;
            this.fastIncButton.setPosition(this.width - 3 - 16, this.absY + 2);

            this.incButton = new ArrowButton(this);
            this.incButton.kind = 4;
            this.incButton.setPosition(this.width - 6 - 32, this.absY + 2);

            this.barX = 41;
            this.barWidth = (this.width - 18 - 64);

            // Children are rebuilt on each layout, so buttons from an earlier layout no longer
            // receive input.
            this.children.removeAllElements();
            this.fastDecButton.owner = this;
            this.decButton.owner = this;
            this.incButton.owner = this;
            this.fastIncButton.owner = this;

            this.children.addElement(this.fastDecButton);
            this.children.addElement(this.decButton);
            this.children.addElement(this.incButton);
            this.children.addElement(this.fastIncButton);
        } else {
            this.decButton = new ArrowButton(this);
            this.decButton.kind = 3;
            this.decButton.setPosition(3, this.absY + 2);

            this.incButton = new ArrowButton(this);
            this.incButton.kind = 4;
            this.incButton.setPosition(this.width - 3 - 16, this.absY + 2);

            // Without fast buttons the bar starts at 22 and is width - 44 wide: 196 for width 240,
            // which leaves the increase button at 221.
            this.barX = 22;
            this.barWidth = (this.width - 12 - 32);

            this.children.removeAllElements();
            this.decButton.owner = this;
            this.incButton.owner = this;

            this.children.addElement(this.decButton);
            this.children.addElement(this.incButton);
        }

        // Scales the value into the bar: min 0, max 100, value 50 and barWidth 196 give 50 * 195 /
        // 100 = 97 after integer division.
        this.fillWidth = ((this.value - this.min) * (this.barWidth - 1) / (this.max - this.min));
    }

    public final boolean handleInput()
    {
        // Buttons are checked in the order fast-decrease, decrease, increase, fast-increase, and
        // only the first pressed one applies.
        if ((this.hasFastButtons) && (this.fastDecButton.pressed)) {
            this.value -= this.fastStep;
            this.value = (this.value < this.min ? this.min : this.value);
        } else if (this.decButton.pressed) {
            this.value -= this.step;
            this.value = (this.value < this.min ? this.min : this.value);
        } else if (this.incButton.pressed) {
            this.value += this.step;
            this.value = (this.value > this.max ? this.max : this.value);
        }
        else if ((this.hasFastButtons) && (this.fastIncButton.pressed)) {
            this.value += this.fastStep;
            this.value = (this.value > this.max ? this.max : this.value);
        }

        this.fillWidth = ((this.value - this.min) * (this.barWidth - 1) / (this.max - this.min));
        // The listener is called, and true returned, even when no button was pressed.
        if (this.listener != null) this.listener.accept(this);
        return true;
    }
}
