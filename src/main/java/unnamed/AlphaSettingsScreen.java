/*
 * Builds a small dialog at the bottom of the screen with four six-character fields for alpha, red,
 * green and blue, each starting at "100". OK and the Preview item both read the fields, clamp them
 * and pass the values to the target viewer's filterChannels, then repaint the whole display. OK
 * then closes the dialog, Preview leaves it open so values can be tried again, and Close pops it
 * without applying anything.
 */
package unnamed;

import com.veltenia.anyview.Anyview;

import javax.microedition.lcdui.Command;

/**
 * Bottom-anchored dialog that reads alpha and red, green and blue percentages and passes them to
 * the ImageViewer's filterChannels.
 */
public final class AlphaSettingsScreen
    extends BaseScreen {
  public TextField2 alphaField;
  public TextField2 redField;
  public TextField2 greenField;
  public TextField2 blueField;
  /**
   * The viewer that receives the values; it is set once by the constructor and used by
   * applyValues.
   */
  private ImageViewer target = null;
  public TextItem previewItem;

  public AlphaSettingsScreen(ImageViewer target) {
    this.target = target;
    this.setTitle(Localizer.translate("Alpha"));
    this.alphaField = new TextField2(6, "100");
    this.redField = new TextField2(6, "100");
    this.greenField = new TextField2(6, "100");
    this.blueField = new TextField2(6, "100");
    Form2 form = new Form2();
    form.addItem(new Separator(2));
    form.addItem(new TextItem("A/R/G/B"));
    form.addItem(this.alphaField);
    form.addItem(this.redField);
    form.addItem(this.greenField);
    form.addItem(this.blueField);
    this.previewItem = new TextItem("[1]" + Localizer.translate("Preview"),
                                       Localizer.translate("Preview"));
    // Binds the Preview item to the key held in SettingsStore.key1, which matches the "[1]" prefix
    // of its text.
    this.previewItem.keyCode = SettingsStore.key1;
    form.addItem(new Separator());
    form.addItem(this.previewItem);
    this.addItem(form);
    // When Anyview.started is set, a second form holding only a 10-unit separator is added below
    // the first one.
    if (Anyview.started) {
      form = new Form2();
      form.addItem(new Separator(10));
      this.addItem(form);
    }
    // layout must run before absY is set, because absY is derived from the height it computes; a
    // 320-pixel screen and a laid-out height of 90 give absY 230.
    this.maxHeight = 100;
    this.layout();
    this.absY = display.getScreenHeight() - this.height;
    this.setCommand(new Command(Localizer.translate("OK"), Command.OK, 1));
    this.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
  }

  public final void handleCommand(Command command, Component item) {
    String label = command.getLabel();
    System.out.println(command + ", " + item);
    if (label.equals(Localizer.translate("Close"))) {
      display.popScreen();
    }
    else {
      if (label.equals(Localizer.translate("OK"))) {
        this.applyValues();
        display.popScreen();
      }
      else {
        // Commands are told apart only by label text, so the Preview item is recognised by
        // comparing against its own label.
        if (label.equals(this.previewItem.label)) {
          this.applyValues();
        }
      }
    }

  }

  // Each channel is clamped to 0..100; unparsable input keeps 100.
  private void applyValues() {
    int alpha = 100;
    try {
      alpha = Integer.parseInt(this.alphaField.text);
      alpha = alpha > 100 ? 100 : alpha;
      alpha = alpha < 0 ? 0 : alpha;
    }
    catch (Exception e) {;
    }
    int red = 100;
    try {
      red = Integer.parseInt(this.redField.text);
      red = red > 100 ? 100 : red;
      red = red < 0 ? 0 : red;
    }
    catch (Exception e) {;
    }
    int green = 100;
    try {
      green = Integer.parseInt(this.greenField.text);
      green = green > 100 ? 100 : green;
      green = green < 0 ? 0 : green;
    }
    catch (Exception e) {;
    }
    int blue = 100;
    try {
      blue = Integer.parseInt(this.blueField.text);
      blue = blue > 100 ? 100 : blue;
      blue = blue < 0 ? 0 : blue;
    }
    catch (Exception e) {;
    }
    // Full-screen mode is switched on only for the filterChannels call and switched off before the
    // repaint.
    this.setPaused(true);
    // The arguments go in red, green, blue, alpha order, not in the A/R/G/B order of the fields on
    // screen.
    this.target.filterChannels(red, green, blue, alpha);
    this.setPaused(false);
    display.repaintAll();
  }
}
