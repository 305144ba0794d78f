/*
 * Lets the user pick a device key map from an LCDUI List. Choosing any row but the last loads
 * "/keymap/" plus that row's file, saves it as the key map setting and shows SplashCanvas. The
 * last row opens KeyCodeForm for manual setup. Exit returns to MainCanvas when opened from it,
 * else quits the app.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 键盘选择类
 */

public final class KeyMapScreen2 extends List implements CommandListener {

	/**
	 * Column 0 is the shown name and column 1 the resource file. The manual entry must stay last,
	 * since commandAction tests for length - 1.
	 */
	private final String[][] keyMaps = {

	        { "Moto E2", "E2.rc" },
			{ "Moto E6/A1200", "E6.rc" },
			{ "Moto E680/A780", "E680.rc" },
			{ "Moto E398/E1/E770", "E398.rc" },
			{ "Sonyericsson/SAMSUNG",
	                "SONYERICSSON.rc" }, { "UIQ M600/P1i", "UIQ_M600.rc" },
			{ "Nokia", "NOKIA.rc" }, { "Nokia E61", "E61.rc" },
			{ "Siemens", "SIEMENS.rc" }, { "Other", "OTHER.rc" } };

	/** Opened from the main screen's menu, not at the first start: Exit goes back to it. */
	private final boolean fromMenu = DeviceHelper.getDisplay().getCurrent() instanceof MainCanvas;

	public KeyMapScreen2() {
		super(Localizer.translate("Key Map"), List.IMPLICIT);

		for (int i = 0; i < keyMaps.length; ++i)
			append(keyMaps[i][0], null);
		setCommandListener(this);
		this.addCommand(new Command(Localizer.translate("Load"), Command.BACK, 1));
		this.addCommand(new Command(Localizer.translate("Exit"), Command.EXIT, 1));
	}

	public final void commandAction(Command c, Displayable d) {
		String s = c.getLabel();
		// SELECT_COMMAND is sent when an entry of the IMPLICIT list is chosen directly, so that
		// and Load behave alike.
		if (c == SELECT_COMMAND || s.equals(Localizer.translate("Load"))) {
			if (getSelectedIndex() == keyMaps.length - 1) // Manual Set

			{
				DeviceHelper.getDisplay().setCurrent(new KeyCodeForm());
			} else {
				String keyFile = keyMaps[getSelectedIndex()][1];
				// The path is stored before loading and saving, so the saved settings name the map
				// just loaded.
				SettingsStore.keymapPath = (new StringBuffer("/keymap/")).append(
						keyFile).toString();
				KeyMapper.loadKeyMap(SettingsStore.keymapPath);
				SettingsStore.saveSettings();
				DeviceHelper.getDisplay()
						.setCurrent(new SplashCanvas());
			}
		} else if (s.equals(Localizer.translate("Exit"))) {
			if (fromMenu)
				MainCanvas.getInstance().activate();
			else
				Anyview.exit();
		}

	}
}
