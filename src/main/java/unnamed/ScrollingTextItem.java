/*
 * Draws one line of text, with an optional 16-pixel icon, that slides back and forth while focused
 * and too wide to fit. layoutIn measures the overflow as scrollRange, scrollStep moves
 * scrollOffset one pixel per call after a pause, and paint shifts the text left by scrollOffset;
 * losing focus resets the scroll.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTextItem extends Control {
	public String text = "";
	public Image icon;
	public Object tag = null;
	
	private boolean scrollable = false;
	private int scrollOffset = 0;
	private int scrollRange = 0;
	
	private boolean scrollForward = true;
	private int pauseCounter = 0;

	public ScrollingTextItem(final String text) {
		this(text, null);
	}

	public ScrollingTextItem(final String text, final Image image) {
		this.text = text;
		icon = image;
		setCommand(new Command(text, Command.OK, 1));
	}
	
	public final void paint(final Graphics g, final int offx, final int offy) {
		int x = absX - offx;
		final int y = absY - offy, rowWidth = this.width;
		if (icon != null) {
			g.setClip(x, y, 16, 16);
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
			clipToScreen(g);
			x += 16;
		}
		// 18 pixels are kept for the icon column and gap whether or not an icon is set.
		final int x2 = x + 2, textWidth = rowWidth - 18;
		g.setClip(x2, y, textWidth, height);
		TextRenderer.setFont(getFont());
		if (focused) {
			Theme.fillGradientRect(g, x2, y, textWidth, height);
			TextRenderer.setAllColors(Theme.lightColor);
			TextRenderer.drawString(g, text, x2 - scrollOffset, y);
		} else {
			TextRenderer.setAllColors(Theme.borderColor);
			TextRenderer.drawString(g, text, x2 - scrollOffset, y);
		}
		clipToScreen(g);
	}
	

	public final void setFocused(final boolean focused) {
		super.setFocused(focused);
		if (!focused) {
			scrollOffset = 0;
			scrollForward = true;
			pauseCounter = 0;
		}
	}
	
	public final boolean isScrolling() {
		// Counts up on every call that does not scroll, even while unfocused; after a reset to 0,
		// the first 11 calls return false.
		if (focused && scrollable && pauseCounter > 10) {
			return true;
		}
		pauseCounter++;
		return false;
	}

	public final boolean scrollStep() {
		if (isScrolling()) {
			if (scrollForward) {
				scrollOffset++;
				// Forward goes one past scrollRange before turning, e.g. range 3: 1, 2, 3, 4, then
				// 3, 2, 1, 0.
				if (scrollOffset > scrollRange) scrollForward = !scrollForward;
			} else {
				scrollOffset--;
				if (scrollOffset == 0) scrollForward = !scrollForward;
			}
			return true;
		}
		return false;
	}
	
	public final void update(){
	}
	
	public final void layoutIn(final int[] bounds, final int maxWidth) {
		int iHeight = TextRenderer.getLineHeight();
		if (icon != null) {
			final int imageHeight = icon.getHeight();
			final int clipped = imageHeight > 16 ? 16 : imageHeight;
			iHeight = clipped > iHeight ? clipped : iHeight;
		}
		if (bounds[0] != 3) {
			bounds[1] = bounds[1] + bounds[3] + 1;
			bounds[0]  = 3;
			bounds[3]  = 1;
			bounds[2] = maxWidth;
		}
		setOffsetX(bounds[0]);
		setOffsetY(bounds[1]);
		width  = maxWidth;
		height = iHeight;

		// E.g. text 200 wide with maxWidth 150 gives 200 - 150 + 18 = 68 pixels of travel; 0 or
		// less disables scrolling.
		scrollRange = TextRenderer.getStringWidth(text) - maxWidth + 18;
		scrollable = scrollRange > 0;

		bounds[0] = 3;
		bounds[1] = offsetY + height + 1;
		bounds[2] = maxWidth;
		bounds[3] = 1;
	}
}
