/*
 * Lays out child rows in a full-width panel capped at maxHeight and paints only the rows inside
 * the visible window. layout first lays children out at screen width and stops as soon as content
 * overflows. If it overflows, layout lays every child out again at a narrower width and sizes the
 * scrollbar. paintContent relies on the row positions that layout assigned, and minSize acts as a
 * floor on the panel's height in both branches.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Full-width panel with a maximum visible height; scrolls when its content is taller.
 */
public class BaseScreen extends Panel {
	// maximum visible height; taller content gets a scrollbar
	public int maxHeight = 100;
	public int minSize = 0;

	/**
	 * Reports minSize, the height floor used by layout, in place of Component's own padding.
	 */
	public final int getPadding() {
		return this.minSize;
	}

	public BaseScreen() {
		fullWidth = true;
	}

	public BaseScreen(Panel parent) {
		super(parent);
		fullWidth = true;
	}

	public void paintContent(Graphics graphics, int viewportOffsetX, int viewportOffsetY) {

		graphics.setClip(absX, absY, display.getScreenWidth(), height);
		graphics.setColor(this.color);
		// Clamps the fill to the screen: with absY 50, offset 80 and height 100, fillY becomes 0
		// and fillHeight is 150 - 0 - 80 = 70.
		int fillY = absY - viewportOffsetY;
		fillY = fillY < 0 ? 0 : fillY;
		int fillHeight = absY + height - fillY - viewportOffsetY;
		fillHeight = fillHeight > display.getScreenHeight() ? display.getScreenHeight() : fillHeight;

		graphics.fillRect((absX - viewportOffsetX), fillY, width, fillHeight);

		if (scrollable) {
			paintScrollbar(graphics, viewportOffsetX);
		}

		Form2 row;
		for (int i = 0; i < this.children.size(); i++) {
			row = (Form2) this.children.elementAt(i);
			// layout stacks rows in rising absY, so rows ending above the window are skipped and
			// the first row starting below it ends the loop; every child must be a Form2 for the
			// cast above.
			if (row.absY + row.height >= absY + viewportOffsetY) {
				if (row.absY > (absY + viewportHeight + viewportOffsetY)) {
					break;
				}
				row.cachedColor = new Integer(color);
				row.paint(graphics, viewportOffsetX, viewportOffsetY);
			}
		}
		paintChrome(graphics);
		clipToScreen(graphics);

	}

	public synchronized void layout() {
		Component child;
		int screenWidth = display.getScreenWidth();
		this.viewportHeight = this.maxHeight;
		this.scrollable = false;
		this.contentHeight = getTitleHeight();
		this.scrollOffset = 0;

		int y = absY + getTitleHeight();

		for (int i = 0; i < this.children.size(); i++) {
			child = (Component) this.children.elementAt(i);
			child.absY = y;
			child.width = screenWidth;
			child.layout();
			this.contentHeight += child.height;
			y += child.height;
			// Stops at the first overflow; the remaining children are laid out only in the
			// scrolling branch below.
			if (this.contentHeight > this.viewportHeight) {
				this.scrollable = true;
				break;
			}
		}
		this.contentHeight += getBottomBarHeight();
		if (this.contentHeight > this.viewportHeight) {
			scrollable = true;
		}
		// if no scrollbar, just do default
		if (!this.scrollable) {
			this.width = screenWidth;
			if (this.contentHeight < this.minSize) {
				this.contentHeight = this.minSize;
			}
			this.height = this.contentHeight;
			rebuildHotspots();

		} else {
			// if we need a scrollbar, resize stuff to fit
			this.scrollable = true;
			this.contentHeight = getTitleHeight();
			int contentWidth =screenWidth - KeyMapper.touchMargin;
			y = absY + getTitleHeight();

			for (int i = 0; i < this.children.size(); i++) {
				child = (Component) this.children.elementAt(i);
				child.absY = y;
				child.width = contentWidth;
				child.layout();
				this.contentHeight += child.height;
				y += child.height;
			}
			this.contentHeight += getBottomBarHeight();
			this.width = contentWidth;
			// Thumb height is proportional to the visible share: viewport 100 over content 400
			// gives 25, while content 1000 gives 10, which is raised to the 16 minimum.
			this.scrollbarHeight = this.viewportHeight * this.viewportHeight / this.contentHeight;
			this.scrollbarHeight = this.scrollbarHeight < 16 ? 16 : this.scrollbarHeight;

			if (this.viewportHeight < this.minSize) {
				this.viewportHeight = this.minSize;
			}
			this.height = this.viewportHeight;
			rebuildHotspots();
		}
	}
	public final void moveFocusTo(int index) {

		if (hotspots.size() < 1 || this.focusIndex == index || index < 0 || index > hotspots.size() - 1) {
			return;
		}
		// focus new index
		Component current = (Component) hotspots.elementAt(index);
		current.setFocused(true);
		// unfocus old index
		Component old = (Component) hotspots.elementAt(this.focusIndex);
		old.setFocused(false);

		this.focusIndex = index;
	}
}
