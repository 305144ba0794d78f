package unnamed;

/**
 * Item with a title that takes up no layout space; layoutIn leaves bounds untouched.
 */
public final class SeparatorItem
	extends Control
{
	public SeparatorItem(String sectionTitle)
	{
		this.title = sectionTitle;
	}

	public final void layoutIn(
			int[] bounds,
			int maxWidth) {}
}
