/*
 * Shows a form for editing one stored reading profile and writes it back on Save. The constructor
 * records the active profile in saveSetting and switches SettingsStore to the chosen one, so
 * everything buildForm reads from SettingsStore belongs to the edited profile. handleCommand
 * copies the fields and groups back into SettingsStore with parsing, clamping and defaults, saves,
 * then switches back; Close skips saving and hands the recorded profile to loadProfile. accept
 * previews style and theme picks while the screen is open, because the theme and style groups name
 * this editor as their listener.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;

public final class ProfileEditor extends Panel implements ItemListener{

	/**
	 * Index of the profile active when the editor opened; Save and Close both return to it.
	 */
	private int saveSetting = 0;
	
	public ProfileEditor(int selected){
		new TextField2(10, SettingsStore.sensitivity + "" , 2);
		lightValueField = new TextField2();
		foreColorField = new TextField2();
		foreColor2Field = new TextField2();
		backColorField = new TextField2();
		new TextField2();
		colorStyleGroup = new RadioGroup(true);
		styleGroup = new RadioGroup(true);
		themeGroup = new RadioGroup(true);
		toggleGroup = new RadioGroup(true);
		reserveLineGroup = new RadioGroup(true);
		underlineGroup = new RadioGroup(true);
		new RadioGroup(true);
		backlightGroup = new RadioGroup(false);
		backlightCheck = null;
		readerIndicatorGroup = new RadioGroup(true);
		
		// Recorded before switchProfile, so the profile to return to is known.
		saveSetting = SettingsStore.currentProfile;
		SettingsStore.switchProfile(selected);
		// lineSpaceField and slipMenuField come from field initializers, which run before this
		// body and so before the switch; their text is refreshed here with the edited profile's
		// values.
		lineSpaceField.text = SettingsStore.padding + "";
		slipMenuField.text = SettingsStore.slipMenuDistance + "";
		// The scroll delay fields are created after the switch, so they start with the edited
		// profile's delays.
		pixelScrollField = new TextField2(10, SettingsStore.pixelScrollDelay + "" , 2);
		lineScrollField = new TextField2(10, SettingsStore.lineScrollDelay + "" , 2);
		pageScrollField = new TextField2(10, SettingsStore.pageScrollDelay + "" , 2);
		waveScrollField = new TextField2(10, SettingsStore.waveScrollDelay + "" , 2);
		final String[] profiles = SettingsStore.loadProfileNames();
		// selected indexes both the profile store and this name array; an index past the array's
		// end throws here.
		nameField.text = profiles[selected];
		setTitle(Localizer.translate("Profile") + " - " + (profiles[selected]));
		
		buildForm();
		
		// handleCommand tells the two commands apart by comparing labels with the same translated
		// strings.
		setCommand(new Command(Localizer.translate("Save"), Command.OK, 1));
		setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
	}


	public TextField2 nameField = new TextField2();

	public TextField2 lineSpaceField = new TextField2(10, SettingsStore.padding + "" , 2);
	public TextField2 slipMenuField = new TextField2(10, SettingsStore.slipMenuDistance + "" , 2);

	public RadioGroup styleGroup;
	public RadioGroup themeGroup;
	public RadioGroup toggleGroup;

	// Scroll Page Group
	public TextField2 pixelScrollField;
	public TextField2 lineScrollField;
	public TextField2 pageScrollField;
	public TextField2 waveScrollField;

	public RadioGroup reserveLineGroup;
	public RadioGroup underlineGroup;

	public RadioGroup backlightGroup;
	public CheckBoxItem backlightCheck;
	public TextField2 lightValueField;
	public TextField2 foreColorField;
	public TextField2 foreColor2Field;
	public TextField2 backColorField;
	public RadioGroup colorStyleGroup;
	
	public RadioGroup readerIndicatorGroup;


	private void buildForm() {
		reset();
		
		// The groups are created here, after switchProfile, so they are seeded from the edited
		// profile.
		styleGroup = new RadioGroup(true);
		themeGroup = new RadioGroup(true);
		reserveLineGroup = new RadioGroup(true);
		underlineGroup = new RadioGroup(true);
		backlightGroup = new RadioGroup(false);
		colorStyleGroup = new RadioGroup(true);
		readerIndicatorGroup = new RadioGroup(true);
		
		Form2 grp = new Form2();
		grp.addItem(new TextItem(Localizer.translate("Profile")));
		grp.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		grp.addItem(nameField);
		addItem(grp);

		// Created even when DeviceHelper.enabledLight keeps it out of the form, because Save reads
		// its checked state unconditionally; it starts from the edited profile's flashBacklight.
		backlightCheck = new CheckBoxItem(Localizer.translate("Flash BackLight"), SettingsStore.flashBacklight);
		if (DeviceHelper.enabledLight) {
			backlightGroup.addOption(backlightCheck);
		}
		// The group joins the form in either case, empty when the option was not added.
		addItem(backlightGroup);
		
		
		final Form2 indicatorGrp = new Form2();
		// Save parses lightValueField only under this same check, so on other devices
		// backlightLevel keeps its stored value.
		if(DeviceHelper.isDeviceControlAvailable()) {
			indicatorGrp.addItem(new TextItem(Localizer.translate("Light Value(0~100)"), true));
			lightValueField.inputType = 2;
			lightValueField.text = SettingsStore.backlightLevel + "";
			indicatorGrp.addItem(lightValueField);
			indicatorGrp.addItem(new Separator());
		}
		indicatorGrp.addItem(new TextItem(Localizer.translate("Reader Indicator")));
		addItem(indicatorGrp); 
		
		
		// Option positions equal the stored readerIndicator codes 0 to 4, so Save can store
		// getSelectedIndex directly.
		readerIndicatorGroup.addOption(new CheckBoxItem(Localizer.translate("Disable"), SettingsStore.readerIndicator == 0));
		readerIndicatorGroup.addOption(new CheckBoxItem(Localizer.translate("Up"), SettingsStore.readerIndicator == 1));
		readerIndicatorGroup.addOption(new CheckBoxItem(Localizer.translate("Down"), SettingsStore.readerIndicator == 2));
		readerIndicatorGroup.addOption(new CheckBoxItem(Localizer.translate("Left"), SettingsStore.readerIndicator == 3));
		readerIndicatorGroup.addOption(new CheckBoxItem(Localizer.translate("Right"), SettingsStore.readerIndicator == 4));
		addItem(readerIndicatorGroup);
		

		
		
		Form2 styleGrp = new Form2();
		styleGrp.addItem(new TextItem(Localizer.translate("Theme")));
		styleGrp.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		addItem(styleGrp);

		// 添加默认主题
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[0], SettingsStore.backgroundPath.equals(Theme.themeNames[0])	   ));
		// Each built-in option starts checked when its name equals the edited profile's
		// backgroundPath; if none matches, none is checked and Save falls back to the first
		// built-in name.
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[1], SettingsStore.backgroundPath.equals(Theme.themeNames[1])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[2], SettingsStore.backgroundPath.equals(Theme.themeNames[2])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[3], SettingsStore.backgroundPath.equals(Theme.themeNames[3])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[4], SettingsStore.backgroundPath.equals(Theme.themeNames[4])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[5], SettingsStore.backgroundPath.equals(Theme.themeNames[5])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[6], SettingsStore.backgroundPath.equals(Theme.themeNames[6])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[7], SettingsStore.backgroundPath.equals(Theme.themeNames[7])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[8], SettingsStore.backgroundPath.equals(Theme.themeNames[8])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[9], SettingsStore.backgroundPath.equals(Theme.themeNames[9])	   ));
		themeGroup.addOption(new CheckBoxItem(Theme.themeNames[10], SettingsStore.backgroundPath.equals(Theme.themeNames[10])  ));
		// Extra .png themes are listed only when systemPath is set, non-empty and not the root
		// "/"; each file name becomes one more option, checked when it equals backgroundPath.
		if(SettingsStore.systemPath != null && !"".equals(SettingsStore.systemPath) && !"/".equals(SettingsStore.systemPath)) {
			final FileFacade dir = new FileFacade(SettingsStore.systemPath + "theme/");
			if (dir.exists()) {
				final Enumeration files = dir.list(new String[]{".png"}, (byte) 3, SettingsStore.showHiddenFiles);
				while (files.hasMoreElements()) {
					final String name = (String)files.nextElement();
					themeGroup.addOption(new CheckBoxItem(name, name.equals(SettingsStore.backgroundPath)));
				}
			}
			dir.close();
		}
		// With this editor as listener, each theme pick calls accept, which loads the theme at
		// once.
		themeGroup.listener = this;
		addItem(themeGroup);
		
		
		Form2 colorGrp = new Form2();
		colorGrp.addItem(new TextItem(Localizer.translate("Color Setup")));
		colorGrp.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		
		
		colorGrp.addItem(new TextItem(Localizer.translate("Foreground Color"), true));
		// Colors show as unpadded hex without prefix, e.g. 0x00ff00 appears as "ff00"; Save parses
		// them back with radix 16.
		foreColorField.text = Integer.toHexString(SettingsStore.foregroundColor);
		colorGrp.addItem(foreColorField);

		colorGrp.addItem(new TextItem(Localizer.translate("Foreground Color2"), true));
		foreColor2Field.text = Integer.toHexString(SettingsStore.foreground2Color);
		colorGrp.addItem(foreColor2Field);
		
		colorGrp.addItem(new TextItem(Localizer.translate("Background Color"), true));
		backColorField.text = Integer.toHexString(SettingsStore.backgroundColor);
		colorGrp.addItem(backColorField);		
		
		colorGrp.addItem(new TextItem(Localizer.translate("Color Style"), true));
		
		addItem(colorGrp);

		// Graded is index 0 and Shadow index 1; Save sets shadowStyle when index 1 is selected.
		colorStyleGroup.addOption(new CheckBoxItem(Localizer.translate("Graded"), !SettingsStore.shadowStyle));
		colorStyleGroup.addOption(new CheckBoxItem(Localizer.translate("Shadow"), SettingsStore.shadowStyle));
		addItem(colorStyleGroup);
		
		Form2 grpNum = new Form2();
		grpNum.addItem(new TextItem(Localizer.translate("Line Space"), true));
		grpNum.addItem(lineSpaceField);
		grpNum.addItem(new Separator());

		grpNum.addItem(new TextItem(Localizer.translate("Slip Menu"), true));
		grpNum.addItem(slipMenuField);
		grpNum.addItem(new Separator());
		
		addItem(grpNum);


		// 滚屏设置
		Form2 gridScroll = new Form2();
		gridScroll.addItem(new TextItem(Localizer.translate("Scroll Setup(0.1ms)")));
		gridScroll.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		gridScroll.addItem(new TextItem(Localizer.translate("by Pixel")));
		gridScroll.addItem(pixelScrollField);
		gridScroll.addItem(new Separator());
		gridScroll.addItem(new TextItem(Localizer.translate("by Line")));
		gridScroll.addItem(lineScrollField);
		gridScroll.addItem(new Separator());
		gridScroll.addItem(new TextItem(Localizer.translate("by Page")));
		gridScroll.addItem(pageScrollField);
		gridScroll.addItem(new Separator());
		gridScroll.addItem(new TextItem(Localizer.translate("by Wave")));
		gridScroll.addItem(waveScrollField);
		gridScroll.addItem(new Separator());
		addItem(gridScroll);
		
		
		Form2 grpStyle = new Form2();
		grpStyle.addItem(new TextItem(Localizer.translate("Theme Style")));
		grpStyle.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		addItem(grpStyle);
		
		
		// Index 0 is Plain, 1 Complex; accept previews a change through Theme.imageMode, while
		// Save stores it in complexStyle as true for any index other than 0.
		styleGroup.addOption(new CheckBoxItem(Localizer.translate("Plain"), !SettingsStore.complexStyle));
		styleGroup.addOption(new CheckBoxItem(Localizer.translate("Complex(More Memory Used)"), SettingsStore.complexStyle));
		styleGroup.listener = this;
		addItem(styleGroup);

		Form2 grpReserveLine = new Form2();
		grpReserveLine.addItem(new TextItem(Localizer.translate("Reserve Line When TurnPage")));
		grpReserveLine.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		addItem(grpReserveLine);
		
		
		// Yes comes first, so Save treats index 0 as reserveLine true.
		reserveLineGroup.addOption(new CheckBoxItem(Localizer.translate("Yes"), SettingsStore.reserveLine));
		reserveLineGroup.addOption(new CheckBoxItem(Localizer.translate("No"), !SettingsStore.reserveLine));
		addItem(reserveLineGroup);
		

		
		Form2 grpBorder = new Form2();
		grpBorder.addItem(new TextItem(Localizer.translate("Show Under Line")));
		grpBorder.addItem(new Separator(1, new Integer(Theme.borderColor), 1));
		addItem(grpBorder);
		

		// Three choices from two flags: Disable, Solid (not dotted) and Dotted; Save maps indexes
		// 0, 1 and 2 back onto showUnderline and dottedUnderline.
		underlineGroup.addOption(new CheckBoxItem(Localizer.translate("Disable"), !SettingsStore.showUnderline));
		underlineGroup.addOption(new CheckBoxItem(Localizer.translate("Solid"), SettingsStore.showUnderline && !SettingsStore.dottedUnderline));
		underlineGroup.addOption(new CheckBoxItem(Localizer.translate("Dotted"), SettingsStore.showUnderline && SettingsStore.dottedUnderline));
		addItem(underlineGroup);
	}

	/**
	 * Dispatches on the command's translated label; for Save, any exception not caught by a
	 * field's own guard shows an error prefixed "1090:" and leaves the screen open.
	 */
	public final void handleCommand(final Command c, final Component d) {
		final String label = c.getLabel();
		if (label.equals(Localizer.translate("Save"))) {
			try {
				// An empty name keeps the profile's current name.
				if(!"".equals(nameField.text)) SettingsStore.profileName = nameField.text;

				try {
					// getSelected returns null when no option is checked, so reading label throws
					// and the first built-in name without its first six characters is used.
					SettingsStore.backgroundPath = themeGroup.getSelected().label;
				} catch (Exception x) {
					SettingsStore.backgroundPath = Theme.themeNames[0].substring(6);
				}
				try {
					// Each color falls back when its text is not valid hex, e.g. "zz": both
					// foreground colors to 0, background to 0xffffff.
					SettingsStore.foregroundColor = Integer.parseInt(foreColorField.text, 16);
				} catch 	( Exception x ) {
					x.printStackTrace();
					SettingsStore.foregroundColor = 0;
				}
				try {
					SettingsStore.foreground2Color = Integer.parseInt(foreColor2Field.text, 16);
				} catch (Exception x) {
					x.printStackTrace();
					SettingsStore.foreground2Color = 0;
				}
				try {
					SettingsStore.backgroundColor = Integer.parseInt(backColorField.text, 16);
				} catch (Exception x) {
					x.printStackTrace();
					SettingsStore.backgroundColor = 0xffffff;
				}
				SettingsStore.shadowStyle = colorStyleGroup.getSelectedIndex() == 1;

				try {
					final int value = Integer.parseInt(lineSpaceField.text);
					// Clamped to -2..10: "15" gives 10, "-5" gives -2, and a non-number gives 4.
					final int newValue = (value < -2) ? -2 : value;
					SettingsStore.padding = (newValue > 10) ? 10 : newValue;
				} catch (Exception x) {SettingsStore.padding = 4;}

				try {
					// Stored without a range check; a non-number gives 150.
					final int value = Integer.parseInt(slipMenuField.text);
					SettingsStore.slipMenuDistance = value;
				} catch (Exception x) {SettingsStore.slipMenuDistance = 150;}

				try {
					// Scroll delays are stored as typed, without clamping; non-numbers give 1, 10,
					// 50 and 10 for pixel, line, page and wave.
					SettingsStore.pixelScrollDelay = Integer.parseInt(pixelScrollField.text);
				} catch (Exception x) {SettingsStore.pixelScrollDelay = 1;}
				try {
					SettingsStore.lineScrollDelay = Integer.parseInt(lineScrollField.text);
				} catch (Exception x) {SettingsStore.lineScrollDelay = 10;}
				try {
					SettingsStore.pageScrollDelay = Integer.parseInt(pageScrollField.text);
				} catch (Exception x) {SettingsStore.pageScrollDelay = 50;}
				try {
					SettingsStore.waveScrollDelay = Integer.parseInt(waveScrollField.text);
				} catch (Exception x) {SettingsStore.waveScrollDelay = 10;}

				// With no theme selected the fallback set above is kept.
				SettingsStore.complexStyle = Theme.imageMode = styleGroup.getSelectedIndex() != 0;
				if (themeGroup.getSelected() != null) SettingsStore.backgroundPath = themeGroup.getSelected().label;
				
				SettingsStore.reserveLine = reserveLineGroup.getSelectedIndex() == 0;
				// Index 0 clears showUnderline only and leaves dottedUnderline unchanged; 1 and 2
				// set showUnderline, with dotted only for 2.
				if(underlineGroup.getSelectedIndex() == 0) {
					/**
					 * 不显示下划线
					 */
					SettingsStore.showUnderline = false;
				} else {
					SettingsStore.showUnderline = true;
					SettingsStore.dottedUnderline = underlineGroup.getSelectedIndex() == 2;
				}

				// This form has no field for useTraditional, so the edited profile's stored value
				// is copied into TextRenderer.
				TextRenderer.useTraditional = SettingsStore.useTraditional;

				try {
					SettingsStore.readerIndicator = (byte)readerIndicatorGroup.getSelectedIndex();
				} catch (Exception x) {SettingsStore.readerIndicator = 4;}

				// When the option was never shown, this keeps the flashBacklight value it was
				// created with.
				SettingsStore.flashBacklight = backlightCheck.checked;

				if(DeviceHelper.isDeviceControlAvailable()) {
					try {
						final int value = Integer.parseInt(lightValueField.text);
						// Clamped to 0..100 before the byte cast, so 250 becomes 100 and -3
						// becomes 0; a non-number gives 100.
						SettingsStore.backlightLevel = (byte)((value > 100) ? 100 : ((value < 0) ? 0 : value));
					} catch (Exception x) {SettingsStore.backlightLevel = 100;}
				}

				SettingsStore.saveSettings();
				// Switch back only after saving, so the edits are written to the edited profile;
				// then the saved profile's style and theme are applied again.
				SettingsStore.switchProfile(saveSetting);
				Theme.imageMode = SettingsStore.complexStyle;
				Theme.loadTheme(SettingsStore.backgroundPath);
				// The screen closes only when every step above has finished without an exception.
				display.popScreen();
			} catch (Exception x) {showError("1090:" + x.toString());}
		} else if(label.equals(Localizer.translate("Close"))) {
			// Nothing typed is saved; loadProfile gets the index recorded in the constructor, and
			// the theme is then reloaded from backgroundPath as SettingsStore holds it after that
			// call.
			SettingsStore.loadProfile(saveSetting, false);
			/**
			 * 关闭时还原到修改前的主题
			 */
			Theme.imageMode = SettingsStore.complexStyle;
			Theme.loadTheme(SettingsStore.backgroundPath);
			display.popScreen();
		} 
	}

	/**
	 * Called from RadioGroup.onSelect for groups whose listener is this editor; any other item is
	 * ignored.
	 */
	public final void accept(final Object item) {
		if (!(item instanceof RadioGroup)) return;
		final RadioGroup g = (RadioGroup) item;
		// Changing the style is previewed at once; the form is kept, so other edits stay.
		if (g == styleGroup) {
			// Only the live Theme flag and this panel's color change here; complexStyle in the
			// store is written by Save.
			Theme.imageMode = g.getSelectedIndex() != 0;
			color = Theme.backColor;
			repaintDisplay();
			return;
		} else if(g == themeGroup) {
			// getSelected is not null here because single-select onSelect checks the picked option
			// before notifying; backgroundPath is written at once, ahead of Save.
			SettingsStore.backgroundPath = g.getSelected().label;
			Theme.loadTheme(g.getSelected().label);
			resetColor();
		} else if(g == toggleGroup) {
			SettingsStore.animateScreens = toggleGroup.getSelectedIndex() == 0;
		}
	}
}
