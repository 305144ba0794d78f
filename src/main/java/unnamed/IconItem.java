/*
 * Draws a focusable button-like control with centered text over a slider background and an
 * optional icon at its left; its command is labelled with the same text. layoutIn places it in a
 * flowing row described by an int[4] cursor (x, y, width left, row height), moving that cursor on
 * or starting a new row when the control doesn't fit.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends Control
{
    public String text = "";
    public Image icon;

    public IconItem(String text)
    {
        this.text = text;
        setCommand(new Command(text, Command.ITEM, 1));
    }

    public final boolean isEnabled(int index)
    {
        // Each query calls update and always reports the control as enabled.
        update();
        return true;
    }

    public final void paint(Graphics g, int offx, int offy)
    {
        int x = this.absX - offx;
        int y;
        // Painting stops when the whole control lies above the visible area.
        if ((y = this.absY - offy) + this.height < 0) return;

        if (!this.focused)
            Theme.drawSlider(g, x, y, this.width);
        else {
            Theme.drawDimmedSlider(g, x, y, this.width);
        }

        int left = this.absX + 3;
        int top = 0;

        int textWidth = this.width - 2;
        if (this.icon != null) {
            // Centers the icon vertically; subtraction binds tighter than the shift, so height 22
            // with a 16-pixel icon gives 3.
            top = this.height - this.icon.getHeight() >> 1;
            top += this.absY - offy;

            g.setClip(left, top, 16, 16);
            g.drawImage(this.icon, left, top, Graphics.TOP | Graphics.LEFT);
            textWidth -= this.icon.getWidth() + 2;
            clipToScreen(g);
        }
        // The text is centered across the whole width, not shifted by the icon, and its vertical
        // centering uses a fixed 20-pixel band rather than the height.
        left = this.absX + (this.width - TextRenderer.getStringWidth(this.text)) / 2 - offx;
        top = this.absY + (20 - TextRenderer.getLineHeight()) / 2 - offy;

        g.setClip(left, y, textWidth - 2, this.height - 4);
        TextRenderer.setFont(getFont());
        TextRenderer.setAllColors(Theme.borderColor);
        TextRenderer.drawString(g, this.text, left + 1, top + 1);
        clipToScreen(g);
    }

    public final void layoutIn(int[] paramArrayOfInt, int paramInt)
    {
        // Height is the larger of the line height and the icon height capped at 16, plus 6: a
        // 14-pixel line with a 24-pixel icon gives 22.
        int i = TextRenderer.getLineHeight();
        if (this.icon != null)
        {
            int j = this.icon.getHeight();
            int k = j > 16 ? 16 : j;
            i = k > i ? k : i;
        }
        i += 6;
        setOffsetX(paramArrayOfInt[0]);
        if (paramArrayOfInt[3] > i)
            setOffsetY(paramArrayOfInt[1] + paramArrayOfInt[3] - TextRenderer.getLineHeight() - 1);
        else {
            setOffsetY(paramArrayOfInt[1]);
        }

        // Width starts at 40, or 60 with an icon, grows to the text width + 10 and is capped at
        // paramInt; text 70 pixels wide gives 80.
        int j = 40;
        if (this.icon != null) j = 60;

        int k = TextRenderer.getStringWidth(this.text) + 10;

        j = j < k ? k : j;
        j = j > paramInt ? paramInt : j;
        k = paramArrayOfInt[1];
        int m = paramArrayOfInt[3];
        int n = paramArrayOfInt[0];
        this.width = j;
        this.height = i;
        // When the width left in the row is too small, the control wraps to x = 3 below the
        // current row.
        if (paramArrayOfInt[2] < j)
        {
            setOffsetY(paramArrayOfInt[1] + paramArrayOfInt[3] + 1);
            setOffsetX(3);
            paramArrayOfInt[0] = (3 + j);
            paramArrayOfInt[1] = (k + m);
            paramArrayOfInt[2] = (paramInt - j);
            paramArrayOfInt[3] = i;
        }
        else
        {
            paramArrayOfInt[0] = (n + j + 3);
            paramArrayOfInt[1] = k;
            paramArrayOfInt[2] = (paramInt - j - n);
            paramArrayOfInt[3] = i;
        }

        // A gap of 0 or more forces a line break after this control: x returns to 0 and y moves
        // past the row plus 1 plus the gap.
        if (this.gap > -1)
        {
            paramArrayOfInt[0] = 0;
            paramArrayOfInt[1] += paramArrayOfInt[3] + 1 + this.gap;
            paramArrayOfInt[2] = (paramInt + 3);
            paramArrayOfInt[3] = 1;
        }
    }
}
