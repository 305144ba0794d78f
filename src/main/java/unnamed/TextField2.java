/*
 * A one-line input control: it draws its text in a bordered box and places itself in the shared
 * row bounds while a form lays out. Password input is masked with one '*' per character.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One-line text input of a form; activating it edits the text in a SettingTextBox (Panel.activateItem).
 */
public final class TextField2 extends Control {

    public String text = "";
    /** The TextField constraints the editor uses, such as TextField.NUMERIC or PASSWORD. */
    public int inputType = TextField.ANY;
    public int columns = 0;
    public int minWidth = 0;
    public Image icon = null;

    public TextField2() {
        this(0, "", TextField.ANY);
    }

    public TextField2(String text) {
        this(0, text, TextField.ANY);
    }

    public TextField2(int columns, String text) {
        this(columns, text, TextField.ANY);
    }

    public TextField2(int columns, String text, int inputType) {
        this.columns = columns;
        this.text = text;
        this.inputType = inputType;
        setCommand(emptyCommand);
    }

    public final void paint(Graphics g, int offx, int offy) {
        int x = absX - offx;
        int y = absY - offy;
        // The border colour shows focus.
        g.setColor(focused ? Theme.gradientStart : Theme.borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(Theme.lightColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        int textX = x + 3;
        if (icon != null) {
            g.drawImage(icon, textX, y + 2, Graphics.TOP | Graphics.LEFT);
            textX += icon.getWidth() + 2;
        }
        // The clip keeps long text inside the box and to the right of any icon; clipToScreen
        // widens it again afterwards.
        g.setClip(textX, y + 1, width - 4 - (textX - x), height - 2);
        TextRenderer.setFont(getFont());
        TextRenderer.setAllColors(Theme.borderColor);
        String shown = text;
        // PASSWORD is tested as a bit, since constraints can combine it with other flags. The char
        // array gives text.length() NUL characters, and each becomes one '*'.
        if ((inputType & TextField.PASSWORD) != 0) {
            shown = ColorUtil.replace(new String(new char[text.length()]), "\0", "*");
        }
        TextRenderer.drawString(g, shown, textX, y + 2);
        clipToScreen(g);
    }

    /**
     * Takes the rest of the row (at least minWidth, or the width of the columns), else starts a new row.
     */
    public final void layoutIn(int[] bounds, int width) {
        int lineHeight = TextRenderer.getLineHeight();
        this.height = lineHeight + 4;
        // The needed width is columns times the width of '0' plus 8, or 30 without columns. It is
        // then raised to minWidth and capped at the form width. For example, 5 columns with 6 px
        // digits need 38.
        int need = columns > 0 ? columns * TextRenderer.getCharWidth('0') + 8 : 30;
        need = need < minWidth ? minWidth : need;
        need = need > width ? width : need;
        // As used here, bounds holds x, y, width left in the row and row height. If the row has
        // too little room, a new row starts at x 3, below the current row.
        if (bounds[2] < need) {
            bounds[0] = 3;
            bounds[1] = bounds[1] + bounds[3] + 1;
            bounds[2] = width;
            bounds[3] = 1;
        }
        setOffsetX(bounds[0]);
        setOffsetY(bounds[1]);
        // A field with columns keeps its computed width; otherwise it takes the rest of the row.
        this.width = columns > 0 ? need : bounds[2];
        // With a gap, the field ends its row and the next item starts at x 0, gap pixels further
        // down.
        if (gap > -1) {
            bounds[0] = 0;
            bounds[1] = bounds[1] + this.height + 1 + gap;
            bounds[2] = width + 3;
            bounds[3] = 1;
        } else {
            // Otherwise the next item follows on the same row, 3 px to the right.
            bounds[0] += this.width + 3;
            bounds[2] -= this.width + 3;
            bounds[3] = this.height + 1;
        }
    }
}
