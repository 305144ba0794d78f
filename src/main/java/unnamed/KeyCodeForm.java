/*
 * Lets the user edit numeric key codes for three groups of keys, showing one group at a time below
 * an exclusive choice. showGroup rebuilds the whole form from the stored settings each time the
 * choice changes, filling only that group's slots in keyFields. Saving copies just the visible
 * group's fields into SettingsStore, sets keymapPath and shows an alert whose thread ends the
 * application. The Exit command ends the application at once.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class KeyCodeForm extends Form
implements CommandListener, ItemStateListener {

	/**
	 * Index of the group on screen (0 navigation, 1 number keys, 2 function keys); saving reads
	 * only this group's fields.
	 */
	private byte selectedGroup = 0;
	public ChoiceGroup modeChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
	/**
	 * Field labels; each name's position is also its slot in keyFields, split by group into 0-8,
	 * 9-20 and 21-26.
	 */
	public String[] keyNames = {
			"VKEY_UP", "VKEY_DOWN", "VKEY_LEFT", "VKEY_RIGHT", "VKEY_FIRE",
			"VKEY_LSOFT", "VKEY_RSOFT", "VKEY_RETURN", "VKEY_DELETE",
			"VKEY_NUM0", "VKEY_NUM1", "VKEY_NUM2", "VKEY_NUM3", "VKEY_NUM4",
			"VKEY_NUM5", "VKEY_NUM6", "VKEY_NUM7", "VKEY_NUM8", "VKEY_NUM9",
			"VKEY_STAR", "VKEY_POUND",
			"VKEY_USER1(LEFT)",	"VKEY_USER2(RIGHT)", "VKEY_USER3(UP)",
			"VKEY_USER4(DOWN)", "VKEY_USER5(OK)", "VKEY_USER6(RIGHT)"};

	public TextField[] keyFields = new TextField[this.keyNames.length];

	public Command saveCommand = new Command("Save", Command.OK, 1);
	public Command exitCommand = new Command("Exit", Command.EXIT, 1);

	public KeyCodeForm() {
		super("Key Value Setup");
		this.modeChoice.append("Navgate Key", null);
		this.modeChoice.append("Num Key", null);
		this.modeChoice.append("Function Key", null);

		this.setItemStateListener(this);
		showGroup(this.selectedGroup);
		addCommand(this.saveCommand);
		addCommand(this.exitCommand);
		setCommandListener(this);
		}

	private void showGroup(int group) {
		deleteAll();
		// The selection comes from selectedGroup, not from the parameter; both callers pass that
		// same value.
		this.modeChoice.setSelectedIndex(this.selectedGroup, true);
		append(this.modeChoice);

		// Values other than 0 to 2 leave only the choice on the form; fields of hidden groups keep
		// whatever instances they last held.
		switch (group) {
		case 0:
			// Each field accepts only numbers (constraint 2 is TextField.NUMERIC), holds up to
			// seven characters and is prefilled with the current stored code.
			this.keyFields[0] = new TextField(this.keyNames[0], "" + SettingsStore.keyUp, 7, 2);
			this.keyFields[1] = new TextField(this.keyNames[1], "" + SettingsStore.keyDown, 7, 2);
			this.keyFields[2] = new TextField(this.keyNames[2], "" + SettingsStore.keyLeft, 7, 2);
			this.keyFields[3] = new TextField(this.keyNames[3], "" + SettingsStore.keyRight, 7, 2);
			this.keyFields[4] = new TextField(this.keyNames[4], "" + SettingsStore.keyFire, 7, 2);
			this.keyFields[5] = new TextField(this.keyNames[5], "" + SettingsStore.keySoftLeft, 7, 2);
			this.keyFields[6] = new TextField(this.keyNames[6], "" + SettingsStore.keySoftRight, 7, 2);
			this.keyFields[7] = new TextField(this.keyNames[7], "" + SettingsStore.keyReturn, 7, 2);
			this.keyFields[8] = new TextField(this.keyNames[8], "" + SettingsStore.keyDelete, 7, 2);
			for (int index = 0; index < 9; index++)
				append(this.keyFields[index]);
			break;
		case 1:
			this.keyFields[9] = new TextField(this.keyNames[9], "" + SettingsStore.key0, 7, 2);
			this.keyFields[10] = new TextField(this.keyNames[10], "" + SettingsStore.key1, 7, 2);
			this.keyFields[11] = new TextField(this.keyNames[11], "" + SettingsStore.key2, 7, 2);
			this.keyFields[12] = new TextField(this.keyNames[12], "" + SettingsStore.key3, 7, 2);
			this.keyFields[13] = new TextField(this.keyNames[13], "" + SettingsStore.key4, 7, 2);
			this.keyFields[14] = new TextField(this.keyNames[14], "" + SettingsStore.key5, 7, 2);
			this.keyFields[15] = new TextField(this.keyNames[15], "" + SettingsStore.key6, 7, 2);
			this.keyFields[16] = new TextField(this.keyNames[16], "" + SettingsStore.key7, 7, 2);
			this.keyFields[17] = new TextField(this.keyNames[17], "" + SettingsStore.key8, 7, 2);
			this.keyFields[18] = new TextField(this.keyNames[18], "" + SettingsStore.key9, 7, 2);
			this.keyFields[19] = new TextField(this.keyNames[19], "" + SettingsStore.keyStar, 7, 2);
			this.keyFields[20] = new TextField(this.keyNames[20], "" + SettingsStore.keyHash, 7, 2);
			for (int index = 9; index < 21; index++)
				append(this.keyFields[index]);
			break;
		case 2:
			this.keyFields[21] = new TextField(this.keyNames[21], "" + SettingsStore.keyCustomA, 7, 2);
			this.keyFields[22] = new TextField(this.keyNames[22], "" + SettingsStore.keyCustomB, 7, 2);
			this.keyFields[23] = new TextField(this.keyNames[23], "" + SettingsStore.keyCustomC, 7, 2);
			this.keyFields[24] = new TextField(this.keyNames[24], "" + SettingsStore.keyCustomD, 7, 2);
			this.keyFields[25] = new TextField(this.keyNames[25], "" + SettingsStore.keyCustomE, 7, 2);
			this.keyFields[26] = new TextField(this.keyNames[26], "" + SettingsStore.keyCustomF, 7, 2);
			for (int index = 21; index < 27; index++)
				append(this.keyFields[index]);
		}
	}

	public final void itemStateChanged(Item item) {
		// Edits to a key field are ignored here; only a choice change rebuilds the form, and the
		// rebuild refills fields from SettingsStore, dropping edits that were not saved.
		if ((item instanceof TextField))
			return;
		this.selectedGroup = ((byte) this.modeChoice.getSelectedIndex());
		showGroup(this.selectedGroup);
	}

	public final void commandAction(Command cmd, Displayable item) {

		if (cmd == this.saveCommand) {

			SettingsStore.keymapPath = "other.rc";
			// Only the visible group is written back; the other groups' settings stay as they
			// were.
			switch (this.selectedGroup) {
			case 0:
				SettingsStore.keyUp = parseField(this.keyFields[0]);
				SettingsStore.keyDown = parseField(this.keyFields[1]);
				SettingsStore.keyLeft = parseField(this.keyFields[2]);
				SettingsStore.keyRight = parseField(this.keyFields[3]);
				SettingsStore.keyFire = parseField(this.keyFields[4]);
				SettingsStore.keySoftLeft = parseField(this.keyFields[5]);
				SettingsStore.keySoftRight = parseField(this.keyFields[6]);
				SettingsStore.keyReturn = parseField(this.keyFields[7]);
				SettingsStore.keyDelete = parseField(this.keyFields[8]);
				break;
			case 1:
				SettingsStore.key0 = parseField(this.keyFields[9]);
				SettingsStore.key1 = parseField(this.keyFields[10]);
				SettingsStore.key2 = parseField(this.keyFields[11]);
				SettingsStore.key3 = parseField(this.keyFields[12]);
				SettingsStore.key4 = parseField(this.keyFields[13]);
				SettingsStore.key5 = parseField(this.keyFields[14]);
				SettingsStore.key6 = parseField(this.keyFields[15]);
				SettingsStore.key7 = parseField(this.keyFields[16]);
				SettingsStore.key8 = parseField(this.keyFields[17]);
				SettingsStore.key9 = parseField(this.keyFields[18]);
				SettingsStore.keyStar = parseField(this.keyFields[19]);
				SettingsStore.keyHash = parseField(this.keyFields[20]);
				break;
			case 2:
				SettingsStore.keyCustomA = parseField(this.keyFields[21]);
				SettingsStore.keyCustomB = parseField(this.keyFields[22]);
				SettingsStore.keyCustomC = parseField(this.keyFields[23]);
				SettingsStore.keyCustomD = parseField(this.keyFields[24]);
				SettingsStore.keyCustomE = parseField(this.keyFields[25]);
				SettingsStore.keyCustomF = parseField(this.keyFields[26]);
			}
			// Exit happens from the alert's own thread, so the message is on screen before the
			// application closes.
			DeviceHelper.getDisplay().setCurrent(new RestartAlert());
		} else {
			Anyview.exit();
		}
	}

	private static int parseField(TextField field) {
		// Any failure yields -99999: either a missing field or text that Integer.parseInt rejects,
		// such as "12a".
		if (field == null) {
			return -99999;
		}
		try {
			return Integer.parseInt(field.getString());
		} catch (Exception ex) {}
		return -99999;
	}

	private  final class RestartAlert extends Alert implements Runnable {

		public RestartAlert() {
			super("Ok", "Anyview will restart...", null, AlertType.INFO);

			// The thread starts in the constructor and sleeps 1500 ms, so exit comes before the
			// 2000 ms timeout would dismiss the alert.
			setTimeout(2000);
			new Thread(this).start();
		}

		public final void run() {
			try {
				Thread.sleep(1500);
			} catch (Exception e) {}
			Anyview.exit();
		}
	}
}
