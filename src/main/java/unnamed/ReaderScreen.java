/*
 * A reader settings panel built from forms and radio groups. Its values are seeded from
 * SettingsStore, ReaderCanvas.chunkSize and the font files found on disk. Font choices take effect
 * as soon as they are picked, through accept, which both font groups call as their listener. The
 * other values are written back only when Save runs handleCommand, which parses and clamps each
 * one, calls saveSettings and closes the panel. Close discards the form values, but font changes
 * already applied by accept remain.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * Each option is saved back into the same SettingsStore field it is read from here, e.g. Show
 * Percent in showPercent and the history count in historyCount.
 */
public final class ReaderScreen
    extends Panel implements ItemListener {
  public RadioGroup optionsGroup = new RadioGroup(false);
  public CheckBoxItem deleteBrBox = null;
  public CheckBoxItem smartBreakBox = null;
  public CheckBoxItem showPercentBox = null;
  public CheckBoxItem deleteBlankBox = null;
  public TextField2 autoExitField = null;
  public TextField2 historyField = null;
  /**
   * Its value is written to ReaderCanvas.chunkSize on Save rather than to a SettingsStore field.
   */
  public NumberSlider bufferSizeField = new NumberSlider();
  /**
   * Index 0 is the left padding and index 1 the right; both are packed into SettingsStore.margins
   * on Save.
   */
  public TextField2[] paddingFields = new TextField2[2];
  public RadioGroup fontGroup = new RadioGroup(true);
  public RadioGroup externFontGroup = new RadioGroup(true);
  public CheckBoxItem flashBox = null;
  public TextField2 lightField = new TextField2();

  public ReaderScreen() {
    this.setTitle(Localizer.translate("Reader Setup"));
    Form2 form = new Form2();
    form.addItem(new TextItem(Localizer.translate("Buffer Size(unsave)")));
    this.addItem(form);
    // Buffer size runs from 1024 to 16384 in 1024 steps, or 4096 with the fast step, starting from
    // the current ReaderCanvas.chunkSize.
    this.bufferSizeField.setRange(1024, 16384, ReaderCanvas.chunkSize);
    this.bufferSizeField.step = 1024;
    this.bufferSizeField.fastStep = 4096;
    this.addItem(this.bufferSizeField);
    form = new Form2();
    form.addItem(new TextItem(Localizer.translate("Dot Font")));
    form.addItem(new Separator(1, new Integer(Theme.trackColor), 1));
    this.addItem(form);
    // The four options are in fontIndex order, 0 to 3, and Save stores the selected position back
    // into fontIndex.
    this.fontGroup.addOption(
        new CheckBoxItem(Localizer.translate("Load(More Memory Used)")
                         , SettingsStore.fontIndex == 0));
    this.fontGroup.addOption(
        new CheckBoxItem(Localizer.translate("Small Font"),
                         SettingsStore.fontIndex == 1));
    this.fontGroup.addOption(
        new CheckBoxItem(Localizer.translate("Medium Font"),
                         SettingsStore.fontIndex == 2));
    this.fontGroup.addOption(
        new CheckBoxItem(Localizer.translate("Large Font"),
                         SettingsStore.fontIndex == 3));
    this.fontGroup.listener = this;
    this.addItem(this.fontGroup);
    form = new Form2();
    form.addItem(new TextItem(Localizer
                                 .translate("Extern Font(More Memory Used)")));
    form.addItem(new Separator(1, new Integer(Theme.trackColor), 1));
    this.addItem(form);
    // Option 0, Disable, is selected when fontFile is empty; the font files listed after it are
    // matched against fontFile by name.
    this.externFontGroup
        .addOption(new CheckBoxItem(Localizer.translate("Disable"),
                                    "".equals(SettingsStore.fontFile)));

    // external fonts are the ".font" files in the "font/" folder
    if (SettingsStore.systemPath != null && !"".equals(SettingsStore.systemPath)
        && !"/".equals(SettingsStore.systemPath)) {
      FileFacade fontDir;
      if ((fontDir = new FileFacade(SettingsStore.systemPath +
                                    "font/")).exists()) {

        for (Enumeration names = fontDir.list(new String[] {
            ".font"}, (byte) 3, SettingsStore.showHiddenFiles); names.hasMoreElements(); ) {
          String name = (String) names.nextElement();
          this.externFontGroup
              .addOption(new CheckBoxItem(name, name.equals(SettingsStore
                  .fontFile)));
        }
      }
      // fontDir.close() runs whether or not the folder exists.
      fontDir.close();

    }
    this.externFontGroup.listener = this;
    this.addItem(this.externFontGroup);
    // The Delete BR box reads and writes useTraditional, which Save also copies to TextRenderer.
    this.deleteBrBox =
        new CheckBoxItem(Localizer.translate("Delete BR"), SettingsStore.useTraditional);
    this.optionsGroup.addOption(this.deleteBrBox);
    this.smartBreakBox =
        new CheckBoxItem(Localizer.translate("Smart BreakLine"), SettingsStore.smartBreakLine);
    this.optionsGroup.addOption(this.smartBreakBox);
    this.showPercentBox = new CheckBoxItem(Localizer.translate("Show Percent"),  SettingsStore.showPercent);
    this.optionsGroup.addOption(this.showPercentBox);
    // flashBox is always created, so Save can read it. It is added only when
    // DeviceHelper.enabledLight is set; otherwise Save writes back the value it was created with.
    this.flashBox = new CheckBoxItem(Localizer.translate("Flash BackLight"), SettingsStore.flashBacklight);
    if (DeviceHelper.enabledLight) {
      this.optionsGroup.addOption(this.flashBox);
    }

    this.deleteBlankBox = new CheckBoxItem(Localizer.translate("Delete Blank Line"), SettingsStore.deleteBlankLines);
    this.optionsGroup.addOption(this.deleteBlankBox);
    this.addItem(this.optionsGroup);
    form = new Form2();
    // The light field is shown only when device control is available, and Save reads it only under
    // the same check.
    if (DeviceHelper.isDeviceControlAvailable()) {
      form.addItem(
          new TextItem(Localizer.translate("Light Value(0~100)"), true));
      this.lightField.inputType = TextField.NUMERIC;
      this.lightField.text = "" + SettingsStore.backlightLevel;
      form.addItem(this.lightField);
      form.addItem(new Separator());
    }


    form.addItem(new TextItem(Localizer.translate("Show History") + "(0~19)"));
    this.historyField =
        new TextField2(10, "" + SettingsStore.historyCount);
    form.addItem(this.historyField);
    form.addItem(new Separator());

    form.addItem(new TextItem(Localizer.translate("Auto Exit(Minutes)") + "(>=0)", true));
    this.autoExitField =
        new TextField2( 10, "" + SettingsStore.idleExitTime / 60000L);
    form.addItem(this.autoExitField);
    form.addItem(new Separator());
    this.addItem(form);
    form = new Form2();
    form.addItem(new TextItem(Localizer.translate("Page Padding"), true));
    this.paddingFields[0] = new TextField2();
    // A margins value of 0x0A05 shows left 10 and right 5.
    this.paddingFields[0].text = "" + (SettingsStore.margins >> 8 & 255);
    this.paddingFields[0].inputType = TextField.NUMERIC;
    form.addItem(new TextItem(Localizer.translate("Left")));
    form.addItem(this.paddingFields[0]);
    this.paddingFields[1] = new TextField2();
    this.paddingFields[1].text = "" + (SettingsStore.margins & 255);
    this.paddingFields[1].inputType = TextField.NUMERIC;
    form.addItem(new TextItem(Localizer.translate("Right")));
    form.addItem(this.paddingFields[1]);
    this.addItem(form);
    this.setCommand(new Command(Localizer.translate("Save"), Command.OK, 1));
    this.setCommand(new Command(Localizer.translate("Close"), Command.EXIT, 1));
  }

  public final void handleCommand(Command command, Component item) {
    String label = command.getLabel();
    if (label.equals(Localizer.translate("Save"))) {
      // Applied straight to ReaderCanvas rather than through SettingsStore.
      ReaderCanvas.chunkSize = this.bufferSizeField.value;
      SettingsStore.useTraditional = this.deleteBrBox.checked;
      TextRenderer.useTraditional = SettingsStore.useTraditional;
      SettingsStore.smartBreakLine = this.smartBreakBox.checked;
      SettingsStore.showPercent = this.showPercentBox.checked;
      SettingsStore.fontIndex = (byte) this.fontGroup.getSelectedIndex();
      // Index 0 clears the external font. Otherwise fontFile changes only if the loaded font
      // reports isBitmap, so a failed load keeps the previous name.
      if (this.externFontGroup.getSelectedIndex() == 0) {
        SettingsStore.fontFile = "";
        BitmapFont.load("");

      }
      else {
        String fontName = this.externFontGroup.getSelected().label;
        BitmapFont
            .load(SettingsStore.systemPath + "font/" + fontName);
        if (BitmapFont.isBitmap()) {
          SettingsStore.fontFile = fontName;
        }
      }

      try {
        // "5" becomes 5 * 60000 = 300000 ms; text that is not a number turns auto exit off with 0.
        SettingsStore.idleExitTime =
            (Integer.parseInt(this.autoExitField.text) & 0xFFFF) * 60000;
      }
      catch (Exception e) {
        SettingsStore.idleExitTime = 0L;
      }

      // left padding in the high byte, right padding in the low byte
      try {
        // Left "10" and right "5" give 10 << 8 | 5 = 2565. A value above 255 keeps only its low
        // byte (300 gives 44), and if either field fails to parse, both paddings become 0.
        SettingsStore.margins =
            (Integer.parseInt(this.paddingFields[0].text) & 255) << 8 |
            Integer.parseInt(this.paddingFields[1].text) & 255;
      }
      catch (Exception e) {
        SettingsStore.margins = 0;
      }

      try {
        int historyCount;
        // Clamped to 0..19 to match the "(0~19)" label; text that is not a number stores 3.
        if ((historyCount = Integer.parseInt(this.historyField.text)) > 19) {
          historyCount = 19;
        }

        if (historyCount < 0) {
          historyCount = 0;
        }

        SettingsStore.historyCount = (byte) historyCount;
      }
      catch (Exception e) {
        SettingsStore.historyCount = 3;
      }

      SettingsStore.deleteBlankLines = this.deleteBlankBox.checked;
      SettingsStore.flashBacklight = this.flashBox.checked;
      if (DeviceHelper.isDeviceControlAvailable()) {
        try {
          // Clamped to 0..100; text that is not a number stores 100.
          int light = Integer.parseInt(this.lightField.text);
          if (light > 100) {
            light = 100;
          }

          if (light < 0) {
            light = 0;
          }

          SettingsStore.backlightLevel = (byte) light;

        }
        catch (Exception e) {
          SettingsStore.backlightLevel = 100;
        }
      }


      // Called only after every field has been assigned, so the saved settings include all of
      // them.
      SettingsStore.saveSettings();
      display.popScreen();
    }
    else {
      if (label.equals(Localizer.translate("Close"))) {
        display.popScreen();
      }
    }
  }

  public final void accept(Object source) {
    if (source instanceof RadioGroup) {
      RadioGroup group;
      if ((group = (RadioGroup) source) == this.fontGroup) {
        // Option 0 loads TextRenderer's own font data instead of choosing a system font.
        if (group.getSelectedIndex() == 0) {
          TextRenderer.loadFontData();
          return;
        }

        // pick the largest system font that is at most 16 pixels high
        TextRenderer.unload();
        // Small is the final fallback and is kept even if it is taller than 16.
        Component.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // If LARGE is 18 pixels high and MEDIUM is 15, MEDIUM is kept; if both are taller than 16,
        // SMALL is used.
        if (Component.defaultFont.getHeight() > 16) {
          Component.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
          if (Component.defaultFont.getHeight() > 16) {
            Component.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            return;
          }
        }
      }
      else {
        if (group == this.externFontGroup) {
          String fontName;
          if (group.getSelectedIndex() != 0) {
            fontName = group.getSelected().label;
            BitmapFont
                .load(SettingsStore.systemPath + "font/" + fontName);
            // fontFile is updated only when the loaded font reports isBitmap.
            if (BitmapFont.isBitmap()) {
              SettingsStore.fontFile = fontName;
            }

          }
          else {
            // Disable loads the empty name; fontFile itself is cleared only by Save.
            BitmapFont.load("");
          }
        }
      }
    }
  }
}
