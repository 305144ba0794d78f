package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The user statistics form: OK records the typed AnyviewID (an empty field records nothing) and
 * saves the settings; Close goes back. While nothing is recorded, the main screen keeps its link
 * and the System settings refuse a network mode.
 */
public final class FeedbackPlanForm extends Panel {

	/**
	 * Starts out holding the ID already stored.
	 */
	private TextField2 idField = new TextField2(SettingsStore.anyviewId);

	public FeedbackPlanForm(Panel parent) {
		super(parent);
		setTitle(Localizer.translate("AnyviewID"));
		Form2 form = new Form2();
		form.addItem(new TextItem(Localizer.translate("AnyviewID")));
		form.addItem(idField);
		addItem(form);
		setCommand(new Command(Localizer.translate("OK"), Command.OK, 1));
		setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
	}

	/**
	 * Commands are told apart by translated label, so each label must come from the same
	 * Localizer.translate key as in the constructor.
	 */
	public final void handleCommand(Command c, Component item) {
		String label = c.getLabel();
		if (label.equals(Localizer.translate("OK"))) {
			// An empty field leaves the settings and the saved copy untouched, but OK still closes
			// the form.
			if (!"".equals(idField.text)) {
				SettingsStore.anyviewId = idField.text;
				// The same ID is also stored as homeScreen.
				SettingsStore.homeScreen = idField.text;
				SettingsStore.saveSettings();
			}
			display.popScreen();
		} else if (label.equals(Localizer.translate("Close"))) {
			display.popScreen();
		}
	}
}
