package unnamed;

/**
 * An anchor of a page ("#name"): an item with a title that takes up no layout space; layoutIn
 * leaves bounds untouched.
 */
public final class AnchorItem
	extends Control
{
	public AnchorItem(String name)
	{
		this.title = name;
	}

	/**
	 * Takes up no layout space, so bounds pass through unchanged.
	 */
	public final void layoutIn(
			int[] bounds,
			int maxWidth) {}
}
