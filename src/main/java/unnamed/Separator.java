/*
 * Horizontal rule control: layoutIn sizes it from the region width and places it below the
 * previous bounds, then paint draws it; before layoutIn, or with a null color, nothing is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Separator extends Control {

	public int length;

	public Integer color = null;

	public int strokeStyle = Graphics.SOLID;

	private int lineWidth;
	private int thickness;

	public Separator() {
		this(1);
	}

	public Separator(int length) {
		this.length = length;
	}

	public Separator(int length, Integer color, int strokeStyle) {
		this.length = length;
		this.color = color;
		this.strokeStyle = strokeStyle;
	}

	public final void paint(Graphics g, int currentX, int currentY) {
		if (color != null) {
			int oldStyle = g.getStrokeStyle();
			g.setStrokeStyle(strokeStyle);
			g.setColor(color.intValue());
			for (int i = 0; i < thickness; i++) {
				// One line per pixel of thickness, shifted up by the scroll offset currentY.
				g.drawLine(absX, absY - currentY + i, absX + lineWidth,
						absY - currentY + i);
			}
			g.setStrokeStyle(oldStyle);
		}
	}

	/**
	 * Example: previous y 10, height 20, length 2 gives offsetY 32 and next bounds y 36, height 1.
	 */
	public final void layoutIn(int[] pageBounds, int regionWidth) {
		int previousY = pageBounds[1];
		int previousHeight = pageBounds[3];
		lineWidth = regionWidth;
		thickness = length;
		setOffsetX(3);
		setOffsetY(previousY + previousHeight + 1 + 1);
		pageBounds[0] = 0;
		pageBounds[1] = previousY + previousHeight + 4 + length;
		pageBounds[2] = regionWidth + 3;
		pageBounds[3] = 1;
	}

}
