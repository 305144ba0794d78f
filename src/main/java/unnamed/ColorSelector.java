/*
 * Shows a 216-colour palette as an 18-by-12 grid on a screen anchored to the bottom of the
 * display, and lets the user pick a colour with keys, the pointer or the OK command. The
 * constructor sizes the cells from the screen size and derives the grid origin. Key and pointer
 * handlers update selectedIndex and copy its colour into the static selectedColor; when
 * notifyOnSelect is set, they report to the parent through onItemCommandWithArgs with
 * colorCommand. Confirming pops the screen and reports to the parent. paintGrid draws the cells,
 * the grid lines, an enlarged selected cell and an optional RGB label.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ColorSelector extends BaseScreen
{
	/**
	 * 216 entries are read row by row into 18 columns and 12 rows, so each grid row spans three
	 * source lines of six; index = row*18 + col.
	 */
	private final int[] palette = new int[] { 0x000000, 0x003300, 0x006600, 0x009900, 0x00CC00, 0x00FF00,
											  0x330000, 0x333300, 0x336600, 0x339900, 0x33CC00, 0x33FF00,
											  0x660000, 0x663300, 0x666600, 0x669900, 0x66CC00, 0x66FF00,
											  0x000033, 0x003333, 0x006633, 0x009933, 0x00CC33, 0x00FF33,
											  0x330033, 0x333333, 0x336633, 0x339933, 0x33CC33, 0x33FF33,
											  0x660033, 0x663333, 0x666633, 0x669933, 0x66CC33, 0x66FF33,
											  0x000066, 0x003366, 0x006666, 0x009966, 0x00CC66, 0x00FF66,
											  0x330066, 0x333366, 0x336666, 0x339966, 0x33CC66, 0x33FF66,
											  0x660066, 0x663366, 0x666666, 0x669966, 0x66CC66, 0x66FF66,
											  0x000099, 0x003399, 0x006699, 0x009999, 0x00CC99, 0x00FF99,
											  0x330099, 0x333399, 0x336699, 0x339999, 0x33CC99, 0x33FF99,
											  0x660099, 0x663399, 0x666699, 0x669999, 0x66CC99, 0x66FF99,
											  0x0000CC, 0x0033CC, 0x0066CC, 0x0099CC, 0x00CCCC, 0x00FFCC,
											  0x3300CC, 0x3333CC, 0x3366CC, 0x3399CC, 0x33CCCC, 0x33FFCC,
											  0x6600CC, 0x6633CC, 0x6666CC, 0x6699CC, 0x66CCCC, 0x66FFCC,
											  0x0000FF, 0x0033FF, 0x0066FF, 0x0099FF, 0x00CCFF, 0x00FFFF,
											  0x3300FF, 0x3333FF, 0x3366FF, 0x3399FF, 0x33CCFF, 0x33FFFF,
											  0x6600FF, 0x6633FF, 0x6666FF, 0x6699FF, 0x66CCFF, 0x66FFFF,
											  0x990000, 0x993300, 0x996600, 0x999900, 0x99CC00, 0x99FF00,
											  0xCC0000, 0xCC3300, 0xCC6600, 0xCC9900, 0xCCCC00, 0xCCFF00,
											  0xFF0000, 0xFF3300, 0xFF6600, 0xFF9900, 0xFFCC00, 0xFFFF00,
											  0x990033, 0x993333, 0x996633, 0x999933, 0x99CC33, 0x99FF33,
											  0xCC0033, 0xCC3333, 0xCC6633, 0xCC9933, 0xCCCC33, 0xCCFF33,
											  0xFF0033, 0xFF3333, 0xFF6633, 0xFF9933, 0xFFCC33, 0xFFFF33,
											  0x990066, 0x993366, 0x996666, 0x999966, 0x99CC66, 0x99FF66,
											  0xCC0066, 0xCC3366, 0xCC6666, 0xCC9966, 0xCCCC66, 0xCCFF66,
											  0xFF0066, 0xFF3366, 0xFF6666, 0xFF9966, 0xFFCC66, 0xFFFF66,
											  0x990099, 0x993399, 0x996699, 0x999999, 0x99CC99, 0x99FF99,
											  0xCC0099, 0xCC3399, 0xCC6699, 0xCC9999, 0xCCCC99, 0xCCFF99,
											  0xFF0099, 0xFF3399, 0xFF6699, 0xFF9999, 0xFFCC99, 0xFFFF99,
											  0x9900CC, 0x9933CC, 0x9966CC, 0x9999CC, 0x99CCCC, 0x99FFCC,
											  0xCC00CC, 0xCC33CC, 0xCC66CC, 0xCC99CC, 0xCCCCCC, 0xCCFFCC,
											  0xFF00CC, 0xFF33CC, 0xFF66CC, 0xFF99CC, 0xFFCCCC, 0xFFFFCC,
											  0x9900FF, 0x9933FF, 0x9966FF, 0x9999FF, 0x99CCFF, 0x99FFFF,
											  0xCC00FF, 0xCC33FF, 0xCC66FF, 0xCC99FF, 0xCCCCFF, 0xCCFFFF,
											  0xFF00FF, 0xFF33FF, 0xFF66FF, 0xFF99FF, 0xFFCCFF, 0xFFFFFF };

	/**
	 * Command handed to the parent when a selection comes from keys or the pointer; handleCommand
	 * forwards the OK command itself instead.
	 */
	private final Command colorCommand = new Command("Color Selector 1.0", Command.OK, 1);
	
	/**
	 * When true, a label line is reserved and drawn below the grid.
	 */
	private boolean showRgb = true;
	/**
	 * When true, every move and tap is reported to the parent, not only confirmation.
	 */
	private boolean notifyOnSelect = false;
	
	private int originX;
	private int originY;
	/**
	 * The initial selection 0x63 = 99 is row 5, column 9.
	 */
	private int selectedIndex = 0x63;
	/**
	 * Default cell size; the constructor replaces both values from the screen size.
	 */
	private int cellWidth = 4;
	private int cellHeight = 4;

	/**
	 * Static, so the last picked colour is read through the class and stays set after the screen
	 * is popped.
	 */
	public static int selectedColor = 0;
	
	public ColorSelector(Panel parent, boolean showRgb, boolean notifyOnSelect)
	{
		super(parent);
		
		this.showRgb = showRgb;
		this.notifyOnSelect = notifyOnSelect;

		// register commands
		Command	okCommand = new Command(Localizer.translate("OK"), Command.OK, 1);
		Command	exitCommand = new Command(Localizer.translate("Exit"), Command.EXIT, 1);

		this.setCommand(okCommand);
		this.setCommand(exitCommand);

		// set screen title
		setTitle(Localizer.translate("Color Selector"));

		// the palette takes 12 rows in half of the screen height
		if (showRgb)
			cellHeight = (display.getScreenHeight()/2 - 40 - TextRenderer.getLineHeight() - 8) / 12;
		else
			cellHeight = (display.getScreenHeight()/2 - 40 - 8) / 12;

		// Example: screen height 320, line height 16 and showRgb give cellHeight (160-40-16-8)/12
		// = 8, and maxHeight 40 + 96 + 12 + 16 = 164.
		maxHeight = minSize = 40 + cellHeight * 12 + 12 + TextRenderer.getLineHeight();
		contentHeight = viewportHeight;

		// absY, cellWidth and originX below read height and width, so they are computed after
		// layout().
		layout();

		// Anchors the screen to the bottom edge: a screen height of 320 and a height of 164 give
		// absY 156.
		absY = display.getScreenHeight() - height;
			
		// Leaves at least 8 pixels of margin across 18 columns: width 240 gives 232/18 = 12, and
		// originX (240-216)>>1 = 12 centres the grid.
		cellWidth = (width - 8) / 18;

		originX = (width - (18 * cellWidth)) >> 1;

		// Centres the grid, plus the RGB line when shown, in the viewport, offset by absY; the 4
		// matches the gap paintGrid leaves above the label.
		if (showRgb)
			originY = absY + (viewportHeight - 12 * cellHeight - TextRenderer.getLineHeight() - 4) / 2; 
		else
			originY = absY + (viewportHeight - 12 * cellHeight - 4) / 2;
	}

	public final boolean keyPressed(int key) 
	{
		return handleKeyPress(key);
	}
	
	/**
	 * Splits selectedIndex into row and column, moves, and rebuilds it as row*18+col. Up and down
	 * move through a column and wrap into the neighbouring column, so up from index 0 lands on row
	 * 11, column 17, index 215. Left and right move along a row and wrap into the neighbouring
	 * row, so right from 215 returns to 0.
	 */
	public final boolean handleKeyPress(int k) 
	{
		int key = KeyMapper.translateKey(k, true);
		boolean handled = false;
		
		int row = selectedIndex / 18;
		int col = selectedIndex - (row * 18);
		
		if (key == SettingsStore.keyUp || key == SettingsStore.key2 || key == SettingsStore.keyCustomC) {
			row--;
			
			// wrap around
			if (row < 0) {
				row = 11;
				col--;				
				
				if (col < 0)
					col = 17;
			}
				
			selectedIndex = (row*18) + col;
			handled = true;
		} else if (key == SettingsStore.keyDown || key == SettingsStore.key8 || key == SettingsStore.keyCustomD) {
			row++;

			// wrap around
			if (row > 11) {
				row = 0;
				col++;				
				
				if (col >= 18)
					col = 0;
			}
				
			selectedIndex = (row*18) + col;
			handled = true;
		} else if (key == SettingsStore.keyFire || key == SettingsStore.key5 || key == SettingsStore.keyCustomE) {
			// Confirming stores the colour, pops the screen and reports colorCommand to the parent
			// whatever notifyOnSelect is.
			selectedColor = palette[selectedIndex];

			display.popScreen();

			if (parent != null) {
				parent.onItemCommandWithArgs(this, colorCommand, null);
			}
		} else if (key == SettingsStore.keyLeft || key == SettingsStore.key4 || key == SettingsStore.keyCustomA) {
			col--;
			
			// wrap around
			if (col < 0) {
				col = 17;
				row--;				
				
				if (row < 0)
					row = 11;
			}
				
			selectedIndex = (row*18) + col;
			handled = true;
		} else if (key == SettingsStore.keyRight || key == SettingsStore.key6 || key == SettingsStore.keyCustomB || key == SettingsStore.keyCustomF) {
			col++;
			
			// wrap around
			if (col > 17) {
				col = 0;
				row++;				
				
				if (row > 11)
					row = 0;
			}
				
			selectedIndex = (row*18) + col;
			handled = true;
		} else if (key != SettingsStore.keyRelease && key != SettingsStore.keyNone) {
			// the release and none keys only re-send the current selection
			return super.handleKeyPress(key);
		}

		// Every branch that does not delegate ends here, publishing the current colour and, with
		// notifyOnSelect, reporting it.
		selectedColor = palette[selectedIndex];

		if (notifyOnSelect && parent != null) {
			parent.onItemCommandWithArgs(this, colorCommand, null);
		}

		return handled;
	}
	
	/**
	 * Clears pressed, then hit-tests the grid rectangle. A hit maps to a cell by integer division,
	 * e.g. originX 12, cellWidth 12 and x 50 give column 3; points outside the grid go to the base
	 * handler.
	 */
	public final boolean onPointerPressed(int x, int y) 
	{
		pressed = false;

		if ((x >= originX) && (y >= originY) && (x < (originX + (18*cellWidth))) && (y < (originY + (12*cellHeight)))) 	{
			int col = (x - originX) / cellWidth;
			int row = (y - originY) / cellHeight;
			
			selectedIndex = (row*18) + col;

			selectedColor = palette[selectedIndex];

			if (notifyOnSelect && parent != null) {
				parent.onItemCommandWithArgs(this, colorCommand, null);
			}

			return true;
		}

		return super.onPointerPressed(x, y);
	}
	
	/**
	 * The grid is painted after the background and before paintChrome, so anything the chrome
	 * draws lies on top.
	 */
	public final void paintContent(Graphics g, int x, int y) {
		paintBackground(g, x, y);
		paintGrid(g, y);
		paintChrome(g);
	}

	/**
	 * scrollOffset is the y passed to paintContent and shifts every drawn y.
	 */
	private void paintGrid(Graphics g, int scrollOffset) {
		int col = 0, row = 0;
		
		// Fills the cells left to right, starting a new row after every 18.
		for (int i = 0; i < palette.length; i++) {
			g.setColor(palette[i]);
			g.fillRect(originX + (col*cellWidth), originY + scrollOffset + (row*cellHeight), cellWidth, cellHeight);
			
			col++;
			
			if (col == 18) {
				col = 0;
				
				if (row == 12)
					break;
				
				row++; 
			}
		}
		
		int startX = originX, endX = originX + (18 * cellWidth);
		int startY = originY + scrollOffset, endY = originY + scrollOffset + (12 * cellHeight);
		
		g.setColor(0x00);
		
		// 13 horizontal and 19 vertical lines outline the 12 rows and 18 columns.
		for (int i = 0; i <= 12; i++) {
			g.drawLine(startX, startY, endX, startY);
			startY += cellHeight;
		}

		startX = originX; endX = originX;
		startY = originY + scrollOffset; endY = originY + scrollOffset + (12 * cellHeight);
		
		for (int i = 0; i <= 18; i++) {
			g.drawLine(startX, startY, endX, endY);
			startX += cellWidth; endX += cellWidth;
		}
		
		row = selectedIndex / 18;
		col = selectedIndex - (row * 18);

		g.setColor(0xFFFFFF);

		// The selection is drawn last: a white frame 2 pixels outside the cell, then the colour
		// filled 1 pixel beyond the cell so it covers the grid lines around it.
		g.drawRect(originX + (col*cellWidth) - 2, originY + scrollOffset + (row*cellHeight) - 2, cellWidth + 3, cellHeight + 3);

		g.setColor(palette[selectedIndex]);

		g.fillRect(originX + (col*cellWidth) - 1, originY + scrollOffset + (row*cellHeight) - 1, cellWidth + 2, cellHeight + 2);

		if (showRgb) {
			// labelX places the label's right end originX+4 pixels before the screen's right edge,
			// with the text starting 2 pixels after labelX. The swatch fills from originX up to
			// labelX and the outline spans the full grid width.
			int labelWidth = TextRenderer.getStringWidth("RGB:" + ColorUtil.toHex(palette[selectedIndex]));
			int labelX = width - originX - 4 - labelWidth;

			g.setColor(palette[selectedIndex]);

			g.fillRect(originX, originY + scrollOffset + (12 * cellHeight) + 4, labelX - originX, TextRenderer.getLineHeight());
			
			g.setColor(0x00);

			g.drawRect(originX, originY + scrollOffset + (12 * cellHeight) + 4, 18 * cellWidth, TextRenderer.getLineHeight());

			TextRenderer.setFont(getFont());

			TextRenderer.drawString(g, "RGB:" + ColorUtil.toHex(palette[selectedIndex]), labelX + 2, originY + scrollOffset + (12 * cellHeight) + 4);
		}
	}

	/**
	 * Matches commands by their translated labels. OK stores the selected colour, pops the screen
	 * and forwards the OK command itself to the parent; Exit only pops, leaving selectedColor at
	 * whatever the last move or tap set.
	 */
	public final void handleCommand(Command c, Component l) {
		String label = c.getLabel();

		if (label.equals(Localizer.translate("OK"))) {
			selectedColor = palette[selectedIndex];

			display.popScreen();

			if (parent != null)
				parent.onItemCommandWithArgs(this, c, null);
		} else if (label.equals(Localizer.translate("Exit"))) {
			display.popScreen();
		}
	}
}
