/*
 * Lets the user edit one setting's text in a TextBox of up to 255 characters, using the setting's
 * input type. It keeps the text it started with. OK writes the edited string back to the setting,
 * Reset puts the saved text back and stays open, and Exit leaves without writing. After OK or
 * Exit, control returns through MainCanvas.getInstance().activate().
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Settings page text input.
 */
public final class SettingTextBox extends TextBox
      implements CommandListener {

   /** Linked setting entry */
   private TextField2 setting;

   /** Original screen value */
   private String originalValue = "";

   /**
    * Creates text input for a setting.
    * @param tf settings item
    * @param sp parent screen
    */
   public SettingTextBox(TextField2 tf, Panel sp) {
      super("", tf.text, 255, tf.inputType);
      this.setting = tf;
      this.originalValue = tf.text;

      // create commands
      Command ok = new Command(Localizer.translate("OK"), Command.BACK, 1);
      Command reset = new Command(Localizer.translate("Reset"), Command.CANCEL, 2);
      Command c = new Command(Localizer.translate("Exit"), Command.EXIT, 3);
      this.addCommand(ok);
      this.addCommand(reset);
      this.addCommand(c);
      this.setCommandListener(this);
   }

   public final void commandAction(Command c, Displayable d) {
      // Commands are told apart by their translated labels. A command that is neither OK nor
      // Reset, which here means Exit, skips the write-back and still reactivates the canvas.
      if (c.getLabel().equals(Localizer.translate("OK"))) {
         this.setting.text = this.getString();
      } else if (c.getLabel().equals(Localizer.translate("Reset"))) {
         this.setString(this.originalValue);
         return;
      }
      MainCanvas.getInstance().activate();
   }
}
