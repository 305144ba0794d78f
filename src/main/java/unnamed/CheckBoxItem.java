/*
 * Draws a check box or radio mark next to a one-line label and, while focused, scrolls a label too
 * wide for its row back and forth. layoutIn sets the row size and computes maxScroll and
 * needsScroll. Each scrollStep call moves the label one pixel once isScrolling allows it, and
 * paint draws it shifted by scrollOffset inside a clip. setFocused(false) puts the label back at
 * its start, and fireCommand passes the item's command to its RadioGroup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem
	extends Control
{
	public boolean checked;
	public String label;
	public boolean radio;
	public RadioGroup group;
	private boolean needsScroll;
	private int scrollOffset;
	private int maxScroll;
	private boolean scrollRight;
	private int pauseTicks;

	public CheckBoxItem()
	{
		this.checked = false;
		this.label = "";
		this.radio = false;
		this.needsScroll = false;
		this.scrollOffset = 0;
		this.maxScroll = 0;
		this.scrollRight = true;
		this.pauseTicks = 0;
	}

	public CheckBoxItem(String labelText,
			boolean initialChecked)
	{
		this.checked = false;
		this.label = "";
		this.radio = false;
		this.needsScroll = false;
		this.scrollOffset = 0;
		this.maxScroll = 0;
		this.scrollRight = true;
		this.pauseTicks = 0;
		this.label = labelText;
		this.checked = 
			initialChecked;
	}

	public final void paint(
			Graphics graphics,
			int clipX, int clipY)
	{
		int absoluteX = this.absX - 
				clipX;
		int absoluteY = this.absY - 
				clipY;
		// The mark is placed at half the line height minus 5 below the row top, so it sits level
		// with the text.
		Theme.drawCheckBox(graphics,
			absoluteX, absoluteY
				+ (TextRenderer
					.getLineHeight() / 2 - 5),
			this.radio,
			this.checked);
		absoluteX += 14;
		// The label is clipped to a box starting 14 pixels right of the item and 18 pixels
		// narrower than it, so a scrolled label stays inside the row.
		graphics
			.setClip(absoluteX,
				absoluteY,
				this.width - 18,
				this.height);
		TextRenderer
			.setFont(getFont());
		if (this.focused)
		{
			graphics
				.setColor(Theme.gradientStart);
			// The highlight covers the label's full width, not just the visible part.
			graphics.fillRect(
				absoluteX,
				absoluteY,
				TextRenderer
					.getStringWidth(this.label),
				this.height);
			TextRenderer
				.setAllColors(Theme.lightColor);
			TextRenderer.drawString(
				graphics,
				this.label,
				absoluteX
					- this.scrollOffset,
				absoluteY);
		} else
		{
			TextRenderer
				.setAllColors(Theme.borderColor);
			TextRenderer.drawString(
				graphics,
				this.label,
				absoluteX
					- this.scrollOffset,
				absoluteY);
		}
		clipToScreen(graphics);
	}

	public final void setFocused(
			boolean selected)
	{
		super.setFocused(selected);
		if (!selected)
		{
			// Without this reset a label would be drawn still shifted the next time the item gets
			// focus.
			this.scrollOffset = 0;
			this.scrollRight = true;
			this.pauseTicks = 0;
		}
	}

	public final boolean isScrolling()
	{
		// A call that does not scroll adds one to pauseTicks, so scrolling starts only after more
		// than ten such calls while the item is focused and the label overflows.
		if (this.focused
				&& this.needsScroll
				&& this.pauseTicks > 10)
		{
			return true;
		}
		this.pauseTicks++;
		return false;
	}

	public final boolean scrollStep()
	{
		// The offset runs up to maxScroll + 1 and back to 0. With maxScroll 2 it goes 1, 2, 3,
		// turns, then 2, 1, 0 and turns again.
		if (isScrolling())
		{
			// Scroll the label back and forth between 0 and maxScroll
			if (this.scrollRight)
			{
				this.scrollOffset++;
				if (this.scrollOffset > 
						this.maxScroll)
				{
					this.scrollRight = !this.scrollRight;
				}
			} else
			{
				this.scrollOffset--;
				if (this.scrollOffset == 0)
				{
					this.scrollRight = !this.scrollRight;
				}
			}
			return true;
		}
		return false;
	}

	public final void update() {}

	public final void layoutIn(
			int[] bounds,
			int maxWidth)
	{
		int lineHeight = TextRenderer
				.getLineHeight();
		// bounds holds x, y, width left and row height. An x other than 3 means the row already
		// has items, so the item starts a new row one pixel below it.
		if (bounds[0] != 3)
		{
			bounds[1] = bounds[1]
					+ bounds[3] + 1;
			bounds[0] = 3;
			bounds[3] = 1;
			bounds[2] = maxWidth;
		}
		setOffsetX(bounds[0]);
		setOffsetY(bounds[1]);
		this.width = maxWidth;
		this.height = lineHeight;
		// This is the overflow past the visible text width of maxWidth - 18. A 120-pixel label
		// with maxWidth 100 gives 38, so it scrolls. A 70-pixel label gives -12, so it does not.
		this.maxScroll = TextRenderer
				.getStringWidth(this.label)
				- maxWidth + 18;
		this.needsScroll = this.maxScroll > 0;
		// The item takes the whole row, so the bounds left for the next item point to a fresh row
		// with a height of 1.
		bounds[0] = 3;
		bounds[1] = this.offsetY
				+ this.height + 1;
		bounds[2] = maxWidth;
		bounds[3] = 1;
	}

	/**
	 * Requires group to have been assigned; it is never set in this class.
	 */
	public final boolean fireCommand()
	{
		// The group receives the item's command before onSelect runs, so onSelect can read it, and
		// the group's result is passed on.
		this.group.currentCommand = this.command;
		return this.group.onSelect();
	}
}
