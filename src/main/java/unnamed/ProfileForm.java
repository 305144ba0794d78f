/*
 * Lists the saved settings profiles as options of a RadioGroup and offers New, Edit, Delete, Load
 * and Close from a popup menu. The form makes itself the group's listener, so choosing an option
 * runs accept, which switches the active profile and reloads the theme. reloadProfiles rebuilds
 * the options from SettingsStore after each change and whenever the screen is shown. Commands are
 * told apart by comparing their labels with the translated names.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ProfileForm
	extends Panel
	implements ItemListener
{
	public MenuEntry[] profileItems;
	public RadioGroup profileList;

	public ProfileForm()
	{
		this.profileList = 
			new RadioGroup(true);
		setTitle(Localizer.translate(
				"Profile"));
		this.profileItems = 
			new MenuEntry[] {
				new MenuEntry(
					Localizer.translate("New")),
				new MenuEntry(
					Localizer.translate("Edit")),
				new MenuEntry(
					Localizer.translate("Delete")),
				new MenuEntry(
					Localizer.translate("Load")),
				new MenuEntry(
					Localizer.translate("Close")) };
		this.profileList.listener = 
			this;
		addItem(this.profileList);
		Form2 helpForm;
		(helpForm = new Form2())
			.addItem(new Separator(
				1, new Integer(
					Theme.borderColor), 1));
		helpForm.addItem(new TextItem(
			Localizer
				.translate("you can edit profile from menu")));
		addItem(helpForm);
		reloadProfiles();
		PopupMenu menu = new PopupMenu(
				this, this.profileItems);
		setCommandWithMenu(new Command(
			Localizer.translate("Menu"),
			Command.OK, 1), menu);
		setCommand(new Command(
			Localizer
				.translate("Close"),
			Command.EXIT, 1));
	}

	private void reloadProfiles()
	{
		// The options are cleared first, so repeated reloads never add the same profile twice.
		this.profileList.clear();
		String[] profileNames = 
				SettingsStore
					.loadProfileNames();
		byte activeProfile = 
				SettingsStore.currentProfile;
		// An out-of-range current profile falls back to the first entry. A stored index of 3 with
		// only two names checks option 0.
		if (activeProfile > profileNames.length - 1)
		{
			activeProfile = 0;
		}
		for (int profileIndex = 0;
				profileIndex < profileNames.length;
				profileIndex++)
		{
			CheckBoxItem profileOption = 
				new CheckBoxItem(
					profileNames[profileIndex],
					profileIndex == activeProfile);
			this.profileList
				.addOption(profileOption);
		}
	}

	public final void onShow()
	{
		// The focus index is saved because reloading and layout rebuild the list, then it is
		// restored.
		int selectedIndex = 
				this.focusIndex;
		reloadProfiles();
		layout();
		setFocusIndex(selectedIndex);
	}

	public final void handleCommand(
			Command command,
			Component 
				commandListener)
	{
		String commandLabel;
		if ((commandLabel = command
				.getLabel()).equals(
				Localizer
					.translate("Close")))
		{
			// Only Close is handled here. Menu entries arrive through onItemCommandWithArgs.
			display.popScreen();
		}
	}

	public final void onItemCommandWithArgs(
			Component listener,
			Command menuCommand,
			Object[] context)
	{
		String commandLabel;
		if ((commandLabel = menuCommand
				.getLabel()).equals(
				Localizer
					.translate("New")))
		{
			try
			{
				// The new profile copies the current values; the current profile is reloaded
				// with its values kept, so edits not yet saved stay.
				byte previousProfile = 
						SettingsStore.currentProfile;
				SettingsStore
					.saveNewProfile(
						Localizer.translate("Profile"));
				reloadProfiles();
				SettingsStore
					.loadProfile(
						previousProfile,
						true);
				layout();
			} catch (Exception createException)
			{
				createException
					.printStackTrace();
			}
			return;
		} else if (commandLabel
				.equals(Localizer
					.translate("Delete")))
		{
			// Deletion needs a valid selection and more than one hotspot, so the last remaining
			// entry cannot be removed.
			if (-1 != this.profileList
					.getSelectedIndex()
					&& this.profileList
							.getSelectedIndex() < 
							this.hotspots
								.size()
					&& this.hotspots.size() > 1)
			{
				SettingsStore
					.deleteProfile(
							this.focusIndex);
				reloadProfiles();
				layout();
			}
			return;
		} else if (commandLabel
				.equals(Localizer
					.translate("Close")))
		{
			display.popScreen();
			return;
		} else if (commandLabel
				.equals(Localizer
					.translate("Load")))
		{
			// The focused option is marked and accept is called directly, so the focused profile
			// loads as if the group had reported a choice.
			this.profileList
				.selectIndex(this.focusIndex);
			accept(this.profileList);
			return;
		} else if (commandLabel
				.equals(Localizer
					.translate("Edit"))
				&& this.focusIndex > -1
				&& this.focusIndex < 
						this.hotspots.size())
		{
			display
				.pushScreenWithTransition(
					new ProfileEditor(
						this.focusIndex), 3);
			return;
		}
	}

	public final void accept(
			Object source)
	{
		if (source instanceof RadioGroup)
		{
			if (source == this.profileList)
			{
				// Switching uses the focused index. The theme style and background are then
				// refreshed from the newly loaded settings.
				SettingsStore
					.switchProfile(
							this.focusIndex);
				Theme.imageMode = 
					SettingsStore.complexStyle;
				Theme
					.loadTheme(
						SettingsStore.backgroundPath);
				repaintDisplay();
			}
		}
	}
}
