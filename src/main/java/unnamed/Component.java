/*
 * Base type for a widget tree in which each component holds a parent link, a Vector of children,
 * absolute and parent-relative coordinates, size, focus, and an optional command with its handler.
 * setPosition, setOffsetX and setOffsetY keep absX/absY equal to the parent's absolute position
 * plus the offset. Only setPosition carries that update down to owned children. Input and layout
 * methods are no-op defaults for subclasses to override.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Component {

	public int componentId = -1;
	public int absX = 0;
	public int absY = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int height = 1;
	public int width = 1;
	private int padding = 1;

	public boolean visible = true;

	/**
	 * Searches the subtree depth-first and returns true if this component or any descendant has a
	 * command.
	 */
	public boolean hasAnyCommand() {
		Component child;
		for (int i = 0; i < this.children.size(); i++) {
			child = (Component) this.children.elementAt(i);
			if (child.hasAnyCommand()) {
				return true;
			}
		}
		if (this.command != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/** True while the item's text is scrolling back and forth (it has focus and is too wide). */
	public boolean isScrolling() {
		return false;
	}

	/** Moves scrolling text one pixel on; true if it moved, so the item needs painting. */
	public boolean scrollStep() {
		return false;
	}

	public void setFocused(boolean focus) {
		this.focused = focus;
	}

	public boolean keyPressed(int keyCode) {
		return false;
	}

	public boolean keyReleased(int keyCode) {
		return false;
	}

	public boolean pointerPressed(int x, int y) {
		return false;
	}

	public void layout() {
	}

	/**
	 * Walks parent links to the topmost ancestor and casts it to Panel; a component with no parent
	 * returns null rather than itself.
	 */
	public final Panel getRoot() {
		if (this.parent == null)
			return null;

		Component e = this;
		while (true) {
			e = e.parent;
			if (e.parent != null)
				continue;
			break;
		}
		return (Panel)e;
	}

	public Command command = null;
	public boolean focused = false;
	public CommandHandler commandListener = null;

	public int backgroundColor = -16777215;

	public boolean fullWidth = false;
	public int style = 0;

	public static Font defaultFont = TextRenderer.font;
	private Font font = null;

	public final Font getFont() {
		return (this.font == null) ? defaultFont : this.font;
	}

	public Component parent = null;

	public Vector children = new Vector(16);

	public final void setPosition(int x, int y) {

		// A root takes the given values as absolute coordinates; a child stores them as offsets
		// relative to its parent.
		if (parent == null) {
			this.absX = x;
			this.absY = y;
		} else {
			offsetX = x;
			offsetY = y;
			this.absX = parent.absX + offsetX;
			this.absY = parent.absY + offsetY;
		}

		Component child;

		for (int i = 0; i < this.children.size(); i++) {
			child = (Component) this.children.elementAt(i);
			// Only children owned by this component are moved, and each re-derives its absolute
			// position from its own stored offsets.
			if (child.parent == this) {
				child.setPosition(child.offsetX, child.offsetY);
			}
		}
	}

	public static void clipToScreen(Graphics graphics) {

		MainCanvas canvas = MainCanvas.getInstance();
		graphics.setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
	}

	/**
	 * Unlike setPosition, this updates only this component's absolute X; its children keep their
	 * old absolute positions.
	 */
	public final void setOffsetX(int x) {
		offsetX = x;
		if (parent != null) {
			absX = parent.absX + offsetX;
		}
	}

	public final void setOffsetY(int y) {
		offsetY = y;
		if (this.parent != null) {
			absY = parent.absY + offsetY;
		}
	}

	public Integer cachedColor = null;

	public void refreshChildColors() {
		Component child;

		for (int i = 0; i < this.children.size(); i++) {
			child = (Component) this.children.elementAt(i);
			// Children whose cachedColor is still null stay unset; only those already holding a
			// colour are reset to the theme background.
			if (child.cachedColor != null) {
				child.cachedColor = new Integer(Theme.backColor);
			}
		}
	}

	public int getPadding() {
		return this.padding;
	}

	public static final Command emptyCommand = new Command("", Command.OK, 1);

	public final void constrainWidth(int maxWidth) {
		this.width = this.width > maxWidth ? maxWidth : this.width;
	}

	public void setCommand(Command c) {
		this.command = c;
	}

	/**
	 * Needs both a listener and a command; the result tells the caller whether anything was
	 * dispatched.
	 */
	public boolean fireCommand() {
		if ((this.commandListener != null) && (this.command != null)) {
			this.commandListener.handleCommand(this.command, this);
			return true;
		}

		return false;
	}

	public int itemHeight = 20;

	/** A hot key that activates this item in its panel; 0 none. */
	public int keyCode = 0;

	/** The name a form field is found by (Panel.findItemByName). */
	public String name = null;

	public boolean containsPoint(int pointerX, int pointerY) {
		// Edges are excluded: with absX 10 and width 20, x values 11 to 29 are inside while 10 and
		// 30 are not.
		if ((pointerX > absX) && (pointerX < absX + width) && (pointerY > absY)
				&& (pointerY < absY + height)) {
			return true;
		}
		return false;
	}

	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int selectedIndex = -1;
	public String caption = null;

	public final boolean isEmpty() {
		return this.children.size() == 0;
	}

	public boolean equals(Object obj) {
		if ((obj instanceof Component)) {
			Component other = (Component) obj;
			// Identity is componentId alone, so two components still at the default -1 compare
			// equal.
			return other.componentId == this.componentId;
		}
		return false;
	}
}
