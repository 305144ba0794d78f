/*
 * Node of a menu tree: a label, an enabled flag, an optional array of child entries and an
 * optional attached value.
 */
package unnamed;

// Node
public final class MenuEntry {
	public String name = null;
	public boolean enabled = true;
	public MenuEntry[] children = null;
	public Object value = null;

	public MenuEntry(String text) {
		this.name = text;
	}

	public MenuEntry(String text, MenuEntry[] children) {
		this.name = text;
		this.children = children;
	}

	public MenuEntry(String name, Object value) {
		this.value = value;
		this.name = name;
	}
}
