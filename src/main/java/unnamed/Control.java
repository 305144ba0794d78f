package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Control extends Component {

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
	 * Places the item at bounds {x, y, width left on the row, row height} and leaves there the
	 * bounds for the next item; lineWidth is the width of a whole row.
	 */
	public abstract void layoutIn(int[] bounds, int lineWidth);
}
