/*
 * Guards entry with a password. The typed text is compared with SettingsStore.password, and a
 * match switches the display to a SplashCanvas. Each miss counts down from three, shows how many
 * tries are left and clears the field. After the third miss the OK command is removed, so only
 * Exit, which calls Anyview.exit, is left.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PasswordForm extends Form implements CommandListener{

    private TextField passwordField = new TextField("", "", 255, TextField.ANY | TextField.PASSWORD);
    /**
     * The number of tries left. It is decremented on each miss, and OK is removed once it reaches
     * zero.
     */
    private int attemptsLeft = 3;
    private StringItem messageItem = new StringItem("","");

    private Command okCommand = new Command(Localizer.translate("OK"), Command.OK,1);
    private Command exitCommand = new Command(Localizer.translate("Exit"), Command.BACK,1);

	public PasswordForm() {
		super( Localizer.translate("Input Password") );
		setCommandListener(this);

        append(passwordField);
        append(messageItem);
        addCommand(okCommand);
        addCommand(exitCommand);
	}

	public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // The typed text is compared with SettingsStore.password as it stands; an empty field
            // matches only if that value is empty.
            if (passwordField.getString().equals(SettingsStore.password)) {
                DeviceHelper.getDisplay().setCurrent(new SplashCanvas());
            } else {
                attemptsLeft--;
                // After the first miss the count shown is 2, and after the third it is 0.
                messageItem.setText( Localizer.translate("invalid password!") + "(" + attemptsLeft + ")");
                passwordField.setString("");
                if (attemptsLeft < 1) {
                    // With OK removed, this form offers only Exit, so no further attempts can be
                    // made.
                    this.removeCommand(okCommand);
                }
            }
        } else if (c == exitCommand) {
            Anyview.exit();
		}
	}
}
