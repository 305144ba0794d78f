package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListItem extends Control {

    public Vector items = new Vector(16);
    public int itemWidth = 60;
    public int selectedIndex = -1;
    private String selectedText = "";
    private ItemListener listener = null;

    /**
     * Creates a new instance of ListItem
     */
    public ListItem() {
        setCommand(emptyCommand);
    }

    public ListItem(String[] buttonCaption) {
        this();
        for (int i = 0; buttonCaption != null && i < buttonCaption.length; i++) {
            this.items.addElement(buttonCaption[i]);
        }
    }

    public final void addItem(String label) {
          this.items.addElement(label);
    }

    public final void paint(Graphics g, int offx, int offy) {
        // Convert from content coordinates to screen coordinates by subtracting the scroll offset.
        int x = this.absX - offx;
        int y = this.absY - offy;
        // Skipped only when entirely above the viewport; items below are still drawn.
        if ((y + this.height) < 0) {
            // outside of view port;
            return ;
        }
        Theme.drawSlider(g, x, y, this.width);
        x += 1;
        y += 1;
        // Leaves room on the right for the drop button icon.
        int textWidth = this.width - 20;
        g.setClip(x, y, textWidth, 18);
        if (this.focused) {
            Theme.fillGradientRect(g, x, y, textWidth, 19);
        } else {
            // fill full canvas
            g.setColor(Theme.backColor);
            g.fillRect(x, y, textWidth, 19);
        }
        // Vertically centres one text line in the 20-pixel row.
        y = this.absY + ((20 - TextRenderer.getLineHeight()) / 2);
        y -= offy;
        if (this.focused) {
            TextRenderer.setAllColors(Theme.lightColor);
        } else {
            TextRenderer.setAllColors(Theme.borderColor);
        }
        TextRenderer.drawString(g, selectedText, x + 2, y);
        
        clipToScreen(g);
        Theme.drawSpriteTinted(g, this.absX + this.width  - 9 - offx, this.absY - offy + 8, 2, Theme.borderColor);
        
    }


    /**
     * bounds is a layout cursor {x, y, free width, line height}, updated so the next control can be
     * placed after this one.
     */
    public final void layoutIn(int[] bounds, int maxWidth) {
        setOffsetX(bounds[0]);
        if (bounds[3] > 22) {
            setOffsetY(bounds[1] + bounds[3] - TextRenderer.getLineHeight() - 1);
        } else {
            setOffsetY(bounds[1]);
        }
        
        // calculate item width for txt
        int boxWidth = 20;
        // Width is five times itemWidth, at least 20 and at most maxWidth; with the default 60 that
        // is 300, clipped to maxWidth.
        int preferredWidth = (this.itemWidth * 5);
        if (boxWidth < preferredWidth) boxWidth = preferredWidth;
        
        if (boxWidth > maxWidth) {
            boxWidth = maxWidth;
        }
       
        this.width = boxWidth;
        
        this.height = 22;
        int oldX = bounds[0], oldY = bounds[1], oldHeight = bounds[3];
        // not enough room left on this line, move to the next one
        if (bounds[2] < boxWidth) {
            setOffsetY(bounds[1] + bounds[3] + 1);
            setOffsetX(3);
            bounds[0] = 3 + boxWidth;
            bounds[1] = oldY + oldHeight;
            bounds[2] = maxWidth - boxWidth;
            
            bounds[3] = 22;
        } else {
            bounds[0] = oldX + boxWidth + 3 ;
            bounds[1] = oldY;
            bounds[2] = maxWidth - boxWidth - oldX;
            
            bounds[3] = 22;
        }
        
        // separator line below the item
        if (gap > -1) {
            // With a separator, the cursor moves to a full-width 1-pixel row below the item.
            bounds[0] = 0;
            bounds[1] = bounds[1] + bounds[3] + 1 + gap;
            bounds[2] = maxWidth + 3;
            bounds[3] = 1;
        }
    }

    public final void select(int pos) {
          this.selectedIndex = pos;
          // pos must be a valid index, or elementAt throws.
          this.selectedText = (String) this.items.elementAt(pos);
    }
    
    public final void fireAction() {
       if (this.listener != null) {
           // listener is never assigned here, so no action fires unless it is set elsewhere.
           listener.accept(this);
       }
    }

}
