/*
 * Groups Control children into a vertical block inside a panel. addItem makes the form each
 * child's parent, layout places the children and sets the form's height, and paint fills the
 * background and draws only the children that overlap the root's visible area. The form handles no
 * key or pointer events itself. The command, hotspot and scrolling queries are answered by walking
 * the children in order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Form2
    extends Component {
  /** The form's place in its panel. */
  public int index = -1;

  public Form2() {
    // The default width is the full screen width reported by MainCanvas.
    this(MainCanvas.getInstance().getScreenWidth());
  }

  public Form2(int width) {
    // The background colour is fixed at construction from Theme.backColor; paint only fills the
    // background while cachedColor is not null.
    this.cachedColor = new Integer(Theme.backColor);
    this.width = width;
  }

  public final void addItem(Control control) {
    control.parent = this;
    this.children.addElement(control);
  }

  public final boolean keyPressed(int keyCode) {
    return false;
  }

  public final boolean keyReleased(int keyCode) {
    return false;
  }

  public final boolean pointerPressed(int x, int y) {
    return false;
  }

  public void paint(Graphics graphics, int translateX, int translateY) {
    if (this.cachedColor != null) {
      graphics.setColor(this.cachedColor.intValue());
      graphics
          .fillRect(this.absX - translateX, this.absY - translateY, this.width,
                    this.height);
    }

    Component root = this.getRoot();

    // only children inside the root's visible area are painted
    for (int i = 0; i < this.children.size(); ++i) {
      Control control;
      // Children are kept in top-to-bottom order. Those ending above the visible top (root.absY +
      // translateY) are skipped, and the first one starting below the visible bottom ends the
      // loop.
      if ((control = (Control) this.children.elementAt(i)).absY + control.height < root.absY + translateY) {
        continue;
      }

      if (control.absY > root.absY + root.height + translateY) {
        break;
      }

      if (control.visible) {
        control.paint(graphics, translateX, translateY);
      }
    }

    if (this.fullWidth) {
      graphics.setColor(Theme.borderColor);
      graphics.setStrokeStyle(this.style);
      graphics
          .drawRect(this.offsetX - translateX, this.offsetY - translateY, this.width,
                    this.height);
    }
  }

  public void layout() {
    int innerWidth = this.width - 6;
    int top = this.absY;
    int[] bounds = new int[] {
        3, 0, this.width - 6, 1
    };

    int bottom = 0;
    Panel owner = this.getRoot();

    for (int i = 0; i < this.children.size(); ++i) {
      Control control;
      if ((control = (Control) this.children.elementAt(i)).title != null) {
        // A titled child is not laid out: its title is stored in the root panel with the current
        // y, making a named position that can be looked up later.
        owner.putProperty(control.title, top + bounds[1]);
      }
      else {
        // bounds holds x, y, width and height of the running position; after layoutIn, bounds[1] +
        // bounds[3] is read as that child's bottom.
        control.layoutIn(bounds, innerWidth);
        if (bottom < bounds[1] + bounds[3]) {
          bottom = bounds[1] + bounds[3];
        }

        bounds[0] += 3;
        bounds[2] -= 3;
      }
    }

    // The height is the lowest child bottom, but never less than the padding; an empty form gets
    // exactly getPadding().
    this.height = bottom < this.getPadding() ? this.getPadding() : bottom;
    if ((this.itemHeight & 4) == 4 && (this.itemHeight & 16) == 16) {
      return;
    }
  }

  public final boolean hasAnyCommand() {
    for (int i = 0; i < this.children.size(); ++i) {
      Control control;
      if ((control = (Control) this.children.elementAt(i)).hasAnyCommand()) {
        return true;
      }
    }

    return false;
  }

  public final void collectHotspots(Vector hotspots) {
    for (int i = 0; i < this.children.size(); ++i) {
      Control control;
      if ((control = (Control) this.children.elementAt(i)).hasAnyCommand()) {
        // Each child that has a command is unfocused before it is added, so the caller starts from
        // no focused hotspot.
        control.setFocused(false);
        hotspots.addElement(control);
      }
    }
  }

  public final boolean isScrollingAt(int absY, int height) {
    for (int i = 0; i < this.children.size(); ++i) {
      Control control;
      if ((control = (Control) this.children.elementAt(i)).absY + control.height < absY) {
        continue;
      }

      // Returns false at the first child that starts below the window, because no later child can
      // be inside it; only a visible child reporting isScrolling returns true.
      if (control.absY > absY + height) {
        return false;
      }

      if (control.isScrolling()) {
        return true;
      }
    }

    return false;
  }

  public final boolean scrollStepAt(int absY, int height) {
    boolean dirty = false;

    for (int i = 0; i < this.children.size(); ++i) {
      Control control;
      if ((control = (Control) this.children.elementAt(i)).absY + control.height < absY) {
        continue;
      }

      if (control.absY > absY + height) {
        break;
      }

      // Every child inside the window gets a scroll step; the |= keeps the loop running after the
      // first change, so no child is skipped.
      dirty |= control.scrollStep();
    }

    return dirty;
  }

  public final void clear() {
    // Locked on the children vector, so the clear does not interleave with other code that locks
    // the same vector.
    synchronized (this.children) {
      this.children.removeAllElements();
    }
  }
}
