package unnamed;

/**
 * Item with a title that takes up no layout space; handleKeys leaves bounds untouched.
 */
public final class SeparatorItem
	extends Control
{
	public SeparatorItem(String sectionTitle)
	{
		this.title = sectionTitle;
	}

	public final void handleKeys(
			int[] bounds,
			int maxWidth) {}
}
