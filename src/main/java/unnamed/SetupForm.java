/*
 * Shows the application settings as text fields, check boxes, a network choice and a rotation
 * list. The constructor copies each value from SettingsStore into its control, and Save copies
 * them back, clamps the sensitivity, writes the settings and closes the screen. The System Path
 * command opens the file manager in mode 2 to pick a folder, and onShow then shows the path it
 * stored in SettingsStore. A Save with a network option while homeScreen is the text "null" opens
 * FeedbackPlanForm instead of saving.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SetupForm
	extends Panel
{
	public ListItem rotationField;
	public RadioGroup optionGroup;
	public CheckBoxItem enableRecycleBox;
	public CheckBoxItem hiddenFormatBox;
	public CheckBoxItem autoOpenBox;
	public CheckBoxItem showHiddenBox;
	public CheckBoxItem enableGcBox;
	public CheckBoxItem showMemoryBox;
	public CheckBoxItem serviceRepaintsBox;
	public CheckBoxItem starPoundBox;
	public CheckBoxItem backgroundPlayBox;
	public CheckBoxItem animateBox;
	public RadioGroup networkGroup;
	public TextField2 sensitivityField;
	public TextField2 moveStepField;
	public TextField2 passwordField;
	public TextField2 timeZoneField;
	public TextItem systemPathText;

	public SetupForm()
	{
		this.optionGroup = 
			new RadioGroup(false);
		this.networkGroup = 
			new RadioGroup(true);
		// The constraint value 2 equals MIDP TextField.NUMERIC, limiting these fields to digits
		// and ten characters.
		this.sensitivityField = 
			new TextField2(
				10,
				new StringBuffer()
					.append(SettingsStore.sensitivity)
					.toString(), 2);
		this.moveStepField = 
			new TextField2(
				10,
				new StringBuffer()
					.append(SettingsStore.imageMoveStep)
					.toString(), 2);
		this.passwordField = 
			new TextField2();
		this.timeZoneField = 
			new TextField2();
		setTitle(Localizer.translate(
				"Setup"));
		Form2 setupForm;
		(setupForm = new Form2())
			.addItem(new TextItem(
				Localizer.translate(
					"System Path")));
		setupForm
			.addItem(new Separator());
		this.systemPathText = 
			new TextItem(
				SettingsStore.systemPath,
				Localizer.translate(
					"System Path"));
		setupForm
			.addItem(this.systemPathText);
		setupForm
			.addItem(new Separator());
		setupForm.addItem(new TextItem(
			Localizer
				.translate("Access Password")));
		this.passwordField.text = 
			SettingsStore.password;
		// 65536 is the value of the MIDP TextField.PASSWORD flag.
		this.passwordField.inputType = 
			65536;
		setupForm
			.addItem(this.passwordField);
		setupForm
			.addItem(new Separator());
		setupForm.addItem(new TextItem(
			Localizer
				.translate("TimeZone")));
		this.timeZoneField.text = 
			SettingsStore.timeZone;
		setupForm
			.addItem(this.timeZoneField);
		addItem(setupForm);
		// Each check box starts from its SettingsStore flag, and Save copies its checked state
		// back to the same flag.
		this.enableRecycleBox = 
			new CheckBoxItem(
				new StringBuffer()
					.append(
						Localizer.translate("Enable"))
					.append(
						Localizer.translate("List Recycle"))
					.toString(),
				SettingsStore.wrapLists);
		this.optionGroup
			.addOption(this.enableRecycleBox);
		this.hiddenFormatBox = 
			new CheckBoxItem(
				Localizer.translate("Hidden Unknow Format File"),
				SettingsStore.hideUnknown);
		this.optionGroup
			.addOption(this.hiddenFormatBox);
		this.autoOpenBox = 
			new CheckBoxItem(
				Localizer.translate("Auto Open Last Reader"),
				SettingsStore.autoOpenLast);
		this.optionGroup
			.addOption(this.autoOpenBox);
		this.showHiddenBox = 
			new CheckBoxItem(
				Localizer.translate("Show Hidden File"),
				SettingsStore.showHiddenFiles);
		this.optionGroup
			.addOption(this.showHiddenBox);
		this.enableGcBox = 
			new CheckBoxItem(
				Localizer.translate("Enable GC"),
				SettingsStore.autoGc);
		this.optionGroup
			.addOption(this.enableGcBox);
		this.starPoundBox = 
			new CheckBoxItem(
				Localizer.translate("use STAR POUND key"),
				SettingsStore.useStarPound);
		this.optionGroup
			.addOption(this.starPoundBox);
		this.serviceRepaintsBox = 
			new CheckBoxItem(
				Localizer.translate("Service Repaints"),
				SettingsStore.serviceRepaints);
		this.optionGroup
			.addOption(this.serviceRepaintsBox);
		this.backgroundPlayBox = 
			new CheckBoxItem(
				Localizer.translate("Background Play"),
				SettingsStore.backgroundPlay);
		this.optionGroup
			.addOption(
				this.backgroundPlayBox);
		this.animateBox = 
			new CheckBoxItem(
				Localizer.translate("Animate"),
				SettingsStore.animateScreens);
		this.optionGroup
			.addOption(this.animateBox);
		this.showMemoryBox = 
			new CheckBoxItem(
				Localizer.translate("Show Memory"),
				SettingsStore.showMemory);
		this.optionGroup
			.addOption(this.showMemoryBox);
		addItem(this.optionGroup);
		// These three options are in the order of networkMode values 0, 1 and 2; Save writes back
		// the selected index, so their order must not change.
		this.networkGroup
			.addOption(new CheckBoxItem(
				Localizer.translate("Disable Network"),
				SettingsStore.networkMode == 0));
		this.networkGroup
			.addOption(new CheckBoxItem(
				Localizer.translate("CMWAP"),
				SettingsStore.networkMode == 1));
		this.networkGroup
			.addOption(new CheckBoxItem(
				Localizer.translate("CMNET"),
				SettingsStore.networkMode == 2));
		addItem(this.networkGroup);
		Form2 networkForm = new Form2();
		// A gap of 0 keeps each label and its field close together in the flow layout.
		this.sensitivityField.gap = 0;
		networkForm
			.addItem(new TextItem(
				new StringBuffer()
					.append(
						Localizer.translate("Sensitivity"))
					.append("(3~200)")
					.toString(), true));
		networkForm
			.addItem(this.sensitivityField);
		this.moveStepField.gap = 0;
		networkForm
			.addItem(new TextItem(
				Localizer.translate("Image Move Step"),
				true));
		networkForm
			.addItem(this.moveStepField);
		// Entry index, not degrees, is stored into screenRotation.
		String[] rotateOptions = new String[] {
			"0", "90", "180", "270" };
		this.rotationField = 
			new ListItem(rotateOptions);
		this.rotationField
			.select(SettingsStore.screenRotation);
		networkForm
			.addItem(new Separator());
		networkForm
			.addItem(new TextItem(
				Localizer.translate("Rotate Screen"),
				true));
		networkForm
			.addItem(this.rotationField);
		addItem(networkForm);
		setCommand(new Command(
			Localizer.translate("Save"),
			Command.OK, 1));
		setCommand(new Command(
			Localizer
				.translate("Close"),
			Command.EXIT, 1));
	}

	/**
	 * Back from the folder picker, the System Path text shows the path it set.
	 */
	public final void onShow()
	{
		// The focus is saved before layout and restored after it, so returning from the folder
		// picker keeps the cursor on the same control.
		int focus = this.focusIndex;
		this.systemPathText.text = 
			SettingsStore.systemPath;
		layout();
		setFocusIndex(focus);
	}

	public final void handleCommand(
			Command setupCommand,
			Component 
				commandListener)
	{
		String commandLabel;
		if ((commandLabel = setupCommand
				.getLabel()).equals(
				Localizer
					.translate("Save")))
		{
			// Nothing is saved on this path. Save must be chosen again after returning from
			// FeedbackPlanForm.
			if ("null"
					.equals(SettingsStore.homeScreen)
					&& this.networkGroup
							.getSelectedIndex() != 0)
			{
				display
					.pushScreen(new FeedbackPlanForm(
						this));
				return;
			}
			try
			{
				// The move step is parsed first, so a non-number there throws before any other
				// setting changes, and the outer catch shows the error with the 1100 prefix.
				SettingsStore.imageMoveStep = 
						Integer.parseInt(this.moveStepField.text);
				SettingsStore.password = 
					this.passwordField.text;
				SettingsStore.timeZone = 
					this.timeZoneField.text;
				SettingsStore.wrapLists = 
					this.enableRecycleBox.checked;
				SettingsStore.hideUnknown = 
					this.hiddenFormatBox.checked;
				SettingsStore.autoOpenLast = 
					this.autoOpenBox.checked;
				SettingsStore.showHiddenFiles = 
					this.showHiddenBox.checked;
				SettingsStore.autoGc = 
					this.enableGcBox.checked;
				SettingsStore.showMemory = 
					this.showMemoryBox.checked;
				SettingsStore.backgroundPlay = 
					this.backgroundPlayBox.checked;
				SettingsStore.animateScreens = 
					this.animateBox.checked;
				SettingsStore.serviceRepaints = 
					this.serviceRepaintsBox.checked;
				SettingsStore.useStarPound = 
					this.starPoundBox.checked;
				// The selected index is stored as is, which relies on the options being added in
				// networkMode order.
				SettingsStore.networkMode = 
					(byte) this.networkGroup.getSelectedIndex();
				int sensitivity = 0;
				// The sensitivity is kept between 3 and 200, and text that cannot be parsed
				// becomes 150. "250" gives 200, "1" gives 3, and "abc" gives 150.
				try
				{
					if ((sensitivity = Integer.parseInt(this.sensitivityField.text)) < 3)
					{
						sensitivity = 3;
					}
					if (sensitivity > 200)
					{
						sensitivity = 200;
					}
				} catch (Exception parseException)
				{
					sensitivity = 150;
				}
				SettingsStore.sensitivity = 
						sensitivity;
				SettingsStore.screenRotation = 
					(byte) this.rotationField.selectedIndex;
				// The screen closes only after the settings are written. A failure here is
				// reported by the outer catch and the screen stays open.
				SettingsStore.saveSettings();
				display.popScreen();
				return;
			} catch (Exception saveException)
			{
				showError(new StringBuffer(
					"1100:").append(
					saveException
						.toString())
						.toString());
				return;
			}
		} else if (commandLabel
				.equals(Localizer
					.translate("Close")))
		{
			display.popScreen();
			return;
		} else if (commandLabel
				.equals(Localizer
					.translate("System Path")))
		{
			// Mode 2 is set before the file manager is shown and is passed again to open, which
			// starts at the last path visited.
			FileManager.setMode((byte) 2);
			// The same FileManager.create instance is expected in both calls, so the navigation
			// target receives the root path.
			display.pushScreenWithTransition(
				FileManager
					.create((Panel) null, (Panel) null),
				3);
			FileManager
				.create((Panel) null, (Panel) null)
				.open(
					SettingsStore.lastPath,
					(byte) 2);
			return;
		}
	}
}
