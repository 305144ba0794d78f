/*
 * Lets the user edit five display colors as hex text, one row each with a label, a text field and
 * a "(?)" item. The colors are copied from SettingsStore when the form is built, changed locally,
 * and written back only when OK is chosen, while Close discards them. Any other command is
 * remembered and opens a ColorSelector. Its result comes back through onItemCommandWithArgs, which
 * keeps the typed text, replaces the color whose row matches the remembered label and rewrites
 * every field.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ColorSetupForm extends Panel {

    /**
     * Working copies of the five colors. Typed text and the picker change only these, and only OK
     * copies them back to SettingsStore.
     */
    private int foregroundColor, foreground2Color,backgroundColor,underlineColor,indicatorColor;

    /**
     * Rows and fields are kept as fields so their text can be read and rewritten after
     * construction.
     */
    private Form2 foregroundRow,foreground2Row,backgroundRow,underlineRow,indicatorRow;
    private TextField2 foregroundField,foreground2Field,backgroundField,underlineField,indicatorField;

	public ColorSetupForm() {
		setTitle(Localizer.translate("Color Setup"));

        Form2 hex = new Form2();
        // Shows the accepted range as a hint. The field text is parsed in base 16 by parseColor.
        hex.addItem(new TextItem("0x000000 -- 0xFFFFFF"));
        addItem(hex);

        // Taking a snapshot here means that leaving with Close changes nothing in SettingsStore.
        foregroundColor = SettingsStore.foregroundColor;
        foreground2Color = SettingsStore.foreground2Color;
        backgroundColor = SettingsStore.backgroundColor;
        // The underline row edits SettingsStore.highlightColor, the same field that OK writes
        // back.
        underlineColor = SettingsStore.highlightColor;
        indicatorColor = SettingsStore.indicatorColor;

		foregroundRow = new Form2();
		foregroundField = new TextField2(ColorUtil.toHex(foregroundColor));
		foregroundField.minWidth = 20;
		// onItemCommandWithArgs compares the remembered command label with these same translated
		// strings, so they must stay identical for the picker to reach a row.
		foregroundRow.addItem(new TextItem(Localizer.translate("Foreground Color")));
		foregroundRow.addItem(foregroundField);
		foregroundRow.addItem(new TextItem("(?)",Localizer.translate("Foreground Color")));
		addItem(foregroundRow);

		foreground2Row = new Form2();
		foreground2Field = new TextField2(ColorUtil.toHex(foreground2Color));
		foreground2Field.minWidth = 20;
		foreground2Row.addItem(new TextItem(Localizer.translate("Foreground Color2")));
		foreground2Row.addItem(foreground2Field);
		foreground2Row.addItem(new TextItem("(?)",Localizer.translate("Foreground Color2")));
		addItem(foreground2Row);

		backgroundRow = new Form2();
		backgroundField = new TextField2(ColorUtil.toHex(backgroundColor));
		backgroundField.minWidth = 20;
		backgroundRow.addItem(new TextItem(Localizer.translate("Background Color")));
		backgroundRow.addItem(backgroundField);
		backgroundRow.addItem(new TextItem("(?)",Localizer.translate("Background Color")));
		addItem(backgroundRow);

		underlineRow = new Form2();
		underlineField = new TextField2(ColorUtil.toHex(underlineColor));
		underlineField.minWidth = 20;
		underlineRow.addItem(new TextItem(Localizer.translate("Underline Color")));
		underlineRow.addItem(underlineField);
		underlineRow.addItem(new TextItem("(?)",Localizer.translate("Underline Color")));
		addItem(underlineRow);

		indicatorRow = new Form2();
		indicatorField = new TextField2(ColorUtil.toHex(indicatorColor));
		indicatorField.minWidth = 20;
		indicatorRow.addItem(new TextItem(Localizer.translate("Indicator Color")));
		indicatorRow.addItem(indicatorField);
		indicatorRow.addItem(new TextItem("(?)",Localizer.translate("Indicator Color")));
		addItem(indicatorRow);

		// handleCommand matches these by label. Any other label opens the picker instead.
		setCommand( new Command(Localizer.translate("OK"), Command.OK, 1) );
		setCommand( new Command(Localizer.translate("Close"), Command.EXIT, 1) );
	}

    // command whose color is currently being picked
    private Command lastCommand = null;

	/**
	 * Only results from a ColorSelector are handled. The stored command label chooses the color to
	 * replace; if none was stored, or the label matches no row, no color changes, but the fields
	 * are still refreshed (with the typed values kept).
	 */
	public final void onItemCommandWithArgs(Component source, Command cmd, Object[] data) {
		if (source instanceof ColorSelector) {
		    String lastCmdLabel = "";
		    // The fields are read before any color changes, because syncColorFields rewrites all
		    // five and would otherwise lose text typed in the other rows.
		    readColorFields();

		    if(lastCommand!=null) {
		        lastCmdLabel = lastCommand.getLabel();
            }
            // Prints the picked color to standard output.
            System.out.println(ColorSelector.selectedColor);
		    if( lastCmdLabel.equals( Localizer.translate("Foreground Color") ) ) {
                foregroundColor = ColorSelector.selectedColor;
            } else if( lastCmdLabel.equals( Localizer.translate("Foreground Color2") ) ) {
                foreground2Color = ColorSelector.selectedColor;
            } else if( lastCmdLabel.equals( Localizer.translate("Background Color") ) ) {
                backgroundColor = ColorSelector.selectedColor;
            } else if( lastCmdLabel.equals( Localizer.translate("Underline Color") ) ) {
                underlineColor = ColorSelector.selectedColor;
            } else if( lastCmdLabel.equals( Localizer.translate("Indicator Color") ) ) {
                indicatorColor = ColorSelector.selectedColor;
            }
 		    // Rewrites each field from its color, so text that failed to parse goes back to the
 		    // previous color's hex form.
 		    syncColorFields();
 		}
	}

    /**
     * Takes the typed hex text of each field; text that does not parse keeps the color as it was.
     */
    private void readColorFields() {
        foregroundColor = parseColor(foregroundField, foregroundColor);
        foreground2Color = parseColor(foreground2Field, foreground2Color);
        backgroundColor = parseColor(backgroundField, backgroundColor);
        underlineColor = parseColor(underlineField, underlineColor);
        indicatorColor = parseColor(indicatorField, indicatorColor);
    }

    /**
     * Returns the parsed value or the given fallback. For example, "FF0000" gives 16711680, while
     * "zz" or null throws NumberFormatException and returns color unchanged.
     */
    private static int parseColor(TextField2 field, int color) {
        try {
            return Integer.parseInt(field.text, 16);
        } catch (NumberFormatException e) {
            return color;
        }
    }

    /**
     * After this call the field texts and the five colors agree again.
     */
    private void syncColorFields() {
        // The field text is set directly and then repainted.
        foregroundField.text = ColorUtil.toHex(foregroundColor);
        foreground2Field.text = ColorUtil.toHex(foreground2Color);
        backgroundField.text = ColorUtil.toHex(backgroundColor);
        underlineField.text = ColorUtil.toHex(underlineColor);
        indicatorField.text = ColorUtil.toHex(indicatorColor);
        repaintDisplay();
    }

    public final void handleCommand(Command c, Component listener) {
		String label = c.getLabel();
		// Close pops the screen without writing anything, so the working colors are dropped.
		if( label.equals( Localizer.translate("Close") ) ) {
			display.popScreen();
		} else if ( label.equals( Localizer.translate("OK") ) ) {
            // Reads the fields first, so text typed without using the picker is also saved. A
            // field that does not parse saves its previous color.
            readColorFields();
            SettingsStore.foregroundColor = foregroundColor;
            SettingsStore.foreground2Color = foreground2Color;
            SettingsStore.backgroundColor = backgroundColor;
            // The underline color is stored as highlightColor.
            SettingsStore.highlightColor = underlineColor;
            SettingsStore.indicatorColor = indicatorColor;
			display.popScreen();
		} else {
		    // Stored so that onItemCommandWithArgs knows which color the picker's result belongs to.
		    lastCommand = c;
		    // Prints the remembered label to standard output.
		    System.out.println("lastcmd = " + lastCommand.getLabel());
			// open the color picker; its result comes back through onItemCommandWithArgs
			display.pushScreenWithTransition(new ColorSelector(this,true,false),4);
		}
	}
}
