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

    public final void paint(Graphics g, int xCord, int yCord) {
        // Convert from content coordinates to screen coordinates by subtracting the scroll offset.
        int xref = this.absX - xCord;
        int yref = this.absY - yCord;
        // Skipped only when entirely above the viewport; items below are still drawn.
        if ((yref + this.height) < 0) {
            // outside of view port;
            return ;
        }
        Theme.drawSlider(g, xref, yref, this.width);
        xref += 1;
        yref += 1;
        // Leaves room on the right for the drop button icon.
        int xpXtra = this.width - 20;
        g.setClip(xref, yref, xpXtra, 18);
        if (this.focused) {
            Theme.fillGradientRect(g, xref, yref, xpXtra, 19);
        } else {
            // fill full canvas
            g.setColor(Theme.backColor);
            g.fillRect(xref, yref, xpXtra, 19);
        }
        // Vertically centres one text line in the 20-pixel row.
        yref = this.absY + ((20 - TextRenderer.getLineHeight()) / 2);
        yref -= yCord;
        if (this.focused) {
            TextRenderer.setAllColors(Theme.lightColor);
        } else {
            TextRenderer.setAllColors(Theme.borderColor);
        }
        TextRenderer.drawString(g, selectedText, xref + 2, yref);
        
        clipToScreen(g);
        Theme.drawSpriteTinted(g, this.absX + this.width  - 9 - xCord, this.absY - yCord + 8, 2, Theme.borderColor);
        
    }


    /**
     * r is a layout cursor {x, y, free width, line height}, updated so the next control can be
     * placed after this one.
     */
    public final void layoutIn(int[] r, int vwidth) {
        setOffsetX(r[0]);
        if (r[3] > 22) {
            setOffsetY(r[1] + r[3] - TextRenderer.getLineHeight() - 1);
        } else {
            setOffsetY(r[1]);
        }
        
        // calculate item width for txt
        int wd = 20;
        // Width is five times itemWidth, at least 20 and at most vwidth; with the default 60 that
        // is 300, clipped to vwidth.
        int iwd = (this.itemWidth * 5);
        if (wd < iwd) wd = iwd;
        
        if (wd > vwidth) {
            wd = vwidth;
        }
       
        this.width = wd;
        
        this.height = 22;
        int ascanvas = r[0], aspscnvas = r[1], altscnvas = r[3];
        // not enough room left on this line, move to the next one
        if (r[2] < wd) {
            setOffsetY(r[1] + r[3] + 1);
            setOffsetX(3);
            r[0] = 3 + wd;
            r[1] = aspscnvas + altscnvas;
            r[2] = vwidth - wd;
            
            r[3] = 22;
        } else {
            r[0] = ascanvas + wd + 3 ;
            r[1] = aspscnvas;
            r[2] = vwidth - wd - ascanvas;
            
            r[3] = 22;
        }
        
        // separator line below the item
        if (gap > -1) {
            // With a separator, the cursor moves to a full-width 1-pixel row below the item.
            r[0] = 0;
            r[1] = r[1] + r[3] + 1 + gap;
            r[2] = vwidth + 3;
            r[3] = 1;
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
