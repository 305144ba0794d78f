/*
 * Builds a search dialog anchored to the bottom of the display, with a keyword field and two check
 * boxes for From Start and Case Sensitive. On Search it hands the keyword and both flags to the
 * parent panel and keeps the keyword for the next dialog.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SearchForm
	extends BaseScreen
{
	public TextField2 keywordField;
	public RadioGroup optionsList;
	public CheckBoxItem fromStartBox;
	public CheckBoxItem caseSensitiveBox;
	/**
	 * Static, so the last keyword prefills every later SearchForm until the application ends.
	 */
	private static String lastKeyword = "";

	public SearchForm(Panel screen)
	{
		super(screen);
		this.keywordField = 
			new TextField2();
		this.optionsList = 
			new RadioGroup();
		this.fromStartBox = null;
		this.caseSensitiveBox = null;
		setTitle(Localizer.translate(
				"Search"));
		this.fromStartBox = 
			new CheckBoxItem(
				Localizer.translate(
					"From Start"), false);
		this.caseSensitiveBox = 
			new CheckBoxItem(
				Localizer.translate(
					"Case Sensitive"),
				true);
		Form2 searchContent;
		(searchContent = new Form2())
				.addItem(new Separator());
		// The field is prefilled before it is added, so it shows the last search on opening.
		this.keywordField.text = 
				lastKeyword;
		searchContent
			.addItem(
				this.keywordField);
		addItem(searchContent);
		this.optionsList.addOption(
				this.fromStartBox);
		this.optionsList.addOption(
				this.caseSensitiveBox);
		addItem(this.optionsList);
		// The layout must run before absY is set, because height is only known afterwards; the
		// dialog is then anchored to the bottom of the display.
		this.maxHeight = 140;
		layout();
		this.absY = 
			display.getScreenHeight()
					- this.height;
		setCommand(new Command(
			Localizer
				.translate("Search"),
			Command.OK, 1));
		setCommand(new Command(
			Localizer
				.translate("Close"),
			Command.EXIT, 1));
	}

	public final void handleCommand(
			Command command,
			Component listener)
	{
		String commandLabel;
		if ((commandLabel = command
				.getLabel()).equals(
				Localizer
					.translate(
						"Close")))
		{
			display.popScreen();
			return;
		} else if (commandLabel.equals(
				Localizer
					.translate(
						"Search"))
				&& this.parent != null)
		{
			lastKeyword = 
				this.keywordField.text;
			// The parent receives a command labelled with the keyword and the arguments in the
			// fixed order: keyword, From Start, Case Sensitive, with the flags wrapped as Boolean.
			this.parent
				.onItemCommandWithArgs(
					this,
					new Command(
						this.keywordField.text,
						Command.OK, 1),
					new Object[] {
						this.keywordField.text,
						new Boolean(
							this.fromStartBox.checked),
						new Boolean(
							this.caseSensitiveBox.checked) });
			return;
		}
	}
}
