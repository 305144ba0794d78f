/*
 * Places an image from ImageCache in a flow layout, wrapping to a new row when the space left is
 * too narrow. It takes its size from the cache, caps its width at the available width and draws
 * nothing until the cache returns an image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Flow-layout item showing an image for a path, sized by the image cache.
 */
public final class ThumbnailItem
	extends Control
{
	private ImageCache imageCache;
	private String path;

	public ThumbnailItem(ImageCache imageCache,
			String filePath)
	{
		this.imageCache = null;
		this.path = null;
		this.imageCache = imageCache;
		this.path = filePath;
	}

	/**
	 * update runs on every call, and the item always reports itself enabled.
	 */
	public final boolean isEnabled(
			int parentWidth)
	{
		update();
		return true;
	}

	public final void paint(
			Graphics graphics,
			int clipX, int clipY)
	{
		// Nothing is painted until the image cache can supply an image.
		if (getImage() == null)
		{
			return;
		}
		int absoluteX = this.absX - 
				clipX;
		int absoluteY = this.absY - 
				clipY;
		graphics.setClip(absoluteX,
			absoluteY, this.width,
				this.height);
		if (this.focused)
		{
			graphics
				.setColor(Theme.gradientStart);
			// The focus colour fills the whole item behind the image and shows only where the
			// image does not cover it.
			graphics.fillRect(absoluteX,
				absoluteY, this.width,
					this.height);
		}
		graphics.drawImage(getImage(),
			absoluteX, absoluteY, Graphics.TOP | Graphics.LEFT);
		clipToScreen(graphics);
	}

	public final void layoutIn(
			int[] bounds,
			int maxWidth)
	{
		// Width is capped at maxWidth but height is not, so a tall image keeps its full height.
		int itemHeight = this.imageCache
				.getHeight(this.path);
		int itemWidth;
		if ((itemWidth = this.imageCache
						.getWidth(this.path)) > maxWidth)
		{
			itemWidth = maxWidth;
		}
		this.width = itemWidth;
		this.height = itemHeight;
		setOffsetX(bounds[0]);
		setOffsetY(bounds[1]);
		int originalX = bounds[0];
		int originalY = bounds[1];
		int originalHeight = bounds[3];
		// Wrap to the next line when the remaining width is too small
		if (bounds[2] < itemWidth)
		{
			setOffsetY(bounds[1]
					+ bounds[3] + 1);
			setOffsetX(3);
			bounds[0] = 3 + itemWidth;
			bounds[1] = originalY
					+ originalHeight;
			bounds[2] = maxWidth
					- itemWidth;
			bounds[3] = itemHeight;
		} else
		{
			bounds[0] = originalX
					+ itemWidth + 3;
			bounds[1] = originalY;
			bounds[2] = maxWidth
					- itemWidth
					- originalX;
			bounds[3] = itemHeight;
		}
		// A gap of 0 or more ends the row after this item and starts the next row lower by the row
		// height, one pixel and the gap.
		if (this.gap > -1)
		{
			bounds[0] = 0;
			bounds[1] = bounds[1]
					+ bounds[3] + 1
					+ this.gap;
			bounds[2] = maxWidth + 3;
			bounds[3] = 1;
		}
	}

	private Image getImage()
	{
		// The cache is asked each time rather than keeping the image, and paint calls this twice
		// per frame.
		return this.imageCache.getImage(
				this.path, true);
	}
}
