/*
 * Shows a message between two separators, with Yes and No commands, at the bottom of the screen.
 * No only pops the dialog. Yes pops it and then calls the owning panel with a new command labelled
 * "Confirm", so the owner learns only that the user agreed.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ConfirmDialog
    extends BaseScreen {
  public ConfirmDialog(Panel owner, String message) {
    super(owner);
    this.setTitle(Localizer.translate("Confirm"));
    Form2 form = new Form2();
    form.addItem(new Separator());
    form.addItem(new TextItem(message));
    form.addItem(new Separator());
    this.addItem(form);
    this.setCommand(new Command(Localizer.translate("Yes"), Command.OK, 1));
    this.setCommand(new Command(Localizer.translate("No"), Command.EXIT, 1));
    this.maxHeight = 100;
    this.layout();
    this.absY = display.getScreenHeight() - this.height;
  }

  public final void handleCommand(Command command, Component item) {
    String label = command.getLabel();
    if (label.equals(Localizer.translate("No"))) {
      display.popScreen();
    }
    else {
      if (label.equals(Localizer.translate("Yes"))) {
        display.popScreen();
        this.parent.onItemCommandWithArgs(this, new Command(Localizer
            .translate("Confirm"), Command.OK, 1), null);
      }
    }

  }
}
