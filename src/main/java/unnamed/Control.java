package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Control extends CommandListener2 {

	public String title = null;

	/** Extra space below the item before the next row; -1 keeps the next item on the same line. */
	public int gap = -1;

	public boolean isEnabled(int index) {
		return false;
	}

	public boolean isVisible(int index) {
		return false;
	}

	public void paint(Graphics g, int offx, int offy) {
	}


	public void update() {

	}

	/**
	 * Subclasses handle input here; length gives how many entries of keys to use.
	 */
	public abstract void handleKeys(int[] keys, int length);
}
