package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Control extends CommandListener2 {

	public String title = null;

	public boolean isEnabled(int index) {
		return false;
	}

	public boolean isVisible(int index) {
		return false;
	}

	public void paint(Graphics g, int offx, int offy) {
	}

	/**
	 * Strict comparisons, so points on the border count as outside.
	 */
	public boolean containsPoint(int pointerX, int pointerY) {
		if ((pointerX > x) && (pointerX < x + width) && (pointerY > y)
				&& (pointerY < y + height)) {
			return true;
		}
		return false;
	}

	public void update() {

	}

	/**
	 * Subclasses handle input here; length gives how many entries of keys to use.
	 */
	public abstract void handleKeys(int[] keys, int length);
}
