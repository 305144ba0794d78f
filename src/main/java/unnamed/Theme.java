/*
 * Loads a theme sprite sheet, slices it into the shared static images used for sliders, tabs,
 * scroll bars, panel bars and corners, and samples its palette into static colour fields. The draw
 * methods read those statics, so image-based drawing needs loadTheme or pickRandomTheme to have
 * run first. imageMode chooses between tiling the sliced images and plain rectangles in the
 * palette colours. Most tiling methods shift or clip their last tile so it ends at the requested
 * edge instead of overshooting. Gradients are built as a one-row interpolated strip drawn once per
 * row.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Theme {
	
	/**
	 * When false, the draw methods that check it use flat palette fills and loadTheme replaces the
	 * corner images with generated glyphs; when true, the sheet slices are tiled.
	 */
	public static boolean imageMode=false;

	/**
	 * 7x4 mask (28 entries) shared and recoloured in place by loadTheme and drawSpriteTinted:
	 * nonzero entries are overwritten with a colour, while zero entries stay transparent because
	 * their alpha is 0.
	 */
	public static final int[] spriteMask = new int[] { 0, 0, 0, 1, 0, 0, 0, 0,
			0, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Passed to createRGBImage and shadeImage so the alpha byte of each pixel is honoured.
	 */
	public static final boolean processAlpha=true;

	/**
	 * Whole theme image; every slice below is cut from it at fixed pixel coordinates.
	 */
	public static Image themeSheet = null;

	public static Image sliderLeft = null;

	public static Image sliderMid = null;

	public static Image sliderLeftDim = null;

	public static Image sliderMidDim = null;

	public static Image barMid = null;

	public static Image tabLeft = null;

	public static Image tabMid = null;

	public static Image tabRight = null;

	public static Image tabEdge = null;

	public static Image scrollTop = null;

	public static Image scrollMid = null;

	public static Image scrollTopCap = null;

	public static Image scrollBottom = null;

	public static Image spriteBorder = null;

	public static Image spriteFill = null;

	/**
	 * Four 10x10 corner images, first sliced from the sheet at x 60 and 70, then possibly replaced
	 * by generated glyphs.
	 */
	public static Image[] cornerImages = new Image[4];

	/**
	 * Palette defaults that stay in effect until loadTheme overwrites them with pixels sampled
	 * from the sheet.
	 */
	public static int borderColor = 0;

	public static int gradientStart = 0x666666;

	public static int gradientEnd = 0x666666;

	public static int backColor = 0xFFFFFF;

	public static int alertColor = 0xFF0000;

	public static int alertShadowColor = 0xFF0000;

	public static int lightColor = 0xFFFFFF;

	public static int panelColor = 0xDDDDDD;

	public static int trackColor = 0xD4D0C8;

	public static int shadowColor = 0x808080;

	public static int midColor = 0x808080;

	public static int selectColor = 0xF8FCF8;

	public static final String[] themeNames = { "jar://DeepRed.png",
			"jar://DeepGreen.png", "jar://Cyan.png", "jar://LightBlue.png",
			"jar://Purple.png", "jar://DarkGray.png", "jar://LightGray.png",
			"jar://LightGreen.png", "jar://LightYellow.png",
			"jar://DarkRed.png", "jar://BlackOrange.png" };

	public static String pickRandomTheme() {
		// The time modulo the 11 names picks the index; the mask with 0xff leaves any index from 0
		// to 10 unchanged.
		int i=(int) (System.currentTimeMillis() % themeNames.length);
		i&=0xff;
		loadTheme(themeNames[i]);
		
		return themeNames[i];
	}

	public static void loadTheme(String path) {
		try {
			if (path.startsWith("jar://")) {
				path = path.substring(6);
				themeSheet = Image.createImage("/theme/" + path);
			} else {
				FileFacade file;
				boolean loadSuc=false;
				// The external path is rooted at SettingsStore.systemPath, and it is skipped when
				// that is null, empty or "/".
				if(SettingsStore.systemPath!=null&&!"".equals(SettingsStore.systemPath)&&!"/".equals(SettingsStore.systemPath)){
				file = new FileFacade(SettingsStore.systemPath+"theme/"+path);
				if (file.exists()) {
					byte[] buffer;

					try {
						buffer = file.readBytes((int) file.getSize());
						themeSheet = Image.createImage(buffer, 0, buffer.length);
						loadSuc=true;
					} catch (Throwable e) {
						
					}

				}
				file.close();
				}
				// Fall back to the first built-in theme when the external one cannot be loaded
				if(!loadSuc){
					SettingsStore.backgroundPath=themeNames[0];
					loadTheme(SettingsStore.backgroundPath);
					return;
				}
			}

			// Slices are x, y, width, height in sheet pixels; the slider cap and middle are 10x21
			// each at the top left.
			sliderLeft = Image.createImage(themeSheet, 0, 0, 10, 21,
					Sprite.TRANS_NONE);
			sliderMid = Image.createImage(themeSheet, 10, 0, 10, 21,
					Sprite.TRANS_NONE);

			// Dim variants are derived from the normal slider slices through ColorUtil.shadeImage,
			// with 0x20 per channel.
			sliderLeftDim = ColorUtil.shadeImage(
					sliderLeft, 0x20, 0x20, 0x20, processAlpha);
			sliderMidDim = ColorUtil.shadeImage(
					sliderMid, 0x20, 0x20, 0x20, processAlpha);

			// Same region as sliderMid but one pixel shorter, for the 20-pixel panel bar.
			barMid = Image.createImage(themeSheet, 10, 0, 10, 20,
					Sprite.TRANS_NONE);

			// Tab pieces sit side by side from x 20: a 2-pixel left edge, a 10-pixel middle, a
			// 16-pixel right end and a 2-pixel edge.
			tabLeft = Image.createImage(themeSheet, 20, 0, 2, 21,
					Sprite.TRANS_NONE);
			tabMid = Image.createImage(themeSheet, 22, 0, 10, 21,
					Sprite.TRANS_NONE);
			tabRight = Image.createImage(themeSheet, 32, 0, 16, 21,
					Sprite.TRANS_NONE);
			tabEdge = Image.createImage(themeSheet, 48, 0, 2, 21,
					Sprite.TRANS_NONE);
			// Anyview.started selects the 12-pixel-wide scroll pieces at x 80 instead of the
			// 8-pixel ones at x 50; drawScrollTrack and drawScrollBottom use the same switch for
			// their flat widths.
			if (Anyview.started) {
				scrollTop = Image.createImage(themeSheet, 80, 0, 12, 2,
						Sprite.TRANS_NONE);
				scrollMid = Image.createImage(themeSheet, 80, 2, 12, 8,
						Sprite.TRANS_NONE);
				scrollTopCap = Image.createImage(themeSheet, 80, 0, 12, 1,
						Sprite.TRANS_NONE);
				scrollBottom = Image.createImage(themeSheet, 80, 10, 12, 8,
						Sprite.TRANS_NONE);
			} else {
				scrollTop = Image.createImage(themeSheet, 50, 0, 8, 2,
						Sprite.TRANS_NONE);
				scrollMid = Image.createImage(themeSheet, 50, 2, 8, 8,
						Sprite.TRANS_NONE);
				scrollTopCap = Image.createImage(themeSheet, 50, 0, 8, 1,
						Sprite.TRANS_NONE);
				scrollBottom = Image.createImage(themeSheet, 50, 10, 8, 8,
						Sprite.TRANS_NONE);
			}

			Image.createImage(themeSheet, 58, 0, 2, 18, Sprite.TRANS_NONE);

			// Corner slices, replaced further down by generated glyphs unless imageMode is set.
			cornerImages[0] = Image.createImage(themeSheet, 60, 0, 10, 10,
					Sprite.TRANS_NONE);
			cornerImages[1] = Image.createImage(themeSheet, 60, 10, 10, 10,
					Sprite.TRANS_NONE);
			cornerImages[2] = Image.createImage(themeSheet, 70, 0, 10, 10,
					Sprite.TRANS_NONE);
			cornerImages[3] = Image.createImage(themeSheet, 70, 10, 10, 10,
					Sprite.TRANS_NONE);

			// The palette is sampled from a 10x2 pixel strip of the theme sheet
			Image sample = Image.createImage(themeSheet, 50, 18, 10, 2,
					Sprite.TRANS_NONE);
			int[] pixel = new int[20];

			// Scan length 10 lays out the top row as pixel[0..9] and the second row as
			// pixel[10..19].
			sample.getRGB(pixel, 0, 10, 0, 0, 10, 2);

			// Top-row columns 0, 1, 2, 4, 5, 6 and 8 hold the first colours; second-row columns 0
			// to 3 hold the rest.
			borderColor = pixel[0];
			gradientStart = pixel[1];
			gradientEnd = pixel[2];

			backColor = pixel[4];
			alertColor = pixel[5];
			alertShadowColor = pixel[6];

			lightColor = pixel[8];
			panelColor = pixel[10];
			trackColor = pixel[11];
			shadowColor = pixel[12];
			selectColor = pixel[13];

			// midColor is not sampled; it is computed from the track and shadow colours.
			midColor = ColorUtil.blendColors(
					trackColor, shadowColor);

			int[] maskCopy;

			// The assignment aliases spriteMask rather than copying it, so the recolouring below
			// changes the shared static array.
			maskCopy = spriteMask;

			for (int i = 0; i < maskCopy.length; i++) {
				if (maskCopy[i] != 0) {
					maskCopy[i] = borderColor;
				}
			}

			// Entries left at 0 have zero alpha and stay transparent because processAlpha is true.
			spriteBorder = Image.createRGBImage(maskCopy, 7, 4, processAlpha);

			// Second pass over the same array: entries set to a nonzero borderColor above are
			// found again and switched to gradientStart.
			for (int i = 0; i < maskCopy.length; i++) {
				if (maskCopy[i] != 0) {
					maskCopy[i] = gradientStart;
				}
			}

			spriteFill = Image.createRGBImage(maskCopy, 7, 4, processAlpha);

			int[][] maskSets;
			// In image mode the sheet's corner slices are kept and the method ends here.
			if (!imageMode) {

				// 10x10 corner glyphs, 1 marks a pixel in the border colour
				maskSets = new int[][] {
						new int[] { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0,
								0, 1, 1, 0, 0, 0, 0, 1, 1, 0,
								0, 1, 0, 0, 1, 1, 0, 0, 1, 0,
								1, 0, 0, 1, 1, 1, 1, 0, 0, 1,
								1, 0, 1, 1, 1, 1, 1, 1, 0, 1,
								1, 0, 1, 1, 1, 1, 1, 1, 0, 1,
								1, 0, 0, 1, 1, 1, 1, 0, 0, 1,
								0, 1, 0, 0, 1, 1, 0, 0, 1, 0,
								0, 1, 1, 0, 0, 0, 0, 1, 1, 0,
								0, 0, 0, 1, 1, 1, 1, 0, 0, 0 },
						new int[] { 0, 0, 0, 1, 1, 1, 1, 0, 0, 0,
								0, 1, 1, 0, 0, 0, 0, 1, 1, 0,
								0, 1, 0, 0, 0, 0, 0, 0, 1, 0,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								0, 1, 0, 0, 0, 0, 0, 0, 1, 0,
								0, 1, 1, 0, 0, 0, 0, 1, 1, 0,
								0, 0, 0, 1, 1, 1, 1, 0, 0, 0 },
						new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 1, 1,
								1, 0, 0, 0, 0, 0, 0, 1, 1, 1,
								1, 0, 1, 0, 0, 0, 1, 1, 1, 1,
								1, 0, 1, 1, 0, 1, 1, 1, 0, 1,
								1, 0, 1, 1, 1, 1, 1, 0, 0, 1,
								1, 0, 0, 1, 1, 1, 0, 0, 0, 1,
								1, 0, 0, 0, 1, 0, 0, 0, 0, 1,
								1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
						new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
								1, 1, 1, 1, 1, 1, 1, 1, 1, 1 } };
			} else {
				return;
			}

			// Each 1 in a glyph becomes borderColor and each 0 becomes backColor, so unlike
			// spriteMask the glyph background is painted rather than left at 0.
			for (int i = 0; i < maskSets[0].length; i++) {
				if (maskSets[0][i] == 1) {
					maskSets[0][i] = borderColor;
				} else {
					maskSets[0][i] = backColor;
				}
				if (maskSets[1][i] == 1) {
					maskSets[1][i] = borderColor;
				} else {
					maskSets[1][i] = backColor;
				}
				if (maskSets[2][i] == 1) {
					maskSets[2][i] = borderColor;
				} else {
					maskSets[2][i] = backColor;
				}
				if (maskSets[3][i] == 1) {
					maskSets[3][i] = borderColor;
				} else {
					maskSets[3][i] = backColor;
				}
			}

			// These generated glyphs replace the sheet slices stored earlier.
			cornerImages[0] = Image.createRGBImage(maskSets[0], 10, 10, processAlpha);
			cornerImages[1] = Image.createRGBImage(maskSets[1], 10, 10, processAlpha);
			cornerImages[2] = Image.createRGBImage(maskSets[2], 10, 10, processAlpha);
			cornerImages[3] = Image.createRGBImage(maskSets[3], 10, 10, processAlpha);
		} catch (Exception e) {
			System.out.println("load theme error!"+path);
			e.printStackTrace();
		}
	}

	/**
	 * Widths below 20 are raised to 20, room for the two 10-pixel caps. In image mode the left cap
	 * is sliderLeft mirrored, middles tile every 10 pixels, and unmirrored sliderLeft forms the
	 * right cap.
	 */
	public static void drawSlider(Graphics g, int x, int y, int width) {
		if (width < 20) {
			width = 20;
		}

		if (!imageMode) {
			g.setColor(trackColor);
			g.fillRect(x, y, width, 21);
			g.setColor(borderColor);
			g.drawRect(x, y, width - 1, 20);
			return;
		}

		// Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every image draw in this class.
		g.drawRegion(sliderLeft, 0, 0, 10, 21, Sprite.TRANS_MIRROR, x,
				y, 20);
		// Middles are not clipped; the right cap is drawn last over any overshoot. Example: width
		// 35 draws middles at x+10 and x+20, the second reaching x+30, and the cap at x+25 covers
		// its last five pixels.
		int remaining = width - 20;
		int drawX = x + 10;
		while (remaining > 0) {
			g.drawImage(sliderMid, drawX, y, 20);
			remaining -= 10;
			drawX += 10;
		}
		g.drawImage(sliderLeft, x + width - 10, y, 20);
	}

	/**
	 * Like drawSlider but with the dimmed slices and shadowColor, except that the last middle tile
	 * is clipped.
	 */
	public static void drawDimmedSlider(Graphics g, int x, int y, int width) {
		if (width < 20) {
			width = 20;
		}

		if (!imageMode) {
			g.setColor(shadowColor);
			g.fillRect(x, y, width, 21);
			g.setColor(borderColor);
			g.drawRect(x, y, width - 1, 20);
			return;
		}

		g.drawRegion(sliderLeftDim, 0, 0, 10, 21, Sprite.TRANS_MIRROR,
				x, y, 20);
		int remaining = width - 20;
		int drawX = x + 10;
		while (remaining > 0) {
			// A short remainder draws only its first remaining columns; width 35 gives a full tile
			// at x+10 and a 5-pixel tile at x+20, which meets the cap at x+25.
			if (remaining < 10) {
				g.drawRegion(sliderMidDim, 0, 0, remaining, sliderMidDim
						.getHeight(), Sprite.TRANS_NONE, drawX, y, 20);
			} else {
				g.drawImage(sliderMidDim, drawX, y, 20);
			}
			remaining -= 10;
			drawX += 10;
		}
		g.drawImage(sliderLeftDim, x + width - 10, y, 20);
	}

	/**
	 * Lays out a 2-pixel left piece, middles over width minus 4, then the 2-pixel tabEdge.
	 */
	public static void drawTab(Graphics g, int x, int y, int width) {
		if (width < 20) {
			width = 20;
		}

		if (!imageMode) {
			g.setColor(backColor);
			g.fillRect(x, y, width, 20);
			g.setColor(borderColor);
			g.drawRect(x, y, width - 1, 19);
			return;
		}

		g.drawImage(tabLeft, x, y, 20);
		int remaining = width - 4;
		int drawX = x + 2;
		while (remaining > 0) {
			// A partial tile is shifted left so it ends exactly at drawX + remaining. Example:
			// width 25 gives remaining 21 and tiles at x+2 and x+12; then remaining 1 draws at
			// x+13, ending at x+23 where tabEdge begins.
			if (remaining < 10) {
				g.drawImage(tabMid, drawX + remaining - 10, y, 20);
			} else {
				g.drawImage(tabMid, drawX, y, 20);
			}
			remaining -= 10;
			drawX += 10;
		}
		g.drawImage(tabEdge, x + width - 2, y, 20);
	}

	/**
	 * Adds the 16-pixel tabRight before the edge, so the middles cover width minus 20 (2 + middles
	 * + 16 + 2).
	 */
	public static void drawWideTab(Graphics g, int x, int y, int width) {
		if (width < 20) {
			width = 20;
		}

		if (!imageMode) {
			g.setColor(backColor);
			g.fillRect(x, y, width, 20);
			g.setColor(borderColor);
			g.drawRect(x, y, width - 1, 19);
			return;
		}

		g.drawImage(tabLeft, x, y, 20);
		int remaining = width - 20;
		int drawX = x + 2;
		while (remaining > 0) {
			if (remaining < 10) {
				g.drawImage(tabMid, drawX + remaining - 10, y, 20);
			} else {
				g.drawImage(tabMid, drawX, y, 20);
			}
			remaining -= 10;
			drawX += 10;
		}
		// For width 40 the middles end at x+22, tabRight spans x+22 to x+38 and tabEdge x+38 to
		// x+40.
		g.drawImage(tabRight, x + width - 18, y, 20);
		g.drawImage(tabEdge, x + width - 2, y, 20);
	}

	/**
	 * Heights below 16 are raised to 16.
	 */
	public static void drawScrollTrack(Graphics g, int x, int y, int height) {
		if (height < 16) {
			height = 16;
		}

		if (!imageMode) {
			// The flat width follows the same Anyview.started switch as the scroll slices.
			if (Anyview.started) {
				g.setColor(trackColor);
				g.fillRect(x, y, 12, height - 1);
				g.setColor(shadowColor);
				g.drawRect(x, y, 12, height - 1);
				return;
			}

			g.setColor(trackColor);
			g.fillRect(x, y, 8, height - 1);
			g.setColor(shadowColor);
			g.drawRect(x, y, 8, height - 1);
			return;
		}

		// Image mode stacks a 2-pixel top, middles over height minus 3, and a 1-pixel cap on the
		// bottom row.
		g.drawImage(scrollTop, x, y, 20);
		int drawY = y + 2;
		int remaining = height - 3;
		while (remaining > 0) {
			if (remaining < 8) {
				// Example: height 20 gives middles at y+2 and y+10; then the remaining 1 pixel
				// draws a tile at y+11 ending at y+19, where the cap goes.
				g.drawImage(scrollMid, x, drawY + remaining - 8, 20);
			} else {
				g.drawImage(scrollMid, x, drawY, 20);
			}
			remaining -= 8;
			drawY += 8;
		}
		g.drawImage(scrollTopCap, x, y + height - 1, 20);
	}

	/**
	 * Fills the given height with 8-pixel scrollBottom tiles, the last shifted up to end at the
	 * bottom; heights below 16 are raised to 16, and the flat width follows the same switch as
	 * drawScrollTrack.
	 */
	public static void drawScrollBottom(Graphics g, int x, int y, int height) {
		if (height < 16) {
			height = 16;
		}

		if (!imageMode) {
			if (Anyview.started) {
				g.setColor(backColor);
				g.fillRect(x, y, 12, height);
				g.setColor(shadowColor);
				g.drawRect(x, y, 12, height);
				return;
			}

			g.setColor(backColor);
			g.fillRect(x, y, 8, height);
			g.setColor(shadowColor);
			g.drawRect(x, y, 8, height);
			return;
		}

		while (height > 0) {
			if (height < 8) {
				g.drawImage(scrollBottom, x, y + height - 8, 20);
			} else {
				g.drawImage(scrollBottom, x, y, 20);
			}
			height -= 8;
			y += 8;
		}
	}

	/**
	 * Panel bar 20 pixels tall; image mode tiles barMid every 10 pixels, with the last tile
	 * shifted left to end at x + width.
	 */
	public static void drawPanelBar(Graphics g, int x, int y, int width) {
		if (width < 20) {
			width = 20;
		}
		if (!imageMode) {
			g.setColor(panelColor);
			g.fillRect(x, y, width, 20);
			g.setColor(borderColor);
			// The outline starts one pixel left of x and is width + 1 wide, so it reaches one
			// pixel past each side of the fill.
			g.drawRect(x - 1, y, width + 1, 19);
			return;
		}

		while (width > 0) {
			if (width < 10) {
				g.drawImage(barMid, x + width - 10, y, 20);
			} else {
				g.drawImage(barMid, x, y, 20);
			}
			width -= 10;
			x += 10;
		}
	}

	/**
	 * Mode 1 draws the image as is, 2 rotates it 180 degrees, 3 rotates it 270 and 4 rotates it
	 * 90; any other mode draws nothing.
	 */
	public static void drawImageMode(Graphics g, Image image, int x, int y,
			int mode) {
		switch (mode) {
		default:
			break;

		case 1:
			g.drawImage(image, x, y, 20);
			return;

		case 2:
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
					Sprite.TRANS_ROT180, x, y, 20);
			return;

		case 3:
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
					Sprite.TRANS_ROT270, x, y, 20);
			break;

		case 4:
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
					Sprite.TRANS_ROT90, x, y, 20);
			return;
		}
	}

	/**
	 * Same mode mapping as drawImageMode, applied to a 7x4 sprite built from spriteMask in
	 * maskColor.
	 */
	public static void drawSpriteTinted(Graphics g, int x, int y, int mode,
			int maskColor) {
		int[] maskCopy;
		Image tempImage;
		// Aliases the shared spriteMask, so its nonzero entries keep maskColor after this call,
		// and loadTheme later recolours the same array.
		maskCopy = spriteMask;

		for (int i = 0; i < maskCopy.length; i++) {
			if (maskCopy[i] != 0) {
				maskCopy[i] = maskColor;
			}
		}

		// A new image is created on every call.
		tempImage = Image.createRGBImage(maskCopy, 7, 4,
				processAlpha);

		switch (mode) {
		default:
			break;

		case 1:
			g.drawImage(tempImage, x, y, 20);
			return;

		case 2:
			g.drawRegion(tempImage, 0, 0, tempImage.getWidth(), tempImage
					.getHeight(), Sprite.TRANS_ROT180, x, y, 20);
			return;

		case 3:
			g.drawRegion(tempImage, 0, 0, tempImage.getWidth(), tempImage
					.getHeight(), Sprite.TRANS_ROT270, x, y, 20);
			break;

		case 4:
			g.drawRegion(tempImage, 0, 0, tempImage.getWidth(), tempImage
					.getHeight(), Sprite.TRANS_ROT90, x, y, 20);
			return;
		}
	}

	/**
	 * A 10 pixel check box: round for a single choice, square otherwise; filled inside when checked.
	 */
	public static void drawCheckBox(Graphics g, int x, int y, boolean radio, boolean checked) {
		// Clears the full 10x10 cell first; the 9x9 outline and the 4x4 mark at offset 3 are drawn
		// in borderColor.
		g.setColor(backColor);
		g.fillRect(x, y, 10, 10);
		g.setColor(borderColor);
		if (radio) {
			g.drawArc(x, y, 9, 9, 0, 360);
			if (checked) {
				g.fillArc(x + 3, y + 3, 4, 4, 0, 360);
			}
		} else {
			g.drawRect(x, y, 9, 9);
			if (checked) {
				g.fillRect(x + 3, y + 3, 4, 4);
			}
		}
	}

	/**
	 * Without image mode only gradientStart is used, as a flat fill.
	 */
	public static void fillGradientRect(Graphics g, int x, int y, int width,
			int height) {
		if (!imageMode) {
			g.setColor(gradientStart);
			g.fillRect(x, y, width, height);
			return;
		}

		drawGradient(g, x, y, width, height, gradientStart, gradientEnd);
	}

	/**
	 * Builds one row of width pixels interpolated from startColor to endColor and draws it once
	 * per row, moving y down. Width must be at least 3, because interpolateColors returns null
	 * below that.
	 */
	public static void drawGradient(Graphics g, int x, int y, int width,
			int height, int startColor, int endColor) {
		int[] stripColors = interpolateColors(startColor, endColor, width);
		// With processAlpha false the strip is opaque, so any alpha bits in the colours are
		// ignored.
		Image strip = Image.createRGBImage(stripColors, stripColors.length, 1,
				false);

		while (height-- > 0) {
			g.drawImage(strip, x, y++, 20);
		}
	}

	/**
	 * Picks cornerImages by position: top-left 0, bottom-left 1, top-right 2, bottom-right 3.
	 */
	public static void drawCorner(Graphics g, int x, int y, boolean left,
			boolean top) {
		if (top) {
			if (left) {
				g.drawImage(cornerImages[0], x, y, 20);
				return;
			}

			g.drawImage(cornerImages[2], x, y, 20);
			return;
		}

		if (left) {
			g.drawImage(cornerImages[1], x, y, 20);
			return;
		}

		g.drawImage(cornerImages[3], x, y, 20);
	}

	/**
	 * Draws a 2x2 grid of 9x9 outlined squares 12 pixels apart with cleared interiors, then fills
	 * one interior in shadowColor.
	 */
	public static void drawQuadSelector(Graphics g, int direction, int x, int y) {
		g.setColor(shadowColor);
		g.drawRect(x, y, 8, 8);
		g.drawRect(x + 12, y, 8, 8);
		g.drawRect(x, y + 12, 8, 8);
		g.drawRect(x + 12, y + 12, 8, 8);
		g.setColor(backColor);
		g.fillRect(x + 1, y + 1, 7, 7);
		g.fillRect(x + 13, y + 1, 7, 7);
		g.fillRect(x + 1, y + 13, 7, 7);
		g.fillRect(x + 13, y + 13, 7, 7);
		g.setColor(shadowColor);

		// Directions 0 to 3 go clockwise from top-left: top-left, top-right, bottom-right,
		// bottom-left; other values leave all four squares empty.
		switch (direction) {
		case 0:
			g.fillRect(x + 1, y + 1, 7, 7);
			break;

		case 1:
			g.fillRect(x + 13, y + 1, 7, 7);
			break;

		case 2:
			g.fillRect(x + 13, y + 13, 7, 7);
			break;

		case 3:
			g.fillRect(x + 1, y + 13, 7, 7);
			break;
		}
	}

	/**
	 * Returns steps colours with the exact endpoints at both ends; steps below 3 returns null.
	 */
	private static int[] interpolateColors(int start, int end, int steps) {
		int[] startRgb = splitRgb(start);
		int[] endRgb = splitRgb(end);

		if (steps < 3 || startRgb == null || endRgb == null) {
			return null;
		}

		int[] results = new int[steps];
		results[0] = start;
		results[results.length - 1] = end;
		// The divisor is steps minus 2, so interior index i gets start + delta*i/(steps-2).
		// Example: 0x000000 to 0x0000FF over 5 gives blue values 85 and 170, then 255 at index 3,
		// already equal to the end.
		steps -= 2;

		int deltaR = endRgb[0] - startRgb[0];
		int deltaG = endRgb[1] - startRgb[1];
		int deltaB = endRgb[2] - startRgb[2];

		// Integer division truncates toward zero, so negative deltas also keep each component
		// between the two endpoint components.
		for (int i = 1; i < results.length - 1; i++) {
			results[i] = packRgb(new int[] {
					startRgb[0] + (deltaR * i / steps),
					startRgb[1] + (deltaG * i / steps),
					startRgb[2] + (deltaB * i / steps) });
		}

		return results;
	}

	/**
	 * Extracts red, green and blue; the alpha byte is dropped.
	 */
	private static int[] splitRgb(int color) {
		return new int[] { (color & 0xFF0000) >> 16, (color & 0x00FF00) >> 8,
				(color & 0x0000FF) };
	}

	/**
	 * Packs three 0..255 components into 0xRRGGBB; a null array, a wrong length or an out-of-range
	 * component returns 0x0FFFFF.
	 */
	private static int packRgb(int[] components) {
		if (components == null
				|| components.length != 3
				|| (components[0] < 0x00)
				|| (components[0] > 0xFF)
				|| (components[1] < 0x00)
				|| (components[1] > 0xFF)
				|| (components[2] < 0x00)
				|| (components[2] > 0xFF)) {
			return 0x0FFFFF;
		}

		return (components[0] << 16) | (components[1] << 8) | components[2];
	}
}
